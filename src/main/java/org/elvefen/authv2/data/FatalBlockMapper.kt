/*
 * Turns a backend AuthError into an AccountRestriction, and gives a default one when no fatal
 * block is present. Reason text is trimmed, treated as absent when blank and length-capped, and
 * second-based timestamps become milliseconds or null.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.AccountRestriction
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

private const val MILLIS_PER_SECOND = 1_000L
private const val MAX_REASON_NAME_LENGTH = 160
private const val MAX_REASON_DESCRIPTION_HTML_LENGTH = 16_000

fun AuthV2Protos.AuthError.toAccountRestriction(): AccountRestriction {
  if (!hasFatalBlock()) return AccountRestriction()
  val block = fatalBlock
  // Unset protobuf message fields read as default instances, so hasReason is needed to tell an
  // absent reason from an empty one.
  val reason = if (block.hasReason()) block.reason else null
  return AccountRestriction(
    reportedBlocked = block.blocked,
    reasonSourceValue = reason?.sourceValue,
    categoryId = reason?.categoryId,
    reasonName = reason?.name.toDisplayText(MAX_REASON_NAME_LENGTH),
    reasonDescriptionHtml = reason?.description.toDisplayText(MAX_REASON_DESCRIPTION_HTML_LENGTH),
    blockedAtEpochMillis = block.blockedAt.toEpochMillisFromSeconds(),
    unblockAtEpochMillis = block.unblockAt.toEpochMillisFromSeconds(),
    blockRevision = block.blockRevision,
  )
}

/**
 * take counts UTF-16 chars and is applied after trimming, so "  ab  " with limit 1 gives "a".
 */
private fun String?.toDisplayText(maxLength: Int): String? =
  this?.trim()?.takeIf(String::isNotEmpty)?.take(maxLength)

/**
 * Zero or negative means unset; values above Long.MAX_VALUE / 1000 would overflow when multiplied,
 * so they also give null. 1700 becomes 1_700_000.
 */
private fun Long.toEpochMillisFromSeconds(): Long? =
  takeIf { it > 0 && it <= Long.MAX_VALUE / MILLIS_PER_SECOND }
    ?.times(MILLIS_PER_SECOND)
