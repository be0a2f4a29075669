/*
 * Abstracts where backup files are stored and builds a store from the configured provider, opening
 * the copy subfolder unless legacy mode is set. Listings are filtered by name rules that admit
 * only the app's own backup files. The OkHttp listener reports each request's stage and its
 * connect and TLS times to a diagnostic span. WebDAV multistatus XML is parsed into entries that
 * are direct children of the listed URL. readLimited reads a stream into memory up to a byte cap.
 */
package ru.calnerio.local.backup

import android.content.Context
import android.net.Uri
import android.util.Xml
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import ru.calnerio.local.diagnostics.DiagnosticSpan
import ru.calnerio.local.diagnostics.LogMetric
import ru.calnerio.local.diagnostics.LogStage
import ru.calnerio.local.storage.FolderArchiveStore

/**
 * By default a store has no folders, and child throws, so a provider that cannot open folders
 * fails when cloudStore asks for a copy folder.
 */
interface CloudStore {
    fun folders(): List<String> = emptyList()
    fun child(name: String, create: Boolean = false): CloudStore {
        throw IllegalStateException("Провайдер не поддерживает папки копий")
    }
    fun list(): List<CloudFile>
    fun read(name: String): InputStream
    fun put(name: String, file: File)
    @Throws(FileNotFoundException::class)
    fun delete(name: String)
}

internal fun cloudStore(
    context: Context,
    config: BackupConfig,
    legacy: Boolean = false
): CloudStore =
    rootCloudStore(context, config, legacy).let { root ->
        val folder = if (legacy) "" else config.effectiveCopyFolder()
        // An empty folder name, which legacy mode always uses, stays at the root; otherwise the
        // copy folder is opened and created if it is missing.
        if (folder.isEmpty()) root else root.child(folder, true)
    }

internal fun rootCloudStore(
    context: Context,
    config: BackupConfig,
    legacy: Boolean = false
): CloudStore = when (config.provider) {
    "folder" -> FolderCloudStore(
        FolderArchiveStore(context, Uri.parse(config.destination))
    )
    "webdav" -> WebDavCloudStore(
        config.destination,
        config.login,
        config.password,
        legacy
    )
    "yandex" -> WebDavCloudStore(
        "https://webdav.yandex.ru/",
        config.login,
        config.password,
        legacy
    )
    else -> error("Неизвестное облако")
}

/**
 * Accepted names are the vault file, a blob named with 64 hex digits plus .enc, a snapshot or copy
 * file with a timestamp and a 36-character id, or a name of up to 240 safe characters that
 * BackupFormat supports. For example, "a/b" fails because the slash is outside the allowed
 * characters.
 */
internal fun validCloudName(name: String): Boolean =
    name == "calnerio.vault" ||
        name.matches(Regex("""mmblob-[0-9a-f]{64}\.enc|(?:mmsnapshot|mmcopy)-[0-9T-]+-[0-9a-f-]{36}\.mmbackup""")) ||
        (
            name.length <= 240 &&
                name.matches(Regex("""[a-zA-Z0-9._-]+""")) &&
                BackupFormat.supported(name)
            )

internal fun cloudDiagnosticsListener(span: DiagnosticSpan?): EventListener =
    object : EventListener() {
        // These hold the start times so the matching end callbacks can compute elapsed time.
        private var connectStartedNanos = 0L
        private var tlsStartedNanos = 0L

        override fun connectStart(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy
        ) {
            span?.stage = LogStage.CONNECT
            connectStartedNanos = System.nanoTime()
        }

        override fun connectEnd(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
            protocol: Protocol?
        ) {
            span?.metric(
                LogMetric.CONNECT_MS,
                (System.nanoTime() - connectStartedNanos) / 1_000_000L
            )
        }

        override fun secureConnectStart(call: Call) {
            span?.stage = LogStage.TLS
            tlsStartedNanos = System.nanoTime()
        }

        override fun secureConnectEnd(call: Call, handshake: Handshake?) {
            span?.metric(
                LogMetric.TLS_MS,
                (System.nanoTime() - tlsStartedNanos) / 1_000_000L
            )
        }

        // Header writing counts as upload, and its end switches to waiting. A request with a body
        // goes back to upload until the body ends, while a request without one stays waiting.
        override fun requestHeadersStart(call: Call) {
            span?.stage = LogStage.UPLOAD
        }

        override fun requestHeadersEnd(call: Call, request: Request) {
            span?.stage = LogStage.WAIT_RESPONSE
        }

        override fun requestBodyStart(call: Call) {
            span?.stage = LogStage.UPLOAD
        }

        override fun requestBodyEnd(call: Call, byteCount: Long) {
            span?.metric(LogMetric.REQUEST_BYTES, byteCount)
            span?.stage = LogStage.WAIT_RESPONSE
        }

        override fun responseHeadersStart(call: Call) {
            span?.stage = LogStage.WAIT_RESPONSE
        }

        override fun responseBodyStart(call: Call) {
            span?.stage = LogStage.DOWNLOAD
        }
    }

