package org.elvefen.domain.model

/**
 * Filter applied to the Transaction History screen.
 */
enum class SuperLikeTransactionFilter {
    /**
     * ALL leaves the direction unrestricted; the other two entries pick one side.
     */
    ALL,
    INCOMING,
    OUTGOING,
}
