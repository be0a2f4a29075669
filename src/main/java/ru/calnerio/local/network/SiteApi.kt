/*
 * Talks to the site's mobile endpoint over HTTPS: each public call posts either a JSON body or a
 * multipart upload to a URL chosen by an action name, and turns the reply into a JSONObject or a
 * domain object. Plain JSON calls go through json, which opens the request with connection, writes
 * the body and passes the reply to response. analyze, ocr and transcribe build their own multipart
 * bodies on the same kind of connection, then pass the reply through response and
 * ProcessingJobs.result. response is the one place that maps HTTP status and payload to
 * exceptions. No state is kept between calls; the bearer token is passed into each method.
 */
package ru.calnerio.local.network

import android.os.SystemClock
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.calnerio.local.audio.AudioMedia
import ru.calnerio.local.audio.MAX_DURATION_MS
import ru.calnerio.local.diagnostics.DiagnosticSpan
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogMetric
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.diagnostics.LogProvider
import ru.calnerio.local.domain.newId

class SiteApi : SiteGateway {

    /**
     * Sends the credentials without an Authorization header and builds the account from the token
     * in the reply. getString and getInt throw JSONException when a required key is missing.
     * textSyncEnabled stays null when the key is absent, so callers can tell "not reported" apart
     * from false. webJournalAllowed falls back to false.
     */
    override suspend fun login(email: String, password: String): SiteAccount {
        val response = json("login", JSONObject().put("email", email).put("password", password))
        // subscriptionReceivedElapsed is stamped from the monotonic clock only when a license
        // object is present; otherwise both license fields stay null.
        val hasLicense = response.optJSONObject("subscriptionLicense") != null
        return SiteAccount(
            token = response.getString("token"),
            id = response.getString("accountId"),
            email = response.getString("email"),
            minutes = response.getInt("minutes"),
            balance = ProcessingBalance.read(response),
            subscriptionLicense = response.optJSONObject("subscriptionLicense")?.toString(),
            subscriptionReceivedElapsed = if (hasLicense) SystemClock.elapsedRealtime() else null,
            processingAccess = ProcessingAccess.read(response),
            textSyncEnabled = if (response.has("textSyncEnabled")) response.getBoolean("textSyncEnabled") else null,
            webJournalAllowed = response.optBoolean("webJournalAllowed", false),
            purchaseInfo = PurchaseInfo.read(response),
        )
    }

    override suspend fun logout(token: String) {
        json("logout", JSONObject(), token)
    }

    /**
     * Same mapping as login, but keeps the caller's token because the account reply is not read
     * for one.
     */
    override suspend fun refreshAccount(token: String): SiteAccount {
        val response = json("account", JSONObject(), token)
        val hasLicense = response.optJSONObject("subscriptionLicense") != null
        return SiteAccount(
            token = token,
            id = response.getString("accountId"),
            email = response.getString("email"),
            minutes = response.getInt("minutes"),
            balance = ProcessingBalance.read(response),
            subscriptionLicense = response.optJSONObject("subscriptionLicense")?.toString(),
            subscriptionReceivedElapsed = if (hasLicense) SystemClock.elapsedRealtime() else null,
            processingAccess = ProcessingAccess.read(response),
            textSyncEnabled = if (response.has("textSyncEnabled")) response.getBoolean("textSyncEnabled") else null,
            webJournalAllowed = response.optBoolean("webJournalAllowed", false),
            purchaseInfo = PurchaseInfo.read(response),
        )
    }

    /**
     * A 404 is returned as null so callers can tell an unknown request id apart from other
     * failures; every other SiteException is rethrown.
     */
    override suspend fun processingStatus(token: String, operationId: String): JSONObject? =
        try {
            json("processing_status", JSONObject().put("request_id", operationId), token)
        } catch (error: SiteException) {
            if (error.status == 404) null else throw error
        }

    override suspend fun analysisQuote(token: String, inputBytes: Int): JSONObject =
        json("analysis_quote", JSONObject().put("input_bytes", inputBytes), token)

    override suspend fun analysisQuote(token: String, inputBytes: Int, purpose: String): JSONObject =
        json("analysis_quote", JSONObject().put("input_bytes", inputBytes).put("purpose", purpose), token)

    /**
     * Android's org.json removes the key when put gets a null value, so a null provider leaves the
     * field out of the request instead of sending null.
     */
    override suspend fun analysisQuote(
        token: String,
        inputBytes: Int,
        purpose: String,
        provider: String?,
    ): JSONObject =
        json(
            "analysis_quote",
            JSONObject()
                .put("input_bytes", inputBytes)
                .put("purpose", purpose)
                .put("provider", provider),
            token,
        )

