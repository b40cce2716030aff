package org.elvefen.domain.model

/**
 * Transaction kind identifiers.
 */
object SuperLikeTransactionKind {
    /**
     * These strings are held in SuperLikeTransaction.kind, so renaming one stops existing rows
     * matching it.
     */
    const val EARN: String = "earn"

    const val SPEND: String = "spend"

    const val PURCHASE: String = "purchase"

    const val CONVERT: String = "convert"

    const val BOOST: String = "boost"

    /** Outgoing transfer (sender side). */
    const val PROFILE_DONATION_OUT: String = "profile_donation_out"

    /** Incoming transfer (recipient side). */
    const val PROFILE_DONATION_IN: String = "profile_donation_in"
}
