/*
 * Records diagnostic events into a DiagnosticStore on one background daemon thread and builds a
 * shareable plain-text report from the stored events. begin and complete write the start and end
 * events of a span, trace wraps a suspend block in a span, and state writes one-off events. All of
 * these pass through emit. emit caps queued work at 256 and discards any event queued before
 * setEnabled or clear bumped the generation. serial runs clears and snapshots on the same thread,
 * after writes already queued. initialize must run first: until store is set, emit ignores every
 * event.
 */
package ru.calnerio.local.diagnostics

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StatFs
import androidx.core.content.FileProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calnerio.local.storage.ShareFiles
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Charsets

object Diagnostics {
    @Volatile internal var store: DiagnosticStore? = null
    /**
     * One thread runs appends, clears and snapshots one at a time, in the order they were
     * submitted. Being a daemon, it does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "calnerio-diagnostics").apply { isDaemon = true } }
    /**
     * pending counts queued tasks that have not finished yet. dropped counts events refused
     * because the queue was full.
     */
    private val pending = AtomicInteger(); internal val dropped = AtomicLong()
    private val ids = AtomicLong()
    // Bumped on disable/clear so events queued before that are discarded.
    private val generation = AtomicLong()
    internal val writerErrors = AtomicLong()
    /**
     * First eight characters of a random UUID, attached to every event from this process run.
     */
    private val session = java.util.UUID.randomUUID().toString().take(8)
    @Volatile private var enabled: Boolean = true
    val isEnabled: Boolean get() = enabled

