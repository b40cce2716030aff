/*
 * Carries a parcelable story text overlay, made up of text, font, alignment, ARGB text and box
 * colors, and a background color list with its angle, and takes its defaults from the companion
 * constants.
 */
package org.elvefen.domain.stories.model

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Rich text overlay payload.
 */
@Parcelize
data class StoryTextPayload(
    val text: String,
    val font: StoryFont = StoryFont.REGULAR,
    val align: StoryTextAlign = StoryTextAlign.CENTER,
    /** ARGB color ints. */
    val textColor: Int = DEFAULT_TEXT_COLOR,
    val textBackground: Int = NO_BOX,
    val background: List<Int> = DEFAULT_BACKGROUND,
    val backgroundAngle: Int = 0,
) : Parcelable {
    companion object {
        /**
         * Zero as an ARGB int has alpha zero, so the default text box is transparent.
         */
        const val NO_BOX = 0
        val DEFAULT_BACKGROUND: List<Int> = listOf(0xFF1E7DFF.toInt(), 0xFF1865E0.toInt())
        val DEFAULT_TEXT_COLOR = 0xFFFFFFFF.toInt()

        /**
         * Empty text, with every other field left at its default.
         */
        val EMPTY = StoryTextPayload(text = "")
    }
}
