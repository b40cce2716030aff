/*
 * Builds the payment offer lists shown to the user and passes the one-time-code payment calls
 * through to the server API. fetchSubscriptions turns a type string into a SubscriptionKind, picks
 * a provider from the payer's phone number and asks the catalog gateway for offers. TMCELL offers
 * are converted straight into the Payment model, while Google Play offers first get their prices
 * from the Google Play gateway. Types with no matching kind fall back to the server's own catalog,
 * where "premium-gift" offers for Google Play payers have their prices replaced from the Play
 * one-time catalog. All other methods wrap one API call each in safeApiCall.
 */
package org.elvefen.payment.repository

import java.math.BigDecimal
import java.util.Currency
import org.elvefen.payment.v2.catalog.CatalogMoney
import org.elvefen.payment.v2.catalog.SubscriptionCatalogGateway
import org.elvefen.payment.v2.catalog.SubscriptionCatalogOffer
import org.elvefen.payment.v2.catalog.SubscriptionCatalogResult
import org.elvefen.payment.v2.catalog.SubscriptionKind
import org.elvefen.payment.v2.data.GoogleOneTimeCatalogRequest
import org.elvefen.payment.v2.data.GoogleOneTimeCatalogResult
import org.elvefen.payment.v2.data.GoogleSubscriptionCatalogRequest
import org.elvefen.payment.v2.data.GoogleSubscriptionCatalogResult
import org.elvefen.payment.v2.data.PaymentIdentityProvider
import org.elvefen.payment.v2.data.SelfGooglePlayBillingGateway
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentProviderPolicy
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.Payment
import org.elvefen.request.models.PaymentCreateOtp
import org.elvefen.request.models.PaymentOffer
import org.elvefen.request.models.PaymentOfferPrice
import org.elvefen.request.models.PaymentOtpVerification
import org.elvefen.request.models.SuccessResponse
import org.elvefen.request.models.TransactionList
import org.elvefen.requestv2.ApiResult2
import org.elvefen.requestv2.NetworkException
import org.elvefen.requestv2.ServerException
import org.elvefen.requestv2.safeApiCall

