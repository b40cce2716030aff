package org.thoughtcrime.securesms.keyboard

/** The pages a media drawer can show. */
enum class KeyboardPage {
  STICKER
}
