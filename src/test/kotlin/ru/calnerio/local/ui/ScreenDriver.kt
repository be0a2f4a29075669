package ru.calnerio.local.ui

import android.app.Activity
import android.os.Handler
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.calnerio.local.audio.RecordingService
import ru.calnerio.local.audio.RecordingState
import ru.calnerio.stubs.DeviceKeyStore
import ru.calnerio.stubs.LocalDocumentsProvider

/**
 * Drives the Compose screens of the running app without ui-test: the semantics nodes of every
 * window (dialogs are windows of their own, the newest first), clicks and typing.
 */
internal object ScreenDriver {
    /**
     * One JVM runs every test, each with its own application and main looper: forget what the
     * first one left in static fields (the view-model factory's application, WorkManager, the
     * Compose dispatcher bound to the old Choreographer, the last recording's state, the file
     * provider's roots in the old data folder).
     */
    fun reset() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Both singletons are cleared because WorkManager.initialize throws once an instance
        // exists.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        @Suppress("UNCHECKED_CAST")
        (RecordingService::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(null) as MutableStateFlow<RecordingState>).value = RecordingState()
        // The factory singleton holds the previous test's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        // The global snapshot manager keeps dispatching on the first Main dispatcher: point it at this test's looper.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        // Every declared field made accessible and looked up by name.
        val fields = AndroidUiDispatcher::class.java.declaredFields.associateBy { it.name }.onEach { it.value.isAccessible = true }
        // Rebound to this test's Choreographer and main looper, since the old ones never run
        // again.
        fields.getValue("choreographer").set(main, Choreographer.getInstance())
        fields.getValue("handler").set(main, Handler(Looper.getMainLooper()))
        // While set, these flags stop the dispatcher from scheduling again, and the callbacks they
        // wait for were posted to the old looper.
        fields.getValue("scheduledTrampolineDispatch").setBoolean(main, false)
        fields.getValue("scheduledFrameDispatch").setBoolean(main, false)
        // An empty task schedules a fresh dispatch on the new handler, which also runs anything
        // already queued.
        main.dispatch(EmptyCoroutineContext, Runnable {})
        // A popup polls its place on every frame; frames that advance the clock themselves would never let the looper idle.
        ShadowChoreographer.setPaused(true)
    }

    /**
     * A fresh phone for one test: the statics reset, the stand-in key store, the documents
     * provider with its empty folder "CalneRio" (returned), WorkManager and a network.
     */
    fun phone(context: Context): Uri {
        // Statics go first, because the provider and WorkManager set up below would otherwise meet
        // the previous test's state.
        reset()
        DeviceKeyStore.install()
        Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(LocalDocumentsProvider.info())
        WorkManager.initialize(context, Configuration.Builder().build())
        online(context)
        // The URI of the provider's empty folder, which tests hand to the folder picker.
        return LocalDocumentsProvider.folder(context, "CalneRio")
    }

    /** Answers [activity]'s newest request for a result (a picker, the camera) with [data], as the system would; returns the request. */
    fun answer(activity: Activity, data: Intent): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult
        // Delivered as RESULT_OK with [data] for the request's own intent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        idle()
        return request.intent
    }

    /** A validated network, as the app sees one on a phone that is online. */
    fun online(context: Context) {
        val connectivity = requireNotNull(context.getSystemService(ConnectivityManager::class.java))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The active network is given the validated capability.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun roots(): List<View> {
        // There is no public list of windows, so the view list of WindowManagerGlobal is read by
        // reflection.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global)
        // Reversed so the newest window comes first, which click relies on when labels repeat.
        return (views as List<*>).filterIsInstance<View>().filter { it.isAttachedToWindow }.reversed()
    }

    /**
     * Searches the view tree recursively for Compose roots; a window may hold none or several.
     */
    private fun owners(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { owners(view.getChildAt(it)) }
        else -> emptyList()
    }

    // Measured first: a lazy list composes its rows only when it is measured.
    private fun nodes(): List<SemanticsNode> =
        roots().flatMap(::owners).onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    /**
     * The label texts, content descriptions and editable value of a merged node, so both visible
     * text and icon descriptions can be matched.
     */
    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap(::labels)

    /**
     * A substring match: shows("· Анна") is true for a row reading "1 · Анна".
     */
    fun shows(text: String) = texts().any { text in it }

    /**
     * Three rounds of 50 ms each advance the looper clock by 150 ms; later rounds run tasks posted
     * by earlier ones.
     */
    fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /** Waits for [done] while background work runs on its own threads. */
    fun await(what: String, done: () -> Boolean) {
        // Up to 1,000 rounds with a 10 ms real sleep, at least about 10 s of wall time before the
        // error lists what the screen shows.
        repeat(1_000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what; the screen shows ${texts()}")
    }

    /** Clicks the first clickable node whose text or description is [label] (or starts with it, when [prefix]). */
    fun click(label: String, prefix: Boolean = false) {
        // Only nodes with a click action count, so plain text with the same words is skipped; the
        // first match wins.
        val node = nodes().firstOrNull { node ->
            SemanticsActions.OnClick in node.config && labels(node).any { if (prefix) it.startsWith(label) else it == label }
        } ?: throw AssertionError("nothing clickable named \"$label\" among ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val node = nodes().firstOrNull { node ->
            SemanticsActions.SetText in node.config && node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
        } ?: throw AssertionError("no field \"$label\" among ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
