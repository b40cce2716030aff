package org.elvefen.domain.model

/** A feed post plus where it came from. */
data class ContentItem(
  val post: Post,
  val provenance: ContentProvenance = ContentProvenance.UNKNOWN,
)
