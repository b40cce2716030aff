/*
 * Pairs a gift kind with a validated owner product id; the two factories only preset the kind.
 */
package org.elvefen.payment.v2.gift

data class GiftProduct(
    val kind: GiftProductKind,
    val ownerProductId: String
) {
    /**
     * A failed check throws IllegalArgumentException, including from the factories.
     */
    init {
        require(
            ownerProductId.isGiftMachineValue(
                100
            )
        ) { "Invalid gift owner product id" }
    }

    companion object {
        fun premium(ownerOfferId: String): GiftProduct = GiftProduct(
            kind = GiftProductKind.PREMIUM,
            ownerProductId = ownerOfferId
        )

        fun sticker(packId: String): GiftProduct = GiftProduct(
            kind = GiftProductKind.STICKER,
            ownerProductId = packId
        )
    }
}
