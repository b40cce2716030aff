/*
 * Exception carrying an optional detail, which is also passed on as its message.
 */
package org.elvefen.domain.stories.model

class StoryRateLimitException(val detail: String?) : Exception(detail)
