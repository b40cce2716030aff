package org.thoughtcrime.securesms.fonts

/** Fonts offered by the text story editor. */
enum class TextFont {
  REGULAR,
  BOLD,
  SERIF,
  SCRIPT,
  CONDENSED
}