    fun initialize(context: Context) {
        // Logging is on when no preference has been saved yet.
        enabled = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).getBoolean("enabled", true)
        // If the store cannot be created, store stays null. emit then ignores every event, and the
        // report says the journal is unavailable.
        store = runCatching { DiagnosticStore(File(context.noBackupFilesDir, "diagnostics")) }.getOrNull()
        state(LogOperation.APP_START, mapOf(LogMetric.SDK to Build.VERSION.SDK_INT.toLong()) + networkMetrics(context))
        // The crash event is appended directly on the crashing thread rather than queued, and only
        // while enabled. Afterwards the previous handler still runs, so the normal crash handling
        // continues.
        Thread.getDefaultUncaughtExceptionHandler().let { previous ->
            Thread.setDefaultUncaughtExceptionHandler { t, e -> if (enabled) runCatching { store?.append(DiagnosticEvent(LogOperation.CRASH, LogPhase.ERROR, session, ids.incrementAndGet(), 45, failure = e)) }; previous?.uncaughtException(t, e) }
        }
    }
    private fun emit(event: DiagnosticEvent) {
        if (!enabled || store == null) return
        // With 256 already pending, the next call raises the count to 257, rolls it back to 256
        // and counts the event as dropped.
        if (pending.incrementAndGet() > 256) { pending.decrementAndGet(); dropped.incrementAndGet(); return }
        // The generation is captured when the event is queued. If it has changed by the time the
        // task runs, the event is not written.
        val gen = generation.get()
        executor.execute {
            try {
                // A failed write is counted in writerErrors instead of thrown. The finally block
                // frees the pending slot in every case.
                if (enabled && generation.get() == gen) runCatching { store?.append(event) }.onFailure { writerErrors.incrementAndGet() }
            }
            finally { pending.decrementAndGet() }
        }
    }
    /**
     * The span takes its id from the same counter as all other events, so its START event and its
     * end event share that id.
     */
    internal fun begin(operation: LogOperation, provider: LogProvider? = null, metrics: Map<LogMetric, Long> = emptyMap()): DiagnosticSpan = DiagnosticSpan(operation, provider, ids.incrementAndGet(), metrics).also { emit(DiagnosticEvent(operation, LogPhase.START, session, it.id, 45, provider, metrics)) }
    internal fun complete(span: DiagnosticSpan, phase: LogPhase, metrics: Map<LogMetric, Long>, error: Throwable?) {
        // Heap in use is recorded only on ERROR. For example, 64 MiB total minus 24 MiB free gives
        // 40 MiB.
        val heap = if (phase == LogPhase.ERROR) mapOf(LogMetric.HEAP_BYTES to (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())) else emptyMap()
        emit(DiagnosticEvent(span.operation, phase, session, span.id, 45, span.provider, metrics + heap, error, span.stage))
    }
    internal fun state(operation: LogOperation, metrics: Map<LogMetric, Long> = emptyMap()) = emit(DiagnosticEvent(operation, LogPhase.STATE, session, ids.incrementAndGet(), 45, metrics = metrics))
    internal suspend fun <T> trace(operation: LogOperation, provider: LogProvider? = null, metrics: Map<LogMetric, Long> = emptyMap(), block: suspend (DiagnosticSpan) -> T): T {
        // finish runs only when block returns normally. On failure, fail records the error and the
        // same exception is rethrown to the caller.
        val span = begin(operation, provider, metrics); return try { block(span).also { span.finish() } } catch (e: Throwable) { span.fail(e); throw e }
    }
    private fun flag(b: Boolean) = if (b) 1L else 0L
    /**
     * Any exception yields an empty map. When there is no active network, caps is null, so the
     * first four flags become 0.
     */
    internal fun networkMetrics(context: Context): Map<LogMetric, Long> = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!; val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        mapOf(LogMetric.ONLINE to flag(caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true),
            LogMetric.WIFI to flag(caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true),
            LogMetric.CELLULAR to flag(caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true),
            LogMetric.VPN to flag(caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true),
            LogMetric.METERED to flag(cm.isActiveNetworkMetered))
    }.getOrDefault(emptyMap())
    /**
     * The block is queued behind pending writes, so it sees them. A failure inside it is rethrown
     * from await.
     */
    internal suspend fun <T> serial(block: () -> T): T { val deferred=CompletableDeferred<T>(); executor.execute { runCatching(block).onSuccess(deferred::complete).onFailure(deferred::completeExceptionally) }; return deferred.await() }
    suspend fun setEnabled(context: Context, value: Boolean) {
        // enabled and the generation change before the preference is written, so events already
        // queued are dropped. If commit returns false, check throws and clear is skipped.
        enabled = value; generation.incrementAndGet(); withContext(Dispatchers.IO) {
            check(context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit().putBoolean("enabled", value).commit())
        }
        if (!value) clear(context)
    }
    /**
     * Bumping the generation discards queued events. Report files exported earlier are deleted as
     * well.
     */
    suspend fun clear(context: Context) { generation.incrementAndGet(); serial { store?.clear(); dropped.set(0); writerErrors.set(0); File(context.cacheDir, "shared").listFiles().orEmpty().filter { it.isFile && it.name.startsWith("CalneRio-diagnostics-") }.forEach(File::delete) } }
    suspend fun share(context: Context): Intent = withContext(Dispatchers.IO) {
        val snapshot = serial { store?.snapshot().orEmpty() }
        val free = runCatching { StatFs(context.filesDir.absolutePath).availableBytes }.getOrDefault(-1)
        // Line breaks and tabs become spaces, and the text is cut to 80 characters, so device
        // strings stay on one header line.
        fun safe(s: String) = s.replace(Regex("[\\r\\n\\t]"), " ").take(80)
        val header = "CalneRio diagnostics v1\nApp: 0.8.17 (45)\n" +
            "Android SDK: ${Build.VERSION.SDK_INT}\nDevice: ${safe(Build.MANUFACTURER)} / ${safe(Build.MODEL)}\n" +
            "Logging enabled: $enabled\nJournal available: ${store != null}\n" +
            "Writer errors: ${writerErrors.get()}\nFree bytes: $free\nHeap max bytes: ${Runtime.getRuntime().maxMemory()}\n" +
            "Network: ${networkMetrics(context).entries.joinToString { "${it.key.name}=${it.value}" }}\n" +
            "Dropped events: ${dropped.get()}\n" +
            "No meeting/client content, names, codes, filenames, folder paths, URLs, credentials or exception messages.\n" +
            "Times are UTC. Events retained for up to 7 days / 768 KiB. Sharing is manual only.\n\n"
        // mkdirs returns false when the directory already exists, so isDirectory is what allows
        // that case.
        ShareFiles(context).cleanup(); val dir = File(context.cacheDir, "shared").also { check(it.mkdirs() || it.isDirectory) }
        // Older reports are removed so that only the new one is left.
        dir.listFiles().orEmpty().filter { it.isFile && it.name.startsWith("CalneRio-diagnostics-") }.forEach(File::delete)
        val file = File(dir, "CalneRio-diagnostics-0.8.17-${java.util.UUID.randomUUID().toString().take(8)}.txt")
        file.writeText(header + snapshot, Charsets.UTF_8)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.sharedfiles", file)
        // The read-permission flag together with ClipData lets the receiving app open the content
        // URI.
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, "Диагностика CalneRio 0.8.17").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply {
            clipData = ClipData.newUri(context.contentResolver, "Журнал диагностики CalneRio", uri)
        }
    }
}
