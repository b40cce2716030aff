package org.thoughtcrime.securesms.conversation.colors

/** A solid colour (one entry in [colors]) or a linear gradient drawn at [degrees]. */
class ChatColors(val colors: IntArray, val degrees: Float = 0f)
