package org.thoughtcrime.securesms.mediasend.v2.text

/** Horizontal alignment of the text in the text story editor. */
enum class TextAlignment {
  START,
  CENTER,
  END
}
