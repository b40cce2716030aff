/*
 * Builds the story viewer's footer from an inflated layout: a reply field, a send button and a row
 * of six emoji reaction buttons. Every edit to the field re-checks it, enabling and undimming the
 * send button only while it holds non-blank text. Pressing send passes the trimmed text to the
 * callback, and tapping an emoji passes that emoji. Sending does not empty the field. The host
 * calls clearInput to empty it and hide the keyboard, and requestInput to focus it and ask for the
 * keyboard.
 */
package org.elvefen.stories_v2.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Space
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.emoji.EmojiTextView

/**
 * The story viewer's reply + reaction surface, kept as a classic [LinearLayout].
 *
 * Tapping a reaction fires [Callback.onReact]; the send button fires [Callback.onSendReply] with the
 * trimmed reply text.
 */
@SuppressLint("ViewConstructor")
class StoryFooterComposerView(context: Context) : LinearLayout(context) {

  interface Callback {
    /** Call once the user actually sends a reply. */
    fun onSendReply(text: CharSequence)

    fun onReact(emoji: String)
  }

  /**
   * When this is null, reaction taps and sends are silently dropped, because every call site reads
   * it with a safe call at the moment of the tap.
   */
  var callback: Callback? = null

  private val input: EditText
  private val sendButton: ImageButton

  init {
    orientation = VERTICAL
    isClickable = true // consume touches
    // Scrim behind the composer controls.
    setBackgroundResource(R.drawable.story_composer_scrim)

    // Passing this as the root attaches the layout's children to this view, so the findViewById
    // lookups below only work after this call.
    inflate(context, R.layout.view_story_composer, this)

    input = findViewById(R.id.story_composer_input)
    sendButton = findViewById(R.id.story_composer_send)

    val reactions: LinearLayout = findViewById(R.id.story_composer_reactions)
    populateReactions(reactions)

    // Tint the reply-field cursor to the brand gradient's top color. API 29+; older platforms keep
    // the system accent.
    if (Build.VERSION.SDK_INT >= 29) {
      input.textCursorDrawable?.setTint(ContextCompat.getColor(context, R.color.story_tray_brand_top))
    }

    input.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      // Runs after every edit, so the send button's state tracks the field's content as the user
      // types.
      override fun afterTextChanged(s: Editable?) = updateSendEnabled()
    })

    sendButton.setOnClickListener { submit() }
    // The watcher fires only on later edits, so this first call is what starts the send button
    // disabled and dimmed while the field is empty.
    updateSendEnabled()
  }

  fun clearInput() {
    input.text = null
    input.clearFocus()
    // Dropping focus before hiding the keyboard leaves no focused field that could bring the
    // keyboard back.
    context.getSystemService<InputMethodManager>()?.hideSoftInputFromWindow(windowToken, 0)
  }

  fun requestInput() {
    input.requestFocus()
    context.getSystemService<InputMethodManager>()?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
  }

  fun setReplyHint(hint: CharSequence) {
    input.hint = hint
  }

  private fun submit() {
    // Surrounding whitespace is removed, so "  hi " is sent as "hi", and text of only spaces
    // becomes empty and is not sent.
    val text = input.text?.toString()?.trim().orEmpty()
    if (text.isNotEmpty()) {
      callback?.onSendReply(text)
    }
  }

  private fun updateSendEnabled() {
    // Blank text, such as only spaces, disables the button, in line with submit dropping text that
    // trims to empty.
    val enabled = !input.text.isNullOrBlank()
    sendButton.isEnabled = enabled
    // A disabled button is kept visible at 40% opacity rather than hidden.
    sendButton.alpha = if (enabled) 1f else 0.4f
  }

  private fun populateReactions(row: LinearLayout) {
    val size = resources.getDimensionPixelSize(R.dimen.story_composer_reaction_size)
    // A weighted Space between emojis spreads them evenly across the row.
    REACTIONS.forEachIndexed { i, emoji ->
      if (i > 0) {
        // No spacer goes before the first emoji or after the last, so six reactions get five
        // equal-weight spacers and the outer emojis sit at the row's edges.
        row.addView(Space(context), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
      }
      // Each reaction is a square whose side is the dimension resource in pixels.
      row.addView(reaction(emoji), LayoutParams(size, size))
    }
  }

  private fun reaction(emoji: String): EmojiTextView {
    return EmojiTextView(context).apply {
      text = emoji
      gravity = Gravity.CENTER
      includeFontPadding = false
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
      setBackgroundResource(R.drawable.story_composer_reaction_bg)
      isClickable = true
      // The lambda captures this emoji and reads callback at tap time, so a callback assigned
      // after construction still receives taps.
      setOnClickListener { callback?.onReact(emoji) }
    }
  }

  private companion object {
    /**
     * This list's order is the left-to-right order of the reaction row.
     */
    private val REACTIONS = listOf("❤️", "🔥", "👏", "😂", "😮", "😢")
  }
}
