/*
 * STAND-IN SERVER (not the real service). The app talks to three servers that cannot be had here:
 * the site's mobile API (mobile.php: accounts, text sync, support chat, credit history and the
 * transcription / OCR / analysis jobs), the news feed (news.php) and usage statistics
 * (app_usage.php). This small replacement serves all three over HTTPS on loopback for the tests
 * and the start, on okhttp's mockwebserver and okhttp-tls. It signs no subscription licence, so
 * the app's licence check refuses every login through it. No package does speech or text
 * recognition, so a job's text is computed from the uploaded bytes (the text they hold, or their
 * size). `start()` points the app at it through the `calnerio.server` system property.
 */
package ru.calnerio.stubs

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class SiteStandIn {
    /** A site account. Tests and the start create them with [addAccount]; the first one is the admin, "1". */
    class Account(val id: String, val email: String, val password: String) {
        var minutes = 60
        var credits = BigDecimal("10")
        var yandexCredits = BigDecimal("10")
        var webJournalAllowed = true
        var textSyncEnabled = true
        var models = listOf("yandex_stt", "yandex_text", "yandex_ocr", "openai_stt", "openai_text", "openai_ocr")
        /** Synced records: "kind:id" to version and data. */
        val records = LinkedHashMap<String, Pair<Int, JSONObject>>()
        val history = mutableListOf<JSONObject>()
        internal val jobs = HashMap<String, Job>()
    }

    internal class Job(val kind: String, val provider: String, val cost: BigDecimal, val minutes: Int, val text: String) {
        var state = "queued"
        var result: JSONObject? = null
        var error = ""
    }

    private class Message(val id: Long, val from: Long, val to: Long, val text: String, val requestId: String) {
        val createdAt = Instant.now().toString()
        var read = false
    }

    private class Problem(val status: Int, message: String) : Exception(message)

    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer()
    private val accounts = mutableListOf<Account>()
    private val tokens = HashMap<String, Account>()
    private val messages = mutableListOf<Message>()
    private val news = mutableListOf<JSONObject>()
    private var serial = 0L

    /** The usage reports received, in order. */
    val usageReports = mutableListOf<JSONObject>()

    /** Tokens currently signed in. */
    val sessions: Int get() = synchronized(this) { tokens.size }

    val url: String get() = "https://127.0.0.1:${server.port}"

    fun start(): SiteStandIn {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        trust()
        System.setProperty("calnerio.server", url)
        return this
    }

    fun shutdown() = server.shutdown()

    /**
     * This process's HTTPS clients (HttpsURLConnection and OkHttp) accept the stand-in's
     * certificate, on top of those another local server of the tests had them trust.
     */
    private fun trust() {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        System.getProperty("javax.net.ssl.trustStore")?.let { path ->
            runCatching {
                KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType") ?: "PKCS12").apply {
                    File(path).inputStream().use { load(it, System.getProperty("javax.net.ssl.trustStorePassword")?.toCharArray()) }
                }
            }.getOrNull()?.let { old -> old.aliases().toList().forEach { alias -> store.setCertificateEntry(alias, old.getCertificate(alias)) } }
        }
        store.setCertificateEntry("stand-in-${server.port}", certificate.certificate)
        val file = File.createTempFile("stand-in", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        val trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trusted.trustManagers, null) }.socketFactory)
    }

    @Synchronized
    fun addAccount(email: String, password: String): Account =
        Account((accounts.size + 1).toString(), email, password).also { accounts += it }

    /** A change made on the site itself, e.g. in its web journal: the record gets a new version. */
    @Synchronized
    fun edit(account: Account, kind: String, data: JSONObject) {
        val key = "$kind:${data.getString("id")}"
        account.records[key] = ((account.records[key]?.first ?: 0) + 1) to data
    }

    @Synchronized
    fun addNews(title: String, body: String): String {
        val id = (news.size + 1).toString()
        val revision = MessageDigest.getInstance("SHA-256").digest("$title\n$body".toByteArray())
            .joinToString("") { "%02x".format(it) }
        news += JSONObject().put("id", id).put("title", title).put("body", body)
            .put("publishedAt", Instant.now().toString()).put("revision", revision)
        return id
    }

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse = try {
        when (request.requestUrl?.encodedPath) {
            "/mobile.php" -> site(request)
            "/news.php" -> news(request)
            "/app_usage.php" -> usage(request)
            else -> throw Problem(404, "Нет такого адреса")
        }
    } catch (problem: Problem) {
        reply(JSONObject().put("error", problem.message), problem.status)
    } catch (bad: Exception) {
        reply(JSONObject().put("error", "Некорректный запрос: ${bad.message}"), 400)
    }

    private fun reply(body: JSONObject, status: Int = 200) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun site(request: RecordedRequest): MockResponse {
        if (request.method != "POST") throw Problem(405, "Только POST")
        val action = request.requestUrl?.queryParameter("action")
        if (action == "login") {
            val body = JSONObject(request.body.readUtf8())
            val account = accounts.firstOrNull { it.email == body.getString("email") && it.password == body.getString("password") }
                ?: throw Problem(401, "Неверный email или пароль")
            val token = UUID.randomUUID().toString()
            tokens[token] = account
            return reply(describe(account).put("token", token))
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val account = tokens[token] ?: throw Problem(401, "Вход истёк")
        return when (action) {
            "logout" -> reply(JSONObject().put("ok", tokens.remove(token) != null))
            "account" -> reply(describe(account).put("transcriptionOptions", true))
            "sync" -> sync(account, JSONObject(request.body.readUtf8()))
            "messages" -> reply(messages(account, JSONObject(request.body.readUtf8())))
            "credit_history" -> reply(JSONObject().put("history", JSONArray(account.history)))
            "processing_status" -> status(account, JSONObject(request.body.readUtf8()).getString("request_id"))
            "analysis_quote" -> reply(quote(account, JSONObject(request.body.readUtf8())))
            "analysis", "ocr", "transcribe" -> submit(account, action, parts(request))
            else -> throw Problem(404, "Неизвестное действие")
        }
    }

    private fun describe(account: Account) = balance(account, JSONObject()
        .put("accountId", account.id).put("email", account.email).put("minutes", account.minutes)
        .put("processingModels", JSONArray(account.models)).put("textSyncEnabled", account.textSyncEnabled)
        .put("webJournalAllowed", account.webJournalAllowed))

    private fun balance(account: Account, into: JSONObject) = into.put("balance_unit", "credits")
        .put("balance_credits", account.credits.toPlainString()).put("balance_reserved_credits", "0")
        .put("yandex_balance_credits", account.yandexCredits.toPlainString()).put("yandex_reserved_credits", "0")
        .put("processing_configured", true)

    // Text sync: a change applies when its base version is the stored one (or the record is new);
    // a change equal to what is stored is already there; any other is a conflict. The reply holds
    // every record whose version the client does not know.
    private fun sync(account: Account, body: JSONObject): MockResponse {
        check(body.optBoolean("specialEntries"))
        val changes = body.getJSONArray("changes")
        val conflicts = mutableListOf<String>()
        for (index in 0 until changes.length()) {
            val change = changes.getJSONObject(index)
            val kind = change.getString("kind")
            require(kind in listOf("client", "meeting", "special")) { "kind" }
            val data = change.getJSONObject("data")
            val key = "$kind:${data.getString("id")}"
            val stored = account.records[key]
            val base = if (change.isNull("baseVersion")) null else change.getString("baseVersion")
            when {
                stored == null || stored.first.toString() == base -> account.records[key] = ((stored?.first ?: 0) + 1) to data
                canonical(stored.second) == canonical(data) -> Unit
                else -> conflicts += key
            }
        }
        val known = body.optJSONObject("knownVersions")
        val records = account.records.filter { (key, value) -> known?.optString(key) != value.first.toString() || key in conflicts }
            .map { (key, value) -> JSONObject().put("kind", key.substringBefore(':')).put("version", value.first.toString()).put("data", value.second) }
        val reply = balance(account, JSONObject()).put("specialEntries", true).put("delta", known != null)
            .put("records", JSONArray(records)).put("conflicts", JSONArray(conflicts)).put("minutes", account.minutes)
        return reply(reply, if (conflicts.isEmpty()) 200 else 409)
    }

    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { "$it:${canonical(value.get(it))}" }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        else -> JSONObject.quote(value.toString())
    }

    // Support chat between each account and the admin, account 1.
    private fun messages(account: Account, body: JSONObject): JSONObject {
        val me = account.id.toLong()
        if (body.getString("mode") == "inbox") {
            if (me != 1L) throw Problem(403, "Только для администратора")
            val search = body.optString("search").lowercase()
            val page = body.optInt("page", 1).coerceAtLeast(1)
            val contacts = accounts.filter { it.id != "1" && search in it.email.lowercase() }
                .mapNotNull { other -> thread(me, other.id.toLong()).lastOrNull()?.let { other to it } }
                .sortedByDescending { it.second.id }
            return JSONObject().put("has_more", contacts.size > page * 50).put("contacts", JSONArray(
                contacts.drop((page - 1) * 50).take(50).map { (other, last) ->
                    JSONObject().put("id", other.id.toLong()).put("label", other.email).put("last_time", last.createdAt)
                        .put("unread", thread(me, other.id.toLong()).count { it.to == me && !it.read })
                },
            ))
        }
        val peer = body.getLong("peer_id")
        if (if (me == 1L) accounts.none { it.id == peer.toString() && peer != 1L } else peer != 1L) throw Problem(403, "Нет такого собеседника")
        return when (body.getString("mode")) {
            "history" -> {
                val before = body.optLong("before", 0L)
                val older = thread(me, peer).filter { before <= 0 || it.id < before }
                JSONObject().put("has_more", older.size > 50).put("messages", JSONArray(older.takeLast(50).map {
                    JSONObject().put("id", it.id).put("own", it.from == me).put("text", it.text)
                        .put("created_at", it.createdAt).put("read", it.read)
                }))
            }
            "read" -> {
                val ids = body.getJSONArray("ids").let { list -> List(list.length()) { list.getLong(it) } }
                thread(me, peer).filter { it.to == me && it.id in ids }.forEach { it.read = true }
                JSONObject().put("ok", true)
            }
            "send" -> {
                val text = body.getString("text")
                require(text.isNotBlank() && text.length <= 10_000) { "text" }
                val requestId = body.getString("request_id")
                // The request id makes a repeated send land once.
                val sent = messages.firstOrNull { it.from == me && it.requestId == requestId }
                    ?: Message(++serial, me, peer, text, requestId).also { messages += it }
                JSONObject().put("ok", true).put("id", sent.id)
            }
            else -> throw Problem(400, "Неизвестный режим")
        }
    }

    private fun thread(me: Long, peer: Long) =
        messages.filter { (it.from == me && it.to == peer) || (it.from == peer && it.to == me) }

    private fun analysisCost(bytes: Int) =
        BigDecimal(bytes).divide(BigDecimal(100_000), 4, RoundingMode.UP).max(BigDecimal("0.01"))

    private fun quote(account: Account, body: JSONObject): JSONObject {
        val provider = body.optString("provider").ifBlank { "openai" }
        if ("${provider}_text" !in account.models) throw Problem(403, "Модель недоступна")
        val estimate = analysisCost(body.getInt("input_bytes"))
        val max = estimate.multiply(BigDecimal(2))
        return JSONObject().put("provider", provider).put("purpose", body.optString("purpose").ifBlank { "analysis" })
            .put("version", "reflection-$provider-1").put("max_minor", max.movePointRight(4).toLong())
            .put("estimate_credits", estimate.toPlainString()).put("max_credits", max.toPlainString())
            .put("model", "$provider-stand-in")
    }

    private fun parts(request: RecordedRequest): Map<String, ByteArray> {
        val boundary = requireNotNull(request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary"))
        val parts = HashMap<String, ByteArray>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())!!.groupValues[1]
                parts[name] = part.body.readByteArray()
            }
        }
        return parts
    }

    // A job is accepted queued, reported running at the first status poll and completed (charged)
    // at the next one; a repeated upload of the same request id reports the same job, or starts it
    // anew when it failed.
    private fun submit(account: Account, action: String, parts: Map<String, ByteArray>): MockResponse {
        val requestId = String(parts.getValue("request_id"))
        account.jobs[requestId]?.takeIf { it.state != "failed" }?.let { return reply(state(account, it)) }
        fun field(name: String) = parts[name]?.let(::String)
        val job = when (action) {
            "transcribe" -> {
                val audio = parts.getValue("audio")
                val speech = field("speech_provider") ?: "openai"
                val cleaner = field("cleaner_provider") ?: "openai"
                val clean = field("do_clean") == "1"
                if ("${speech}_stt" !in account.models || (clean && "${cleaner}_text" !in account.models)) throw Problem(403, "Модель недоступна")
                val seconds = field("duration_seconds")!!.toDouble()
                val heard = textOf(audio) ?: "Речь не распознана (${audio.size} байт, ${"%.1f".format(seconds)} с)."
                val minutes = kotlin.math.ceil(seconds / 60).toInt().coerceAtLeast(1)
                Job("transcribe", speech, BigDecimal("0.05").multiply(BigDecimal(minutes)), minutes, if (clean) tidy(heard) else heard)
            }
            "ocr" -> {
                val photo = parts.getValue("photo")
                val provider = field("ocr_provider") ?: "openai"
                if ("${provider}_ocr" !in account.models) throw Problem(403, "Модель недоступна")
                val text = jpegComment(photo) ?: textOf(photo) ?: "Текст на фото не найден (${photo.size} байт)."
                Job("ocr", provider, BigDecimal(if (provider == "yandex") "0.0152" else "0.09"), 0, text)
            }
            else -> {
                val input = JSONObject(String(parts.getValue("analysis")))
                val provider = input.optString("provider").ifBlank { "openai" }
                val cost = analysisCost((input.getString("question") + input.getString("materials")).toByteArray().size)
                if (cost.movePointRight(4).toLong() > input.getLong("max_minor")) throw Problem(402, "Стоимость выше согласованной")
                Job("analysis", provider, cost, 0, analysis(input.getString("question"), input.getString("materials"), input.optString("purpose", "analysis")))
            }
        }
        account.jobs[requestId] = job
        return reply(state(account, job), 202)
    }

    private fun status(account: Account, requestId: String): MockResponse {
        val job = account.jobs[requestId] ?: throw Problem(404, "Задание не найдено")
        when (job.state) {
            "queued" -> job.state = "running"
            "running" -> complete(account, job)
        }
        return reply(state(account, job))
    }

    private fun complete(account: Account, job: Job) {
        val yandex = job.provider == "yandex"
        val left = (if (yandex) account.yandexCredits else account.credits) - job.cost
        if (left.signum() < 0 || account.minutes < job.minutes) {
            job.state = "failed"
            job.error = "Недостаточно кредитов"
            return
        }
        if (yandex) account.yandexCredits = left else account.credits = left
        account.minutes -= job.minutes
        account.history += JSONObject().put("created_at", Instant.now().toString()).put("kind", job.kind)
            .put("provider", job.provider).put("credits", "-${job.cost.toPlainString()}")
        job.state = "completed"
        job.result = balance(account, JSONObject().put("text", job.text)).apply {
            if (job.kind == "transcribe") put("minutes_available", account.minutes)
            if (job.kind == "analysis") put(if (yandex) "yandex_charged_credits" else "credits_charged", job.cost.toPlainString())
        }
    }

    private fun state(account: Account, job: Job): JSONObject = JSONObject().put("job_status", job.state).apply {
        when (job.state) {
            "completed" -> put("result", job.result)
            "failed" -> put("error_status", 402).put("error", job.error)
            else -> put("retry_after", 5)
        }
    }

    /** The uploaded bytes as text, when they are UTF-8 text. */
    private fun textOf(bytes: ByteArray): String? = runCatching {
        Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
    }.getOrNull()?.trim()?.takeIf { text -> text.isNotEmpty() && text.none { it.isISOControl() && !it.isWhitespace() } }

    /** The text of a JPEG's comment segment, where a photo carries one. */
    private fun jpegComment(bytes: ByteArray): String? {
        var at = 2
        while (bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && at + 4 <= bytes.size && bytes[at] == 0xFF.toByte()) {
            val length = ((bytes[at + 2].toInt() and 0xFF) shl 8) or (bytes[at + 3].toInt() and 0xFF)
            if (bytes[at + 1] == 0xFE.toByte()) return textOf(bytes.copyOfRange(at + 4, minOf(bytes.size, at + 2 + length)))
            if (bytes[at + 1] == 0xDA.toByte()) return null
            at += 2 + length
        }
        return null
    }

    /** Cleaning: one space between words, a capital first letter and a closing stop. */
    private fun tidy(text: String): String = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        .replaceFirstChar { it.uppercase() }.let { if (it.last() in ".!?…") it else "$it." }

    private fun analysis(question: String, materials: String, purpose: String): String {
        val words = Regex("[\\p{L}\\p{N}]{4,}").findAll(materials.lowercase()).map { it.value }.toList()
        val frequent = words.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(5).joinToString(", ") { it.key }
        val paragraphs = materials.split(Regex("\n\\s*\n")).filter { it.isNotBlank() }
        val head = if (purpose == "summary") paragraphs.joinToString("\n") { "- " + it.trim().substringBefore(". ").take(200) } else "Вопрос: ${question.trim()}"
        return "$head\n\nМатериалы: ${words.size} слов, ${paragraphs.size} фрагментов. Чаще всего: ${frequent.ifEmpty { "—" }}."
    }

    private fun news(request: RecordedRequest): MockResponse {
        if (request.method != "GET") throw Problem(405, "Только GET")
        val before = request.requestUrl?.queryParameter("before")?.also { require(it.matches(Regex("[1-9][0-9]{0,17}"))) }?.toLong()
        val older = news.reversed().filter { before == null || it.getString("id").toLong() < before }
        val page = older.take(30)
        val next = if (older.size > page.size) page.last().getString("id") else null
        return reply(JSONObject().put("ok", true).put("items", JSONArray(page)).put("nextBefore", next ?: JSONObject.NULL))
    }

    private fun usage(request: RecordedRequest): MockResponse {
        if (request.method != "POST") throw Problem(405, "Только POST")
        val report = JSONObject(request.body.readUtf8())
        require(report.getInt("schema") == 2 && UUID.fromString(report.getString("installation")).version() == 4)
        report.getString("version"); report.getInt("code"); report.getBoolean("account_connected")
        usageReports += report
        return MockResponse().setResponseCode(204)
    }
}
