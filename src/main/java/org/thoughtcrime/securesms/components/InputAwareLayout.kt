package org.thoughtcrime.securesms.components

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.thoughtcrime.securesms.util.ViewUtil

/**
 * A vertical layout holding a text field and an input drawn in place of the soft keyboard (such as
 * the sticker drawer): it shows one or the other, never both, and tells listeners when the soft
 * keyboard comes up. The drawer opens as tall as the keyboard was last seen.
 */
class InputAwareLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

  /** An input shown in place of the soft keyboard. */
  interface InputView {
    fun show(height: Int, immediate: Boolean)
    fun hide(immediate: Boolean)
    val isShowing: Boolean
  }

  fun interface OnKeyboardShownListener {
    fun onKeyboardShown()
  }

  var currentInput: InputView? = null
    private set

  private var keyboardOpen = false
  private var keyboardHeight = ViewUtil.dpToPx(context, 260)
  private val shownListeners = mutableListOf<OnKeyboardShownListener>()
  private val afterClose = mutableListOf<() -> Unit>()

  /** True while the soft keyboard or the attached input is up. */
  val isInputOpen: Boolean
    get() = keyboardOpen || currentInput?.isShowing == true

  init {
    orientation = VERTICAL
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
      val open = insets.isVisible(WindowInsetsCompat.Type.ime())
      if (open) {
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        if (ime > bars) keyboardHeight = ime - bars
      }
      val opened = open && !keyboardOpen
      keyboardOpen = open
      if (opened) shownListeners.toList().forEach { it.onKeyboardShown() }
      if (!open) runAfterClose()
      insets
    }
  }

  fun addOnKeyboardShownListener(listener: OnKeyboardShownListener) {
    shownListeners += listener
  }

  /** Shows [input] in place of the keyboard, closing the keyboard of [imeTarget] first. */
  fun show(imeTarget: EditText, input: InputView) {
    if (keyboardOpen) {
      hideSoftkey(imeTarget) { showInput(input) }
    } else {
      showInput(input)
    }
  }

  private fun showInput(input: InputView) {
    currentInput?.takeIf { it !== input }?.hide(true)
    input.show(keyboardHeight, keyboardOpen)
    currentInput = input
  }

  fun hideAttachedInput(instant: Boolean) {
    currentInput?.hide(instant)
    currentInput = null
  }

  /** Opens the soft keyboard on [input], closing the attached input. */
  fun showSoftkey(input: EditText) {
    hideAttachedInput(true)
    input.requestFocus()
    context.getSystemService(InputMethodManager::class.java)?.showSoftInput(input, 0)
  }

  /** Closes the soft keyboard of [input]; [runAfterClose] runs once it is down. */
  fun hideSoftkey(input: EditText, runAfterClose: (() -> Unit)?) {
    if (runAfterClose != null) afterClose += runAfterClose
    context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(input.windowToken, 0)
    if (!keyboardOpen) runAfterClose()
  }

  private fun runAfterClose() {
    val actions = afterClose.toList()
    afterClose.clear()
    actions.forEach { it() }
  }
}