class PaymentRepository(
    private val api: SocialV2Api,
    private val catalog: SubscriptionCatalogGateway,
    private val googlePlay: SelfGooglePlayBillingGateway,
    private val identityProvider: PaymentIdentityProvider,
    private val providerPolicy: PaymentProviderPolicy,
) {

    /**
     * Matching ignores case and surrounding spaces, so " Premium " selects PREMIUM. A missing
     * payer is an error only for the three known kinds; every other type goes to the legacy path
     * before identity is checked.
     */
    suspend fun fetchSubscriptions(type: String): ApiResult2<Payment> {
        val kind = when (type.trim().lowercase()) {
            "premium" -> SubscriptionKind.PREMIUM
            "business" -> SubscriptionKind.BUSINESS
            "verified" -> SubscriptionKind.VERIFIED
            else -> return loadLegacyCatalog(type)
        }
        val identity = identityProvider.current()
            ?: return ApiResult2.Error(ServerException("Authenticated payer is unavailable"))
        // The same phone-based provider choice decides both which catalog is requested and how its
        // offers are presented below.
        val provider = providerPolicy.providerFor(identity.phoneE164)
        // A retryable catalog failure becomes a NetworkException and a non-retryable one a
        // ServerException.
        return when (val result = catalog.getOffers(kind, provider)) {
            is SubscriptionCatalogResult.Failure -> ApiResult2.Error(
                if (result.retryable) NetworkException("Subscription catalog is temporarily unavailable")
                else ServerException("Subscription catalog response is invalid"),
            )
            is SubscriptionCatalogResult.Success -> when (provider) {
                PaymentProvider.TMCELL -> ApiResult2.Success(toLegacyPresentation(result.offers, kind))
                PaymentProvider.GOOGLE_PLAY -> loadGooglePresentation(kind, result.offers)
            }
        }
    }

    /**
     * The server catalog is always fetched with the untrimmed type and returned unchanged unless
     * the type is "premium-gift", a payer is known, that payer's provider is Google Play and the
     * server call succeeded.
     */
    private suspend fun loadLegacyCatalog(type: String): ApiResult2<Payment> {
        val legacy = safeApiCall { api.fetchSubscriptionsForLocal(type) }
        if (type.trim().lowercase() != "premium-gift") return legacy
        val identity = identityProvider.current() ?: return legacy
        if (providerPolicy.providerFor(identity.phoneE164) != PaymentProvider.GOOGLE_PLAY) return legacy
        val payment = (legacy as? ApiResult2.Success)?.data ?: return legacy
        val offers = payment.offers.orEmpty()
        // Offers with a null or blank id or store price tier are not sent to Google Play.
        val catalogOffers = offers.mapNotNull { offer ->
            val productId = offer.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val storeId = offer.storePriceTierId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            GoogleOneTimeCatalogRequest(productId, storeId)
        }
        return when (val catalog = googlePlay.loadOneTimeCatalog(catalogOffers)) {
            is GoogleOneTimeCatalogResult.Failure -> ApiResult2.Error(
                NetworkException("Google Play gift catalog is unavailable"),
            )
            is GoogleOneTimeCatalogResult.Success -> {
                // If two items share an ownerProductId, associateBy keeps the last one.
                val prices = catalog.items.associateBy { it.ownerProductId }
                // Offers without a Play item or without a formatted price are dropped from the
                // result. So an offer skipped above for a blank tier also disappears. Only
                // totalPrice is replaced, and the other server price fields are kept.
                val mergedOffers = offers.mapNotNull { offer ->
                    val productId = offer.id ?: return@mapNotNull null
                    val item = prices[productId] ?: return@mapNotNull null
                    val formattedPrice = item.formattedPrice ?: return@mapNotNull null
                    offer.copy(totalPrice = PaymentOfferPrice(null, formattedPrice))
                }
                ApiResult2.Success(payment.copy(offers = mergedOffers.toMutableList()))
            }
        }
    }

    private suspend fun loadGooglePresentation(
        kind: SubscriptionKind,
        offers: List<SubscriptionCatalogOffer>,
    ): ApiResult2<Payment> {
        // Catalog offers without a Google product id are left out, so they never reach the Google
        // Play gateway or the result.
        val googleOffers = offers.mapNotNull {
            val providerProductId = it.providerProductId ?: return@mapNotNull null
            GoogleSubscriptionCatalogRequest(
                ownerProductId = it.ownerProductId,
                providerProductId = providerProductId,
                basePlanId = it.basePlanId,
            )
        }
        return when (val catalog = googlePlay.loadSubscriptionCatalog(googleOffers)) {
            is GoogleSubscriptionCatalogResult.Failure -> ApiResult2.Error(
                NetworkException("Google Play subscription catalog is unavailable"),
            )
            is GoogleSubscriptionCatalogResult.Success -> {
                // Each pricing phase becomes "price / period", leaving out blank parts, and phases
                // are joined with an arrow. For example, a free week then a monthly price gives
                // "$0.00 / P1W → $4.99 / P1M".
                val mapped = catalog.items.map { item ->
                    val formattedPaymentPlan = item.pricingPhases.joinToString(" → ") { phase ->
                        listOf(phase.formattedPrice, phase.billingPeriod).filter { it.isNotBlank() }.joinToString(" / ")
                    }
                    // The total price is the first phase's price, so each returned item needs at
                    // least one pricing phase. The whole phase plan is also placed in
                    // monthlyPrice.
                    PaymentOffer(
                        id = item.ownerProductId,
                        type = kind.queryValue,
                        title = item.title,
                        description = listOf(item.description, formattedPaymentPlan).filter { it.isNotBlank() }.joinToString("\n"),
                        icon = null,
                        totalPrice = PaymentOfferPrice(null, item.pricingPhases.first().formattedPrice),
                        monthlyPrice = PaymentOfferPrice(null, formattedPaymentPlan),
                    )
                }.toMutableList()
                // The Payment header copies the title and description of the first mapped offer,
                // and both are null when no items came back.
                val first = mapped.firstOrNull()
                ApiResult2.Success(Payment(id = kind.queryValue, title = first?.title, description = first?.description, offers = mapped))
            }
        }
    }

    /**
     * Keeps the catalog's order. The discounted price fills both totalPrice and priceWithDiscount,
     * and the list price becomes originalPrice.
     */
    private fun toLegacyPresentation(
        offers: List<SubscriptionCatalogOffer>,
        kind: SubscriptionKind,
    ): Payment {
        val first = offers.firstOrNull()
        return Payment(
            id = kind.queryValue,
            title = first?.title,
            description = first?.description,
            offers = offers.map { offer ->
                PaymentOffer(
                    id = offer.ownerProductId,
                    type = kind.queryValue,
                    title = offer.title,
                    description = offer.description,
                    icon = offer.iconUrl,
                    totalPrice = offer.price?.toPresentation(),
                    originalPrice = offer.listPrice?.toPresentation(),
                    priceWithDiscount = offer.price?.toPresentation(),
                    discount = offer.discountPercent,
                    monthlyPrice = offer.monthlyPrice?.toPresentation(),
                )
            }.toMutableList(),
        )
    }

    /**
     * Minor units are scaled by the currency's usual fraction digits. For example, 1999 in USD (2
     * digits) gives "19.99 USD" and 1999 in JPY (0 digits) gives "1999 JPY". An unknown currency
     * code makes getInstance throw, so 2 digits are used. The -1 that Currency returns for
     * pseudo-currencies is raised to 0.
     */
    private fun CatalogMoney.toPresentation(): PaymentOfferPrice {
        val scale = runCatching { Currency.getInstance(currency).defaultFractionDigits }.getOrDefault(2).coerceAtLeast(0)
        val amount = BigDecimal.valueOf(amountMinor).movePointLeft(scale)
        return PaymentOfferPrice(null, "${amount.toPlainString()} $currency")
    }

    /**
     * Confirms a gift payment with the code data from an earlier send call. A null params value is
     * passed to the API as is.
     */
    suspend fun confirmGiftPaymentOtpCode(params: PaymentOtpVerification?): ApiResult2<SuccessResponse> =
        safeApiCall { api.confirmGiftPaymentOtp(params) }

    /**
     * The send and create calls return a PaymentOtpVerification, which is the type the matching
     * confirm calls take.
     */
    suspend fun sendOtpCode(params: PaymentCreateOtp?): ApiResult2<PaymentOtpVerification> =
        safeApiCall { api.sendOtpCode(params) }

    /**
     * Takes no arguments, so any link to an earlier sendOtpCode must be kept by the API layer.
     */
    suspend fun resendOtpCode(): ApiResult2<PaymentOtpVerification> =
        safeApiCall { api.resendOtpCode() }

    suspend fun confirmPaymentOtpCode(params: PaymentOtpVerification?): ApiResult2<SuccessResponse> =
        safeApiCall { api.confirmPaymentOtp(params) }

    /**
     * Returns the server's transaction list unchanged.
     */
    suspend fun fetchTransactions(): ApiResult2<TransactionList> =
        safeApiCall { api.fetchTransactions() }

    /**
     * Same request and response types as sendOtpCode, but a different API call.
     */
    suspend fun sendTargetOtpCode(params: PaymentCreateOtp?): ApiResult2<PaymentOtpVerification> =
        safeApiCall { api.sendTargetOtpCode(params) }

    // region Sticker payments
    suspend fun sendStickerGiftOtpCode(params: PaymentCreateOtp): ApiResult2<PaymentOtpVerification> =
        safeApiCall { api.sendStickerGift(params) }

    /**
     * Second step of a sticker gift, after sendStickerGiftOtpCode.
     */
    suspend fun confirmStickerGift(params: PaymentOtpVerification): ApiResult2<SuccessResponse> =
        safeApiCall { api.confirmStickerGift(params) }

    /**
     * Unlike the general OTP methods, the sticker, guest and activity calls take non-null params.
     */
    suspend fun sendStickerBuyOtp(params: PaymentCreateOtp): ApiResult2<PaymentOtpVerification> =
        safeApiCall { api.sendStickerBuyOtp(params) }

    /**
     * Second step of a sticker purchase, after sendStickerBuyOtp.
     */
    suspend fun confirmStickerBuy(params: PaymentOtpVerification): ApiResult2<SuccessResponse> =
        safeApiCall { api.confirmStickerBuy(params) }
    // endregion

    // region Guest unlock
    suspend fun guestUnlockCreate(params: PaymentCreateOtp): ApiResult2<PaymentOtpVerification> =
        safeApiCall { api.guestUnlockCreate(params) }

    /**
     * Second step of a guest unlock, after guestUnlockCreate.
     */
    suspend fun guestUnlockConfirm(params: PaymentOtpVerification): ApiResult2<SuccessResponse> =
        safeApiCall { api.guestUnlockConfirm(params) }
    // endregion

    // region unlock_activity
    suspend fun unlockActivityCreate(params: PaymentCreateOtp): ApiResult2<PaymentOtpVerification> =
        safeApiCall { api.unlockActivityCreate(params) }

    /**
     * Second step of an activity unlock, after unlockActivityCreate.
     */
    suspend fun unlockActivityConfirm(params: PaymentOtpVerification): ApiResult2<SuccessResponse> =
        safeApiCall { api.unlockActivityConfirm(params) }
    // endregion
}
