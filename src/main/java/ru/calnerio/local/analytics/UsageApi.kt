/*
 * Posts a small JSON usage report over HTTP and returns true only when the server answers 204, and
 * only while sending is allowed. Turning permission off cancels the request in flight, and one
 * lock keeps that check and the request registration atomic.
 */
package ru.calnerio.local.analytics

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.calnerio.local.network.ServerAddress

class UsageApi {
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).writeTimeout(8, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
    @Volatile private var call: Call? = null
    private var allowed = false

    /**
     * Sending starts disallowed; switching it off also cancels the current request, so its execute
     * throws rather than returning.
     */
    @Synchronized fun setAllowed(value: Boolean) { allowed = value; if (!value) call?.cancel() }
    fun cancel() { call?.cancel() }
    suspend fun send(payload: JSONObject): Boolean = withContext(Dispatchers.IO) {
        val bytes = payload.toString().toByteArray()
        // Payloads over 4096 encoded bytes throw IllegalArgumentException and are never sent.
        require(bytes.size <= 4096)
        val request = Request.Builder().url(ServerAddress.of("https://stats.example/app_usage.php"))
            .header("User-Agent", "CalneRio-Activity/2")
            .post(bytes.toRequestBody("application/json".toMediaType()))
            .build()
        val current = synchronized(this@UsageApi) {
            if (!allowed) return@withContext false
            client.newCall(request).also { call = it }
        }
        // The field is cleared only if no later send has replaced it, so that newer request stays
        // cancellable.
        try { current.execute().use { it.code == 204 } } finally { if (call === current) call = null }
    }
}
