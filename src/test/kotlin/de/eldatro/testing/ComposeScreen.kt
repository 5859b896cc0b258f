package de.eldatro.testing

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * Reads and drives the Compose UI of every window (activity, dialogs, sheets) through the
 * semantics tree of the compose roots, as a user would: by the texts on screen.
 */
object ComposeScreen {

    /**
     * Lets the main looper run [millis] of time, frame by frame, so compositions settle; real time
     * passes too, for coroutine delays that wait on the default executor.
     */
    fun idle(millis: Long = 500) {
        resumeFrames()
        var left = millis
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            layout()
            Thread.sleep(16)
            left -= 16
        }
    }

    /**
     * Robolectric empties the main looper and the choreographer between tests, which can drop the
     * frame or task Compose's shared main dispatcher still waits for; this posts it again, so
     * compositions of this test keep updating.
     */
    fun resumeFrames() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(dispatcher)
        val callback = field("dispatchCallback")
        if (field("scheduledFrameDispatch") == true) dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        if (field("scheduledTrampolineDispatch") == true) (field("handler") as Handler).post(callback as Runnable)
    }

    /** Every merged semantics node of every window, the top window last. */
    fun nodes(): List<SemanticsNode> = roots().flatMap { root ->
        buildList { collect(root.semanticsOwner.rootSemanticsNode, this) }
    }

    /** The texts, editable texts and content descriptions on screen. */
    fun texts(): List<String> = nodes().flatMap { labels(it) }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    /** The texts of the windows on display [displayId] alone, e.g. a presentation on a second display. */
    fun texts(displayId: Int): List<String> = roots().filter { (it as View).display?.displayId == displayId }
        .flatMap { root -> buildList { collect(root.semanticsOwner.rootSemanticsNode, this) } }.flatMap { labels(it) }

    /** Clicks the last node labelled [text] (exactly, or containing it when [exact] is false). */
    fun click(text: String, exact: Boolean = true) {
        var node: SemanticsNode? = find(text, exact)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action
            ?: error("No clickable '$text' in ${texts()}")
        action()
        idle()
    }

    /** Types [value] into the text field whose label or text contains [label]. */
    fun type(label: String, value: String) {
        val field = nodes().lastOrNull { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null && labels(node).any { it.contains(label) }
        } ?: error("No text field '$label' in ${texts()}")
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    fun find(text: String, exact: Boolean = true): SemanticsNode =
        nodes().lastOrNull { node -> labels(node).any { if (exact) it == text else it.contains(text) } }
            ?: error("No '$text' in ${texts()}")

    /**
     * Runs the pending measure and layout of every compose root, as a drawn frame would: without
     * it a lazy list never composes the rows that a state change adds.
     */
    fun layout() = roots().forEach { it.measureAndLayoutForTest() }

    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun collect(node: SemanticsNode, out: MutableList<SemanticsNode>) {
        out += node
        node.children.forEach { collect(it, out) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<RootForTest> {
        val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        val views = (field.get(WindowManagerGlobal.getInstance()) as List<View>).toList()
        return views.filter { it.isAttachedToWindow }.flatMap { composeRoots(it) }
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }
}