/**
 * Only file entries whose names pass validCloudName are kept.
 */
internal fun parseListing(bytes: ByteArray, base: HttpUrl): List<CloudFile> =
    parseDavEntries(bytes, base)
        .filterNot(DavEntry::directory)
        .filter { validCloudName(it.name) }
        .map { CloudFile(it.name, it.size) }

internal fun parseDavEntries(bytes: ByteArray, base: HttpUrl): List<DavEntry> {
    // With namespaces on, elements are matched by the "DAV:" namespace whatever prefix the server
    // uses.
    val parser = Xml.newPullParser().apply {
        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        // DTDs are not processed; instead a DOCDECL token rejects the whole response.
        setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false)
        setInput(ByteArrayInputStream(bytes), "UTF-8")
    }
    val files = mutableListOf<DavEntry>()
    var href = ""
    var size = -1L
    var text = ""
    var collection = false
    var tag = ""
    // nextToken is used instead of next because it also reports DOCDECL, which is needed for that
    // rejection.
    while (true) when (parser.nextToken()) {
        XmlPullParser.START_TAG -> {
            if (parser.namespace == "DAV:") {
                when (parser.name) {
                    "response" -> {
                        href = ""
                        size = -1L
                        collection = false
                    }
                    "href", "getcontentlength" -> {
                        tag = parser.name
                        text = ""
                    }
                    "collection" -> collection = true
                }
            }
        }
        XmlPullParser.TEXT, XmlPullParser.CDSECT -> {
            // Text can arrive in several TEXT or CDSECT chunks, so it is joined, and only inside
            // href or getcontentlength.
            if (tag.isNotEmpty()) text += parser.text
        }
        XmlPullParser.END_TAG -> {
            if (parser.namespace == "DAV:") {
                if (parser.name == tag) {
                    if (tag == "href") {
                        href = text.trim()
                    } else {
                        // A missing or non-numeric length becomes -1.
                        size = text.trim().toLongOrNull() ?: -1L
                    }
                    tag = ""
                }
                if (parser.name == "response") {
                    // Relative hrefs are resolved against the listed URL, and ones that cannot be
                    // resolved are skipped. Example: with base /dav/b/, the href /dav/b/x gives
                    // the segments dav, b and x; after the last is dropped they match dav and b,
                    // so x is kept. The folder's own entry /dav/b/ drops to just dav and is
                    // skipped.
                    val resolved = base.resolve(href) ?: continue
                    // Accept only direct children of the listed folder on the same server. Decoded
                    // segments are compared, so servers escaping differently from OkHttp still match.
                    if (
                        resolved.host != base.host ||
                        resolved.scheme != base.scheme ||
                        resolved.port != base.port ||
                        resolved.query != null ||
                        resolved.fragment != null ||
                        resolved.username.isNotEmpty() ||
                        resolved.password.isNotEmpty() ||
                        resolved.pathSegments.filter(String::isNotEmpty).dropLast(1) !=
                            base.pathSegments.filter(String::isNotEmpty)
                    ) continue
                    // Empty segments are dropped, so a folder href with a trailing slash still
                    // yields the folder's name.
                    val name = resolved.pathSegments
                        .filter(String::isNotEmpty)
                        .lastOrNull()
                        .orEmpty()
                    // Folders must pass validCopyFolder and files validCloudName; every other
                    // entry is dropped.
                    if (
                        (collection && validCopyFolder(name)) ||
                        (!collection && validCloudName(name))
                    ) {
                        files += DavEntry(name, size, collection)
                    }
                }
            }
        }
        // For duplicate names, the first entry in the document wins.
        XmlPullParser.END_DOCUMENT -> return files.distinctBy(DavEntry::name)
        XmlPullParser.DOCDECL -> throw IllegalArgumentException("Некорректный ответ WebDAV")
        else -> Unit
    }
}

/**
 * The limit is checked before each chunk is written, so input over max throws
 * IllegalArgumentException. Example: with max 100 and 80 bytes held, reading 30 more gives 110 and
 * throws. The sum uses Long so it cannot overflow.
 */
internal fun readLimited(input: InputStream, max: Int): ByteArray {
    val output = ByteArrayOutputStream()
    // The buffer is 16 times Kotlin's default size, which is 128 KiB.
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        require(output.size().toLong() + read <= max) { "Слишком большой файл копии" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
