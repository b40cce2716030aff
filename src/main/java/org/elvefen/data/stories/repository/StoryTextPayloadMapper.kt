package org.elvefen.data.stories.repository

import org.elvefen.domain.stories.model.StoryFont
import org.elvefen.domain.stories.model.StoryTextAlign
import org.elvefen.domain.stories.model.StoryTextPayload
import org.thoughtcrime.securesms.database.model.databaseprotos.TextPayload

/**
 * Payload-v1 -> StoryTextPayload. An empty background_colors list falls back to the
 * single `background` hex; both empty -> DEFAULT_BACKGROUND. Unparseable hex colors
 * also fall back to defaults instead of failing the whole payload.
 */
internal fun clientapi.stories.v1.StoryTextPayload.toDomain(): StoryTextPayload {
  // Each malformed entry is dropped on its own; the single background field is used only when no
  // gradient entry parses.
  val gradient = background_colors.mapNotNull(::parseColor).ifEmpty {
    parseColor(background)?.let(::listOf).orEmpty()
  }
  return StoryTextPayload(
    text = text,
    font = font.toFont(),
    align = align.toAlign(),
    textColor = parseColor(color) ?: StoryTextPayload.DEFAULT_TEXT_COLOR,
    textBackground = parseColor(text_background) ?: 0, // "" -> no text background
    background = gradient.ifEmpty { StoryTextPayload.DEFAULT_BACKGROUND },
    backgroundAngle = background_angle
  )
}

/**
 * StoryTextPayload -> payload-v1. `background` is mirrored from the first gradient stop;
 * text_background 0 is sent as "" (no text background).
 */
internal fun StoryTextPayload.toProto(): clientapi.stories.v1.StoryTextPayload =
  clientapi.stories.v1.StoryTextPayload(
    text = text,
    background = background.firstOrNull()?.toHex().orEmpty(),
    font = font.toWire(),
    align = align.toWire(),
    color = textColor.toHex(),
    text_background = if (textBackground == 0) "" else textBackground.toHex(),
    background_colors = background.map { it.toHex() },
    background_angle = backgroundAngle
  )

/**
 * TextPayload -> domain. Same empty/malformed fallback rules as the payload-v1 mapper,
 * except there is no single-color background field to fall back to.
 */
internal fun TextPayload.toDomain(): StoryTextPayload = StoryTextPayload(
  text = text,
  font = font.toFont(),
  align = align.toAlign(),
  textColor = parseColor(color) ?: StoryTextPayload.DEFAULT_TEXT_COLOR,
  textBackground = parseColor(textBackground) ?: 0,
  background = backgroundColorsList.mapNotNull(::parseColor).ifEmpty {
    StoryTextPayload.DEFAULT_BACKGROUND
  },
  backgroundAngle = backgroundAngle
)

/**
 * StoryTextPayload -> TextPayload. Same serialization as [toProto], without the mirrored
 * single-color background.
 */
internal fun StoryTextPayload.toInteractionPayload(): TextPayload =
  TextPayload.newBuilder()
    .setText(text)
    .setFont(font.toWire())
    .setAlign(align.toWire())
    .setColor(textColor.toHex())
    .setTextBackground(if (textBackground == 0) "" else textBackground.toHex())
    .addAllBackgroundColors(background.map { it.toHex() })
    .setBackgroundAngle(backgroundAngle)
    .build()

/**
 * Trimming and lowercasing let " Bold" or "BOLD" match the lowercase wire names.
 */
private fun String.toFont(): StoryFont = when (trim().lowercase()) {
  "regular" -> StoryFont.REGULAR
  "bold" -> StoryFont.BOLD
  "serif" -> StoryFont.SERIF
  "script" -> StoryFont.SCRIPT
  "condensed" -> StoryFont.CONDENSED
  else -> StoryFont.REGULAR // unknown/""/case drift -> default, never a crash
}

/**
 * These strings must match what toFont accepts, so a font read back after writing is unchanged.
 */
private fun StoryFont.toWire(): String = when (this) {
  StoryFont.REGULAR -> "regular"
  StoryFont.BOLD -> "bold"
  StoryFont.SERIF -> "serif"
  StoryFont.SCRIPT -> "script"
  StoryFont.CONDENSED -> "condensed"
}

/**
 * Unknown values default to CENTER, not START. "left" and "right" are read as aliases but are
 * always written back as "start" and "end".
 */
private fun String.toAlign(): StoryTextAlign = when (trim().lowercase()) {
  "start", "left" -> StoryTextAlign.START
  "center" -> StoryTextAlign.CENTER
  "end", "right" -> StoryTextAlign.END
  else -> StoryTextAlign.CENTER
}

private fun StoryTextAlign.toWire(): String = when (this) {
  StoryTextAlign.START -> "start"
  StoryTextAlign.CENTER -> "center"
  StoryTextAlign.END -> "end"
}

/** "#RRGGBB" or "#AARRGGBB" -> ARGB int; null on anything malformed ("", "0x..", name). */
private fun parseColor(token: String): Int? {
  val t = token.trim().removePrefix("#")
  // Parsing happens before the length check, so "FFF" parses but is still rejected below.
  val value = t.toLongOrNull(16) ?: return null
  return when (t.length) {
    // Six digits carry no alpha, so alpha is forced to FF. For example, "112233" becomes
    // 0xFF112233.
    6 -> (0xFF000000 or value).toInt() // force opaque
    // A value above 0x7FFFFFFF becomes a negative Int. For example, "#80FF0000" becomes
    // 0x80FF0000, and toHex writes it back unchanged.
    8 -> value.toInt()
    else -> null
  }
}

/** ARGB int -> "#RRGGBB" (opaque) or "#AARRGGBB". */
private fun Int.toHex(): String = if (this ushr 24 == 0xFF) {
  "#%06X".format(this and 0xFFFFFF)
} else {
  "#%08X".format(this)
}
