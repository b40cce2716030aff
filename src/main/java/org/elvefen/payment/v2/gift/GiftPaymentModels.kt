/*
 * Validation helpers for gift strings, plus the mapping from a draft to its checkout key.
 */
package org.elvefen.payment.v2.gift

private const val MAX_MESSAGE_LENGTH = 500
private const val MAX_STYLE_ID_LENGTH = 64
private const val MAX_ACCOUNT_ID_LENGTH = 128
private const val MAX_PRODUCT_ID_LENGTH = 100

/** ASCII letters and digits plus '.', '_' and '-', between 1 and [maxLength] characters. */
fun String.isGiftMachineValue(maxLength: Int): Boolean =
    length in 1..maxLength && all {
        (it.isLetterOrDigit() && it < '\u0080') || "._-".contains(it)
    }

/**
 * Checks only a blacklist, so "acc-1" passes while "acc 1" fails on the space.
 */
fun String.isGiftOpaqueValue(maxLength: Int): Boolean =
    length in 1..maxLength && none {
        it.isISOControl() || it.isWhitespace() || it.category == CharCategory.FORMAT
    }

/**
 * Leaves out source, so two drafts that differ only in source give equal keys.
 */
fun GiftPaymentDraft.checkoutKey(): GiftCheckoutKey = GiftCheckoutKey(
    product = product,
    receiverUserId = receiverUserId,
    message = congratulationMessage,
    visibility = senderVisibility,
    styleId = giftStyleId,
    provider = provider,
    payerAccountId = payerAccountId
)
