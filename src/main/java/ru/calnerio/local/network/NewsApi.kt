/*
 * Fetches one page of news over HTTPS on the IO dispatcher and turns it into a NewsPage. The
 * optional before cursor is checked, appended as a query and passed through ServerAddress.of. The
 * body is read in full under a size cap, decoded as UTF-8 and parsed by NewsPage.read. The
 * connection is disconnected whether parsing succeeds or throws.
 */
package ru.calnerio.local.network

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NewsApi : NewsGateway {
    override suspend fun fetch(before: String?): NewsPage = withContext(Dispatchers.IO) {
        // Allows only 1 to 18 digits with no leading zero, e.g. 42, so the cursor needs no
        // escaping; anything else throws IllegalArgumentException.
        require(before == null || before.matches(Regex("[1-9][0-9]{0,17}")))
        val query = before?.let { "?before=$it" }.orEmpty()
        val connection = URL(ServerAddress.of("$endpoint$query")).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // Redirects are not followed, so a 3xx response fails the status check below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "CalneRio-News/0.8.17")
            val code = connection.responseCode
            // Any status other than 200 throws IllegalStateException with this message.
            check(code == HttpURLConnection.HTTP_OK) { "Новости временно недоступны" }
            val bytes = connection.inputStream.use { input ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked before each write, so the body can never exceed 1,500,000 bytes;
                        // a longer body throws IllegalArgumentException.
                        require(output.size() + read <= 1_500_000)
                        output.write(buffer, 0, read)
                    }
                }.toByteArray()
            }
            NewsPage.read(JSONObject(bytes.toString(Charsets.UTF_8)))
        } finally {
            connection.disconnect()
        }
    }
    private companion object { const val endpoint = "https://news.example/news.php" }
}
