package org.elvefen.domain.stories.model

/**
 * Raised when a story fails validation; [detail] carries the reason.
 */
class StoryValidationException(val detail: String?) : Exception(detail)