    /**
     * Uploads the payload as a JSON file part with request_id and retry=1 fields, runs it on the
     * IO dispatcher inside a trace span, and always disconnects afterwards.
     */
    override suspend fun analyze(
        token: String,
        operationId: String,
        payload: JSONObject,
    ): JSONObject = withContext(Dispatchers.IO) {
        Diagnostics.trace(LogOperation.SITE_TRANSCRIBE, LogProvider.SITE) { span ->
            val boundary = "NoteClient${newId().replace("-", "")}"
            val connection = connection("analysis", token)
            try {
                val content = payload.toString().toByteArray(Charsets.UTF_8)
                // The limit applies to encoded UTF-8 bytes, not characters, so Cyrillic text
                // reaches it sooner; an oversize payload throws IllegalArgumentException before
                // anything is sent.
                require(content.size <= 6_500_000) { "Слишком большой запрос анализа" }
                val prefix = buildString {
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"request_id\"\r\n\r\n$operationId\r\n")
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"retry\"\r\n\r\n1\r\n")
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"analysis\"; filename=\"observation.json\"\r\n")
                    append("Content-Type: application/json\r\n\r\n")
                }.toByteArray(Charsets.UTF_8)
                val suffix = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // The declared length must equal exactly the prefix, content and suffix bytes
                // written below; a mismatch makes the connection fail.
                connection.setFixedLengthStreamingMode(prefix.size + content.size + suffix.size)
                connection.outputStream.use { output ->
                    output.write(prefix)
                    output.write(content)
                    output.write(suffix)
                }
                // accepts409 is false, so any 409 becomes a SiteException; a null from
                // ProcessingJobs.result becomes an IllegalArgumentException.
                requireNotNull(ProcessingJobs.result(response(connection, false, span)))
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Defaults the OCR provider to "openai".
     */
    override suspend fun ocr(
        token: String,
        operationId: String,
        file: File,
    ): JSONObject = ocr(token, operationId, file, "openai")

