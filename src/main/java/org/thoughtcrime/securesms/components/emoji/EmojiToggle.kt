package org.thoughtcrime.securesms.components.emoji

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import org.thoughtcrime.securesms.R

/**
 * The button that opens and closes a [MediaKeyboard]: it shows its own icon while the drawer is
 * closed and the keyboard icon while it is open.
 */
class EmojiToggle @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : AppCompatImageButton(context, attrs), MediaKeyboard.MediaKeyboardListener {

  private val closedIcon = drawable

  fun attach(drawer: MediaKeyboard) {
    drawer.keyboardListener = this
    if (drawer.isShowing) onShown() else onHidden()
  }

  override fun onShown() = setImageResource(R.drawable.ic_keyboard_24)

  override fun onHidden() = setImageDrawable(closedIcon)
}
