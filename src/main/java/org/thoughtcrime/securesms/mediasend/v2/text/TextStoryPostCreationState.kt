package org.thoughtcrime.securesms.mediasend.v2.text

import android.graphics.Color
import org.thoughtcrime.securesms.conversation.colors.ChatColors
import org.thoughtcrime.securesms.fonts.TextFont

/** What the text story editor holds: the text, its look and the background behind it. */
data class TextStoryPostCreationState(
  val body: CharSequence = "",
  val textForegroundColor: Int = Color.WHITE,
  val textBackgroundColor: Int = Color.TRANSPARENT,
  val textAlignment: TextAlignment = TextAlignment.CENTER,
  val textFont: TextFont = TextFont.REGULAR,
  val backgroundColor: ChatColors = ChatColors(intArrayOf(0xFF1E7DFF.toInt(), 0xFF1865E0.toInt()))
)
