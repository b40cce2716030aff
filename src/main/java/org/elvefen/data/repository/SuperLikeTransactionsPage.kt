package org.elvefen.data.repository

import org.elvefen.domain.model.SuperLikeTransaction

/** One cursor page from the API, already mapped to the domain model. */
data class SuperLikeTransactionsPage(
    val items: List<SuperLikeTransaction>,
    val nextCursor: String,
)
