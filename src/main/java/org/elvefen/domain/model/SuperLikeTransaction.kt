package org.elvefen.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One row of the SuperLike transaction feed.
 *
 * The peer fields ([peerName], [peerUsername], [avatarUrl], [initials],
 * [peerLevel]) are optional and default to `null`.
 */
@Parcelize
data class SuperLikeTransaction(
    val id: Long,
    val kind: String,
    val direction: TransactionDirection,
    val amount: Int,
    val timestampMillis: Long,
    val peerName: String? = null,
    val peerUsername: String? = null,
    val avatarUrl: String? = null,
    val initials: String? = null,
    val isSelf: Boolean = false,
    /**
     * Level of the peer, `null` when unknown.
     */
    val peerLevel: Int? = null,
    /**
     * Post the transaction refers to, `null` when there is none.
     */
    val postId: Long? = null,
    /**
     * Fiat amount in `minor` units (cents), `null` when there is no fiat leg.
     */
    val fiatAmountMinor: Long? = null,
    /**
     * Currency code paired with [fiatAmountMinor].
     */
    val fiatCurrency: String? = null,
    /**
     * Payment provider tag, `null` when not applicable.
     */
    val provider: String? = null,
    /**
     * Amount of earned balance consumed by the transaction, `null` when not applicable.
     */
    val sourceEarned: Int? = null,
    /**
     * Identifier of the object the transaction refers to, `null` when not applicable.
     */
    val refId: String? = null
) : Parcelable
