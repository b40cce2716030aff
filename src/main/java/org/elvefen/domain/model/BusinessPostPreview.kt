package org.elvefen.domain.model

/** A single preview tile of a business account's post. */
data class BusinessPostPreview(
  val id: String,
  val medias: List<Media>,
)
