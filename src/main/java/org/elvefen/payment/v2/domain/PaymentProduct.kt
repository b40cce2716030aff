/*
 * Describes a purchasable item by a machine-readable type, an owner product id and a store product
 * kind, all checked on construction. The factory functions fix the type and store kind for each
 * known category. supportsProvider limits campaign products to TMCELL.
 */
package org.elvefen.payment.v2.domain

data class PaymentProduct(
    val type: String,
    val ownerProductId: String,
    val storeProductType: StoreProductType,
) {
    init {
        // The type must be 1 to 64 ASCII letters, digits or '._-', so 'super_like_pack' passes.
        require(type.isValidMachineValue()) { "Invalid payment product type" }
        require(ownerProductId.isValidOpaqueValue(128)) { "Invalid owner product id" }
    }

    /**
     * Every type other than campaign supports both providers; for example, campaign with
     * GOOGLE_PLAY gives false.
     */
    fun supportsProvider(provider: PaymentProvider): Boolean =
        type != "campaign" || provider == PaymentProvider.TMCELL

    companion object {
        fun subscription(ownerOfferId: String): PaymentProduct =
            PaymentProduct(
                type = "subscription",
                ownerProductId = ownerOfferId,
                storeProductType = StoreProductType.SUBSCRIPTION,
            )

        fun sticker(packId: String): PaymentProduct =
            PaymentProduct(
                type = "sticker",
                ownerProductId = packId,
                storeProductType = StoreProductType.ONE_TIME,
            )

        fun superLikePack(packId: String): PaymentProduct =
            PaymentProduct(
                type = "super_like_pack",
                ownerProductId = packId,
                storeProductType = StoreProductType.ONE_TIME,
            )

        fun campaign(campaignId: String): PaymentProduct =
            PaymentProduct(
                type = "campaign",
                ownerProductId = campaignId,
                storeProductType = StoreProductType.ONE_TIME,
            )
    }
}
