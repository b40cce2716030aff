package org.thoughtcrime.securesms

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowLooper

/**
 * The Compose screens on display (every window, dialogs and sheets too), read and driven through their
 * semantics as a user would: the texts shown, a tap on a labelled control, typing into a field.
 * Frames come only as [settle] moves the clock (ShadowChoreographer paused), so endless animations can't hang.
 */
object Screen {
  private fun windows(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
  }

  private fun composeRoots(view: View): List<RootForTest> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is RootForTest -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> emptyList()
  }

  /** Every merged semantics node of every window, top window last. */
  fun nodes(): List<SemanticsNode> {
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    return windows().flatMap(::composeRoots).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
  }

  fun labelOf(node: SemanticsNode): String = listOfNotNull(
    node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
    node.config.getOrNull(SemanticsProperties.EditableText)?.text,
    node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
  ).joinToString(" ")

  fun texts(): List<String> = nodes().map(::labelOf).filter { it.isNotBlank() }

  fun shows(text: String): Boolean = texts().any { it.contains(text, ignoreCase = true) }

  /** Taps the last shown control whose label holds [label]. */
  fun tap(label: String) {
    val node = nodes().lastOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && labelOf(it).contains(label, ignoreCase = true) }
      ?: error("no control \"$label\" on screen: ${texts()}")
    check(node.config[SemanticsActions.OnClick].action!!.invoke()) { "\"$label\" took no tap" }
    settle()
  }

  /** Taps the last shown text field, then types [value] into it. */
  fun type(value: String) {
    fun field() = nodes().lastOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
      ?: error("no text field on screen: ${texts()}")
    field().config.getOrNull(SemanticsActions.OnClick)?.action?.invoke()
    settle(200)
    field().config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    settle()
  }

  /** Taps the [index]th shown control that has no label (a picture among pictures). */
  fun tapUnlabelled(index: Int = 0) {
    val node = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && labelOf(it).isBlank() }.getOrNull(index)
      ?: error("no unlabelled control $index on screen: ${texts()}")
    check(node.config[SemanticsActions.OnClick].action!!.invoke()) { "control $index took no tap" }
    settle()
  }

  /**
   * Lets [millis] of the app's time pass, frame by frame, while its background calls return. Robolectric
   * draws no window, and Compose lays out changed nodes when its view draws: each frame lays them out in
   * its traversal step, after the frame's recomposition, as a drawn frame would. Else a text field keeps
   * its first layout, and a later focus request asks that empty layout for the cursor of the typed text
   * ("offset(9) is out of bounds [0, 0)"), which stops the screen's composition.
   */
  fun settle(millis: Int = 1000) {
    repeat(millis / 16) {
      android.view.Choreographer.getInstance().postCallback(android.view.Choreographer.CALLBACK_TRAVERSAL, {
        windows().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
      }, null)
      ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
      Thread.sleep(5)
    }
  }

  /** Settles until [done] holds, at most [millis]. */
  fun until(millis: Int = 10_000, done: () -> Boolean): Boolean {
    repeat(millis / 160) { if (done()) return true; settle(160) }
    return done()
  }
}
