package org.thoughtcrime.securesms.components.emoji

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Shows one emoji as an image, e.g. the reaction of a user in a reactions list.
 */
class EmojiImageView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

  /**
   * A null or blank emoji clears the image.
   */
  fun setImageEmoji(emoji: CharSequence?) {
    setImageDrawable(ReactionEmojiLoader.drawable(context, emoji))
  }
}
