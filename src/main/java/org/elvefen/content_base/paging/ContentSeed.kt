package org.elvefen.content_base.paging

import org.elvefen.content_base.state.ContentHandoffMode
import org.elvefen.domain.model.ContentItem

/**
 * Materialized content shown before full paging starts.
 */
data class ContentSeed(
  val items: List<ContentItem>,
  val nextCursor: String?,
  val adCounter: Int = 0,
  val handoffMode: ContentHandoffMode = ContentHandoffMode.CONTINUE_SOURCE,
)
