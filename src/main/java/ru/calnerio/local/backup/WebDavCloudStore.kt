/*
 * Talks WebDAV over OkHttp with basic authentication to a base folder URL that always ends with a
 * slash. Every request runs inside a diagnostic span that records the HTTP status and then
 * finishes, or fails on any throwable. When creation is enabled, query() first runs MKCOL on each
 * ancestor and then the base, once per instance, before a depth-1 PROPFIND. Its result is cached
 * in listing for folders(). child() builds a nested store that carries the accumulated parents, so
 * its own first query creates the whole chain.
 */
package ru.calnerio.local.backup

import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import ru.calnerio.local.diagnostics.DiagnosticInputStream
import ru.calnerio.local.diagnostics.DiagnosticSpan
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogMetric
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.diagnostics.LogProvider

/**
 * WebDAV-хранилище (MKCOL/PROPFIND/GET/PUT/DELETE).
 * Базовый адрес — папка с резервными копиями; при create она создаётся при первом обращении.
 */
class WebDavCloudStore private constructor(
    private val base: HttpUrl,
    private val authorization: String,
    private val parents: List<HttpUrl>,
    private val create: Boolean,
) : CloudStore {
    /**
     * Legacy mode selects the old root and disables creation, so a missing legacy root reads as
     * empty rather than being made.
     */
    constructor(endpoint: String, login: String, password: String, legacy: Boolean = false) : this(
        checkedBase(endpoint, legacy), Credentials.basic(login, password), emptyList(), !legacy
    )

    // Редиректы и автоматические повторы OkHttp отключены.
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .eventListenerFactory { call -> cloudDiagnosticsListener(call.request().tag(DiagnosticSpan::class.java)) }
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS).build()
    /**
     * Chosen by exact host match; it only labels diagnostics.
     */
    private val provider = if (base.host == "webdav.yandex.ru") LogProvider.YANDEX else LogProvider.WEBDAV
    /**
     * Set only after every MKCOL in the chain succeeds, so a failure repeats the whole chain on
     * the next query().
     */
    private var foldersReady = false
    /**
     * Written by every query() and by nothing else; put() and delete() leave it unchanged.
     */
    private var listing: List<DavEntry>? = null

    /**
     * addPathSegment encodes the name as a single segment under the base folder.
     */
    private fun url(name: String): HttpUrl {
        require(validCloudName(name))
        return base.newBuilder().addPathSegment(name).build()
    }

    /**
     * The Depth: 1 header is sent only for PROPFIND. The status metric is recorded for error
     * responses too. The returned Response is open and must be closed by the caller.
     */
    private fun request(
        url: HttpUrl,
        method: String,
        span: DiagnosticSpan,
        body: RequestBody? = null,
        depth: Boolean = false,
    ) = Request.Builder().url(url).header("Authorization", authorization)
        .method(method, body).tag(DiagnosticSpan::class.java, span)
        .apply { if (depth) header("Depth", "1") }
        .build().let(client::newCall).execute().also { span.metric(LogMetric.HTTP_STATUS, it.code.toLong()) }

    /**
     * The response is closed by use() before finish() runs. An exception thrown by the block or by
     * execute() is recorded with fail() and rethrown unchanged.
     */
    private fun <T> exchange(
        operation: LogOperation,
        url: HttpUrl,
        method: String,
        body: RequestBody? = null,
        depth: Boolean = false,
        metrics: Map<LogMetric, Long> = emptyMap(),
        block: (Response, DiagnosticSpan) -> T,
    ): T {
        val span = Diagnostics.begin(operation, provider, metrics)
        return try {
            request(url, method, span, body, depth).use { block(it, span) }.also { span.finish() }
        } catch (error: Throwable) {
            span.fail(error)
            throw error
        }
    }

    private fun Response.check() {
        if (!isSuccessful) throw CloudHttpException(code)
    }

    private fun query(): List<DavEntry> {
        // Ancestors are created before the base, outermost first, because MKCOL cannot create a
        // folder whose parent is missing.
        if (create && !foldersReady) {
            (parents + base).forEach { parent ->
                // Ответ 405 означает, что папка уже существует.
                exchange(
                    LogOperation.CLOUD_FOLDER,
                    parent,
                    "MKCOL",
                    "".toRequestBody(null)
                ) { response, _ ->
                    if (!response.isSuccessful && response.code != 405) {
                        throw CloudHttpException(response.code)
                    }
                }
            }
            foldersReady = true
        }
        // Depth 1 returns the folder and its direct children only.
        return exchange(
            LogOperation.CLOUD_LIST,
            base,
            "PROPFIND",
            body = PROPFIND_BODY.toRequestBody("application/xml; charset=utf-8".toMediaType()),
            depth = true,
        ) { response, span ->
            // A legacy root is only read, never created: when it is absent there is nothing to list.
            if (!create && response.code == 404) return@exchange emptyList()
            // With create enabled, a 404 is an error here, because the folder was just created.
            response.check()
            // A body above 16 MiB is not parsed as a whole listing.
            val bytes = requireNotNull(response.body).byteStream().use { readLimited(it, MAX_PROPFIND_BYTES) }
            span.metric(LogMetric.BYTES, bytes.size.toLong())
            // Entries are interpreted relative to base.
            parseDavEntries(bytes, base)
        }.also { listing = it }
    }

    /**
     * Directories and names rejected by validCloudName are dropped.
     */
    override fun list(): List<CloudFile> =
        query().filterNot { it.directory }.filter { validCloudName(it.name) }.map { CloudFile(it.name, it.size) }

    override fun folders(): List<String> {
        // Используется последний результат PROPFIND, если он уже есть.
        return (listing ?: query()).filter { it.directory && validCopyFolder(it.name) }.map { it.name }
    }

    /**
     * With base /a/CalneRioWorkingCopy-v2/, whose segments end in "", dropping that empty segment
     * and adding name and "" gives /a/CalneRioWorkingCopy-v2/name/.
     */
    override fun child(name: String, create: Boolean): CloudStore {
        require(validCopyFolder(name))
        return WebDavCloudStore(
            base.newBuilder().removePathSegment(base.pathSegments.lastIndex)
                .addPathSegment(name).addPathSegment("").build(),
            authorization, parents + base, create)
    }

    /**
     * On success the response body stays open inside the returned stream; only the failure path
     * closes the response here.
     */
    override fun read(name: String): InputStream {
        // Span завершается вместе с возвращаемым потоком.
        val span = Diagnostics.begin(LogOperation.CLOUD_DOWNLOAD, provider)
        var response: Response? = null
        return try {
            response = request(url(name), "GET", span)
            response.check()
            DiagnosticInputStream(requireNotNull(response.body).byteStream(), span)
        } catch (error: Throwable) {
            response?.close()
            span.fail(error)
            throw error
        }
    }

    /**
     * The file is streamed rather than buffered. put() does not run the MKCOL step, so it relies
     * on an earlier query() for folder creation.
     */
    override fun put(name: String, file: File) =
        exchange(
            LogOperation.CLOUD_UPLOAD,
            url(name),
            "PUT",
            file.asRequestBody("application/octet-stream".toMediaType()),
            metrics = mapOf(LogMetric.REQUEST_BYTES to file.length()),
        ) { response, _ -> response.check() }

    /**
     * A 404 counts as success, so deleting an already missing copy does not throw.
     */
    override fun delete(name: String) = exchange(LogOperation.CLOUD_DELETE, url(name), "DELETE") { response, _ ->
        if (response.code != 404) response.check()
    }

    private companion object {
        /**
         * Asks only for resource type and content length, which are the fields list() and
         * folders() use.
         */
        const val PROPFIND_BODY = """<?xml version="1.0" encoding="utf-8"?><d:propfind xmlns:d="DAV:"><d:prop><d:resourcetype/><d:getcontentlength/></d:prop></d:propfind>"""
        const val MAX_PROPFIND_BYTES = 16 * 1024 * 1024

        /**
         * Requires HTTPS and rejects credentials, a query or a fragment in the URL. It then
         * appends the root folder and an empty segment for a trailing slash, so /a becomes
         * /a/CalneRioWorkingCopy-v2/.
         */
        fun checkedBase(endpoint: String, legacy: Boolean): HttpUrl {
            val url = endpoint.toHttpUrl()
            require(url.isHttps && url.username.isEmpty() && url.password.isEmpty()
                && url.query == null && url.fragment == null) {
                "WebDAV: нужен адрес HTTPS без пароля в URL"
            }
            return url.newBuilder()
                // Старый корень используется только в режиме legacy.
                .addPathSegment(if (legacy) "CalneRioBackups-v1" else "CalneRioWorkingCopy-v2")
                .addPathSegment("").build()
        }
    }
}
