package org.elvefen.domain.model

/**
 * A business account: the account [profile] plus its business metadata and post previews.
 */
data class BusinessAccount(
  val profile: Profile,
  val categoryId: String?,
  val description: String?,
  val postPreviews: List<BusinessPostPreview>,
)
