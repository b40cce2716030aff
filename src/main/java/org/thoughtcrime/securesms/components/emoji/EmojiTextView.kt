package org.thoughtcrime.securesms.components.emoji

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view for text that holds emoji. Emoji are drawn by the platform's emoji font.
 */
open class EmojiTextView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr)
