/*
 * Builds the domain payload field by field from the editor state. The body becomes a plain string,
 * and the text and background colors pass through unchanged. The gradient colors are copied into a
 * list, and `toInt()` drops any fractional part of the angle toward zero. Font and alignment go
 * through the private one-to-one mappers below.
 */
package org.elvefen.stories_v2.upload

import org.elvefen.domain.stories.model.StoryFont
import org.elvefen.domain.stories.model.StoryTextAlign
import org.elvefen.domain.stories.model.StoryTextPayload
import org.thoughtcrime.securesms.fonts.TextFont
import org.thoughtcrime.securesms.mediasend.v2.text.TextAlignment
import org.thoughtcrime.securesms.mediasend.v2.text.TextStoryPostCreationState

/**
 * Maps the text story editor's [TextStoryPostCreationState] to the domain [StoryTextPayload].
 */
fun TextStoryPostCreationState.toStoryTextPayload(): StoryTextPayload =
  StoryTextPayload(
    text = body.toString(),
    font = textFont.toStoryFont(),
    align = textAlignment.toStoryAlign(),
    textColor = textForegroundColor,
    textBackground = textBackgroundColor,
    background = backgroundColor.colors.toList(),
    backgroundAngle = backgroundColor.degrees.toInt()
  )

/**
 * Because there is no else branch, any new TextFont value needs its own case here before the when
 * is exhaustive again.
 */
private fun TextFont.toStoryFont(): StoryFont =
  when (this) {
    TextFont.REGULAR -> StoryFont.REGULAR
    TextFont.BOLD -> StoryFont.BOLD
    TextFont.SERIF -> StoryFont.SERIF
    TextFont.SCRIPT -> StoryFont.SCRIPT
    TextFont.CONDENSED -> StoryFont.CONDENSED
  }

/**
 * Same rule as the font mapper: each TextAlignment value maps to the StoryTextAlign value of the
 * same name.
 */
private fun TextAlignment.toStoryAlign(): StoryTextAlign =
  when (this) {
    TextAlignment.START -> StoryTextAlign.START
    TextAlignment.CENTER -> StoryTextAlign.CENTER
    TextAlignment.END -> StoryTextAlign.END
  }
