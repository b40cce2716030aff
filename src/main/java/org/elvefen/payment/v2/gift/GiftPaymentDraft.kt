/*
 * Validated input for one gift payment, which is rejected at construction if any rule fails.
 */
package org.elvefen.payment.v2.gift

import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentSource

data class GiftPaymentDraft(
    val product: GiftProduct,
    val receiverUserId: Long,
    val congratulationMessage: String,
    val senderVisibility: GiftSenderVisibility,
    val giftStyleId: String?,
    val provider: PaymentProvider,
    val source: PaymentSource,
    val payerAccountId: String
) {
    /**
     * Each require throws IllegalArgumentException, so an instance that exists has passed every
     * rule below.
     */
    init {
        require(receiverUserId != 0L) { "Invalid gift receiver" }
        require(congratulationMessage.length <= 500) { "Gift message is too long" }
        require(congratulationMessage.all { !it.isISOControl() }) { "Invalid gift message" }
        // A style, when present, must be 1 to 64 ASCII letters, digits, '.', '_' or '-'.
        require(giftStyleId == null || giftStyleId.isGiftMachineValue(64)) {
            "Invalid gift style"
        }
        // Premium gifts must carry a style and sticker gifts must not, so the product kind decides
        // whether giftStyleId may be null.
        require(!(product.kind == GiftProductKind.PREMIUM && giftStyleId == null)) {
            "Premium gift requires a style"
        }
        require(!(product.kind == GiftProductKind.STICKER && giftStyleId != null)) {
            "Sticker gift must not carry a premium style"
        }
        // The payer id may hold any visible characters up to 128, but no whitespace, control or
        // format characters.
        require(payerAccountId.isGiftOpaqueValue(128)) {
            "Invalid payer account"
        }
    }
}
