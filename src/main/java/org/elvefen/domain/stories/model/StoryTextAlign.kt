package org.elvefen.domain.stories.model

/**
 * Horizontal alignment of story text.
 */
enum class StoryTextAlign { START, CENTER, END }