    override suspend fun ocr(
        token: String,
        operationId: String,
        file: File,
        provider: String?,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Runs before trace is called, so a null or unknown provider fails without opening a span,
        // even though the parameter type allows null.
        require(provider in listOf("yandex", "openai")) { "Неизвестный сервис распознавания фото" }
        Diagnostics.trace(LogOperation.SITE_TRANSCRIBE, LogProvider.SITE) { span ->
            require(file.length() in 1L..10_485_760L) { "Фото для распознавания — до 10 МБ" }
            val boundary = "NoteClient${newId().replace("-", "")}"
            val connection = connection("ocr", token)
            try {
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                val prefix = buildString {
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"async\"\r\n\r\n1\r\n")
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"ocr_provider\"\r\n\r\n$provider\r\n")
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"retry\"\r\n\r\n1\r\n")
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"request_id\"\r\n\r\n$operationId\r\n")
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"photo\"; filename=\"notes.jpg\"\r\n")
                    append("Content-Type: image/jpeg\r\n\r\n")
                }.toByteArray(Charsets.UTF_8)
                val suffix = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
                // file.length() is read again here and when the metric is recorded, so the file
                // must not change between these reads and the copy below, or the written bytes
                // won't match the declared length.
                connection.setFixedLengthStreamingMode(prefix.size + file.length() + suffix.size)
                span.metric(LogMetric.REQUEST_BYTES, prefix.size + file.length() + suffix.size)
                connection.outputStream.use { output ->
                    output.write(prefix)
                    // Streams the photo straight from disk into the request, so the image is never
                    // held in memory whole.
                    file.inputStream().use { it.copyTo(output) }
                    output.write(suffix)
                }
                requireNotNull(ProcessingJobs.result(response(connection, false, span)))
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Asks for special entries and allows a 409 carrying records, so a conflict reply is decoded
     * like a success. If the reply does not echo specialEntries as true, check throws
     * IllegalStateException, even on a 2xx reply.
     */
    override suspend fun exchange(token: String, changes: JSONArray): Exchange {
        val response = json("sync", JSONObject().put("changes", changes).put("specialEntries", true), token, true)
        check(response.optBoolean("specialEntries")) {
            "Сайт пока не поддерживает синхронизацию специальных записей. Обновите сервер."
        }
        return decodeExchange(response)
    }

    /**
     * Same as exchange, but also sends knownVersions.
     */
    override suspend fun exchangeDelta(token: String, changes: JSONArray, knownVersions: JSONObject): Exchange {
        val body = JSONObject()
            .put("changes", changes)
            .put("knownVersions", knownVersions)
            .put("specialEntries", true)
        val response = json("sync", body, token, true)
        check(response.optBoolean("specialEntries")) {
            "Сайт пока не поддерживает синхронизацию специальных записей. Обновите сервер."
        }
        return decodeExchange(response)
    }

    /**
     * records, kind, version, data and minutes are required and throw when missing. A missing
     * conflicts array is treated as empty, and a missing delta flag as false.
     */
    private fun decodeExchange(response: JSONObject): Exchange {
        val records = response.getJSONArray("records")
        val conflicts = response.optJSONArray("conflicts") ?: JSONArray()
        return Exchange(
            records = (0 until records.length()).map { index ->
                val item = records.getJSONObject(index)
                RemoteRecord(
                    kind = item.getString("kind"),
                    version = item.getString("version"),
                    data = item.getJSONObject("data"),
                )
            },
            conflicts = (0 until conflicts.length()).map { conflicts.getString(it) },
            minutes = response.getInt("minutes"),
            delta = response.optBoolean("delta"),
            balance = ProcessingBalance.read(response),
        )
    }

    /**
     * Defaults both the speech and cleaner providers to "openai".
     */
    override suspend fun transcribe(
        token: String,
        operationId: String,
        file: File,
        durationMs: Long,
        clean: Boolean,
    ): JSONObject = transcribe(token, operationId, file, durationMs, clean, "openai", "openai")

    override suspend fun transcribe(
        token: String,
        operationId: String,
        file: File,
        durationMs: Long,
        clean: Boolean,
        speechProvider: String?,
        cleanerProvider: String?,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Both providers are checked, so a null in either one is rejected before any request is
        // made.
        for (provider in listOf(speechProvider, cleanerProvider)) {
            require(provider in listOf("yandex", "openai")) { "Неизвестный сервис распознавания" }
        }
        Diagnostics.trace(LogOperation.SITE_TRANSCRIBE, LogProvider.SITE) { span ->
            require(durationMs in 1..MAX_DURATION_MS && file.length() <= AudioMedia.MAX_BYTES) { "Аудио должно быть до 15 минут и 15 МБ" }
            // Without cleaning the site must support choosing the transcription mode
            if (!clean) check(json("account", JSONObject(), token).optBoolean("transcriptionOptions")) {
                "На сайте ещё не подключён выбор режима расшифровки. Включите улучшение текста или дождитесь обновления сервера. Списания не произошло."
            }
            // When clean is false, the extra account request above has already run and succeeded
            // before this upload connection is opened.
            val boundary = "NoteClient${newId().replace("-", "")}"
            val connection = connection("transcribe", token)
            try {
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                val prefix = buildString {
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"async\"\r\n\r\n1\r\n")
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"retry\"\r\n\r\n1\r\n")
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"request_id\"\r\n\r\n$operationId\r\n")
                    append("--$boundary\r\n")
                    // clean is sent as the field value "1" or "0".
                    append("Content-Disposition: form-data; name=\"do_clean\"\r\n\r\n${if (clean) "1" else "0"}\r\n")
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"speech_provider\"\r\n\r\n$speechProvider\r\n")
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"cleaner_provider\"\r\n\r\n$cleanerProvider\r\n")
                    append("--$boundary\r\n")
                    // Sent as fractional seconds: 90500 ms becomes "90.5", and 60000 ms becomes
                    // "60.0".
                    append("Content-Disposition: form-data; name=\"duration_seconds\"\r\n\r\n${durationMs / 1000.0}\r\n")
                    append("--$boundary\r\n")
                    // The MIME type is derived from the file's extension, and the filename
                    // extension is derived back from that MIME type, so the name and the
                    // Content-Type follow the same AudioMedia mapping.
                    append("Content-Disposition: form-data; name=\"audio\"; filename=\"reflection.${AudioMedia.extension(AudioMedia.mimeForExtension(file.extension))}\"\r\n")
                    append("Content-Type: ${AudioMedia.mimeForExtension(file.extension)}\r\n\r\n")
                }.toByteArray(Charsets.UTF_8)
                val suffix = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
                connection.setFixedLengthStreamingMode(prefix.size + file.length() + suffix.size)
                span.metric(LogMetric.REQUEST_BYTES, prefix.size + file.length() + suffix.size)
                connection.outputStream.use { output ->
                    output.write(prefix)
                    file.inputStream().use { it.copyTo(output) }
                    output.write(suffix)
                }
                requireNotNull(ProcessingJobs.result(response(connection, false, span)))
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * The action picks the diagnostics operation: login, logout and sync have their own, and every
     * other action is logged as SITE_TRANSCRIBE. accepts409 is only passed on to response.
     */
    private suspend fun json(action: String, body: JSONObject, token: String? = null, accepts409: Boolean = false): JSONObject =
        withContext(Dispatchers.IO) {
            Diagnostics.trace(when(action) { "login" -> LogOperation.SITE_LOGIN; "logout" -> LogOperation.SITE_LOGOUT; "sync" -> LogOperation.SITE_EXCHANGE; else -> LogOperation.SITE_TRANSCRIBE }, LogProvider.SITE) { span ->
                val connection = connection(action, token)
                try {
                    // Must come after connection(), which sets the 240 s read timeout; only the
                    // messages action is cut down to 30 s.
                    if (action == "messages") connection.readTimeout = 30_000
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    val content = body.toString().toByteArray(Charsets.UTF_8)
                    // The fixed length is the UTF-8 byte count of the body, which is what gets
                    // written below.
                    connection.setFixedLengthStreamingMode(content.size)
                    span.metric(LogMetric.REQUEST_BYTES, content.size.toLong())
                    connection.outputStream.use { it.write(content) }
                    response(connection, accepts409, span)
                } finally {
                    connection.disconnect()
                }
            }
        }

    override suspend fun messages(token: String, body: JSONObject): JSONObject = json("messages", body, token)

    override suspend fun creditHistory(token: String): JSONObject =
        json("credit_history", JSONObject(), token)

    /**
     * Same action as the overload above, with a currency field added to the body.
     */
    override suspend fun creditHistory(token: String, currency: String): JSONObject =
        json("credit_history", JSONObject().put("currency", currency), token)

    /**
     * Every request is a POST with a body. Redirects are not followed, so a 3xx reaches response
     * as a non-2xx status and becomes an error. The connect timeout is 15 s and the read timeout
     * 240 s. Authorization is set only when a token is given.
     */
    private fun connection(action: String, token: String?): HttpsURLConnection = (
        URL(ServerAddress.of("https://notes-service.example/mobile.php?action=$action")).openConnection() as HttpsURLConnection
        ).apply {
        requestMethod = "POST"
        doOutput = true
        instanceFollowRedirects = false
        connectTimeout = 15_000
        readTimeout = 240_000
        setRequestProperty("Accept", "application/json")
        setRequestProperty("User-Agent", "NoteClient-Android/0.8.17")
        token?.let { setRequestProperty("Authorization", "Bearer $it") }
    }

    /**
     * Reads the whole reply as text, records the status and byte count on the span, and either
     * returns the parsed object or throws.
     */
    private fun response(
        connection: HttpsURLConnection,
        accepts409: Boolean,
        span: DiagnosticSpan,
    ): JSONObject {
        val status = connection.responseCode
        span.metric(LogMetric.HTTP_STATUS, status.toLong())
        // On error statuses errorStream may be null; the body then becomes empty, fails to parse
        // below, and surfaces as the generic SiteException.
        val content = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        span.metric(LogMetric.BYTES, content.toByteArray(Charsets.UTF_8).size.toLong())
        // Any body that is not a JSON object, including HTML error pages, becomes a SiteException
        // that carries the HTTP status.
        val payload = runCatching { JSONObject(content) }.getOrNull()
            ?: throw SiteException(status, "Сайт вернул неожиданный ответ. Повторите позже.")
        // Only non-2xx replies are checked for deferred; a 2xx reply with deferred set is returned
        // as is.
        if (status !in 200..299 && payload.optBoolean("deferred")) {
            // retry_after is clamped: a missing value gives 15, 2 becomes 5, and 10000 becomes
            // 3600.
            val delay = payload.optLong("retry_after", 15L).coerceIn(5L, 3_600L)
            throw ProcessingPendingException(
                payload.optString("error", "Сервис занят. Повтор будет позже."),
                delay,
                accepted = false,
            )
        }
        // A 409 carrying records is a sync conflict the caller can resolve
        if (status !in 200..299 && !(status == 409 && accepts409 && payload.has("records"))) {
            // Uses the site's own error text when present, otherwise a message that includes the
            // status code.
            val message = payload.optString(
                "error",
                "Ошибка сайта ($status)",
            )
            throw SiteException(status, message)
        }
        return payload
    }
}
