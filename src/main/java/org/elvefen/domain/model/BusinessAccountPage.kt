package org.elvefen.domain.model

/**
 * One page of business accounts plus the cursor for the next page.
 */
data class BusinessAccountPage(
  val accounts: List<BusinessAccount>,
  val nextCursor: String?,
  val hasMore: Boolean,
)
