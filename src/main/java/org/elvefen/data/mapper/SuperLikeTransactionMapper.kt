/*
 * Turns a SuperLikeTransactionDto into a SuperLikeTransaction, with private helpers normalising
 * the peer and time fields. Direction is matched without regard to case, the avatar comes from the
 * first avatar size that is present, and initials come from the profile name. A timestamp that
 * cannot be parsed is replaced by the current time.
 */
package org.elvefen.data.mapper

import org.elvefen.domain.model.SuperLikeTransaction
import org.elvefen.domain.model.TransactionDirection
import org.elvefen.request.models.SuperLikeTransactionAvatarsDto
import org.elvefen.request.models.SuperLikeTransactionDto
import java.time.Instant

internal fun SuperLikeTransactionDto.toDomain(): SuperLikeTransaction {
    return SuperLikeTransaction(
        id = id,
        kind = kind,
        direction = direction.toDirection(),
        amount = amount,
        timestampMillis = createdAt.toEpochMillis(),
        peerName = peer?.profileName?.takeIf { it.isNotBlank() },
        peerUsername = peer?.username?.takeIf { it.isNotBlank() },
        avatarUrl = peer?.avatars?.bestUrl(),
        initials = peer?.profileName.toInitials(),
        isSelf = peer?.isSelf == true,
        peerLevel = peer?.level,
        postId = postId,
        fiatAmountMinor = fiatAmountMinor,
        fiatCurrency = fiatCurrency,
        provider = provider,
        sourceEarned = sourceEarned,
        refId = refId,
    )
}

/**
 * "IN", "In" and "in" all become IN; any other text, including empty, becomes NEUTRAL.
 */
private fun String.toDirection(): TransactionDirection =
    when (lowercase()) {
        "in" -> TransactionDirection.IN
        "out" -> TransactionDirection.OUT
        else -> TransactionDirection.NEUTRAL
    }

/**
 * The first non-null size is chosen before its URL is checked, so a blank small URL gives null
 * even if a large one exists.
 */
private fun SuperLikeTransactionAvatarsDto.bestUrl(): String? =
    (small ?: large ?: original ?: blur)?.url?.takeIf { it.isNotBlank() }

private fun String?.toInitials(): String? {
    val words = this
        ?.trim()
        ?.split(' ')
        ?.filter { it.isNotBlank() }
        .orEmpty()

    if (words.isEmpty()) return null

    // Takes the first letter of up to two words, so "anna maria lee" gives "AM".
    return words.take(2)
        .joinToString(separator = "") { it.first().uppercase() }
}

/**
 * Instant.parse expects ISO-8601 text; on failure the time of mapping is used instead of throwing.
 */
private fun String.toEpochMillis(): Long = runCatching { Instant.parse(this).toEpochMilli() }.getOrElse { System.currentTimeMillis() }
