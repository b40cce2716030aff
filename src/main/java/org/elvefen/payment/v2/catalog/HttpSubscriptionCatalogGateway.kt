package org.elvefen.payment.v2.catalog

import clientapi.common.v1.ErrorCode
import clientapi.subscriptions.v1.ListSubscriptionOffersResponse
import clientapi.subscriptions.v1.Money
import clientapi.subscriptions.v1.SubscriptionOffer
import clientapi.subscriptions.v1.SubscriptionType

import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.ProtoLogPolicy

/**
 * ClientApi v1 subscription catalog adapter. Malformed or mismatching offers are dropped.
 */
class HttpSubscriptionCatalogGateway(
    private val api: SocialV2Api,
    private val languageTag: () -> String = { Locale.getDefault().toLanguageTag() },
) : SubscriptionCatalogGateway {

    // Only CancellationException escapes this method; every other exception ends as a Failure.
    // languageTag is read again on each call, so a locale change shows up in the next request.
    override suspend fun getOffers(
        kind: SubscriptionKind,
        provider: PaymentProvider,
    ): SubscriptionCatalogResult {
        val envelope = try {
            api.getSubscriptionOffers(
                language = languageTag(),
                subscriptionType = kind.queryValue,
                provider = provider.queryValue(),
            )
        } catch (error: CancellationException) {
            // CancellationException must be caught before Exception, because it is an
            // IllegalStateException and the Exception branch would otherwise turn coroutine
            // cancellation into an INTERNAL failure.
            throw error
        } catch (error: IOException) {
            return SubscriptionCatalogResult.Failure(ErrorCode.ERROR_CODE_UNAVAILABLE, retryable = true, retryAfterSeconds = null)
        } catch (error: Exception) {
            return SubscriptionCatalogResult.Failure(ErrorCode.ERROR_CODE_INTERNAL, retryable = false, retryAfterSeconds = null)
        }
        return try {
            // Decoding and mapping have their own try, so parse errors are classified the same way
            // as request errors. A server Error is retryable only for codes in RETRYABLE_CODES,
            // and it passes on retryAfterSeconds from the rate-limit info when that info is
            // present.
            when (val result = envelope.decodeProto(ProtoLogPolicy.METADATA_ONLY, ListSubscriptionOffersResponse.ADAPTER::decode)) {
                is ClientApiResult.Success -> {
                    val offers = result.data.offers.mapNotNull { source ->
                        source.toDomain(kind, provider)
                    }
                    // For example, ids [a, b, a] give 2 distinct ids against 3 offers, so the
                    // whole catalog fails instead of just the repeated offer being dropped.
                    if (offers.map { it.ownerProductId }.distinct().size != offers.size) {
                        // A catalog is valid only with distinct owner product ids.
                        return SubscriptionCatalogResult.Failure(ErrorCode.ERROR_CODE_INTERNAL, retryable = false, retryAfterSeconds = null)
                    }
                    // If every offer was filtered out, the result is still a Success, with an
                    // empty list.
                    SubscriptionCatalogResult.Success(offers)
                }
                is ClientApiResult.Error -> SubscriptionCatalogResult.Failure(
                    code = result.code,
                    retryable = result.code in RETRYABLE_CODES,
                    retryAfterSeconds = result.rateLimit?.retryAfterSeconds,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            SubscriptionCatalogResult.Failure(ErrorCode.ERROR_CODE_UNAVAILABLE, retryable = true, retryAfterSeconds = null)
        } catch (error: Exception) {
            SubscriptionCatalogResult.Failure(ErrorCode.ERROR_CODE_INTERNAL, retryable = false, retryAfterSeconds = null)
        }
    }

    private fun SubscriptionOffer.toDomain(
        expectedKind: SubscriptionKind,
        expectedProvider: PaymentProvider,
    ): SubscriptionCatalogOffer? {
        // The product_type must equal "subscription" exactly, so case and surrounding spaces
        // matter here.
        if (!enabled || product_type != "subscription") return null
        // Offers of another kind or provider are dropped.
        if (subscription_type != expectedKind.toProto()) return null
        if (provider != expectedProvider.toCatalogProto()) return null
        // The trimmed id becomes ownerProductId, so an id of " p1 " is stored as "p1".
        val productId = product_id.validMachine(maxLength = MAX_PRODUCT_ID_LENGTH) ?: return null
        return when (expectedProvider) {
            PaymentProvider.GOOGLE_PLAY -> {
                // A Google Play offer is dropped without a valid provider product id. An invalid
                // base plan id only becomes null.
                val googleProductId = provider_product_id.validMachine(MAX_PRODUCT_ID_LENGTH)
                    ?: return null
                SubscriptionCatalogOffer(
                    ownerProductId = productId,
                    subscriptionKind = expectedKind,
                    provider = expectedProvider,
                    periodMonths = null,
                    price = null,
                    listPrice = null,
                    monthlyPrice = null,
                    discountPercent = null,
                    title = null,
                    description = null,
                    iconUrl = null,
                    providerProductId = googleProductId,
                    basePlanId = base_plan_id.validMachine(MAX_PRODUCT_ID_LENGTH),
                )
            }
            PaymentProvider.TMCELL -> {
                // A TMCELL offer needs a valid price and a positive period. The list price,
                // monthly price, discount and display fields are optional, and an invalid value
                // becomes null. For example, a discount of 0 or 150 becomes null.
                val grossPrice = price?.toDomain() ?: return null
                val validPeriod = period_months.takeIf { it > 0 } ?: return null
                SubscriptionCatalogOffer(
                    ownerProductId = productId,
                    subscriptionKind = expectedKind,
                    provider = expectedProvider,
                    periodMonths = validPeriod,
                    price = grossPrice,
                    listPrice = list_price?.toDomain(),
                    monthlyPrice = monthly_price?.toDomain(),
                    discountPercent = discount_percent.takeIf { it in 1..100 },
                    title = title.validDisplay(MAX_DISPLAY_LENGTH),
                    description = description.validDisplay(MAX_DESCRIPTION_LENGTH),
                    iconUrl = icon_url.validDisplay(MAX_URL_LENGTH),
                    providerProductId = null,
                    basePlanId = null,
                )
            }
        }
    }

    private fun Money.toDomain(): CatalogMoney? {
        // The currency is normalized before matching, so " usd " becomes "USD" and passes, while
        // "US" or "EURO" fails. A negative amount_minor also gives null.
        val currency = currency.trim().uppercase(Locale.ROOT).takeIf { it.matches(CURRENCY_PATTERN) } ?: return null
        val minor = amount_minor.takeIf { it >= 0L } ?: return null
        return CatalogMoney(minor, currency)
    }

    // These strings are the provider values sent in the request query.
    private fun PaymentProvider.queryValue(): String =
        when (this) {
            PaymentProvider.GOOGLE_PLAY -> "google_play"
            PaymentProvider.TMCELL -> "tmcell"
        }

    private fun PaymentProvider.toCatalogProto(): clientapi.subscriptions.v1.PaymentProvider =
        when (this) {
            PaymentProvider.GOOGLE_PLAY -> clientapi.subscriptions.v1.PaymentProvider.PAYMENT_PROVIDER_GOOGLE_PLAY
            PaymentProvider.TMCELL -> clientapi.subscriptions.v1.PaymentProvider.PAYMENT_PROVIDER_TMCELL
        }

    private fun SubscriptionKind.toProto(): SubscriptionType = when (this) {
        SubscriptionKind.PREMIUM -> SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM
        SubscriptionKind.BUSINESS -> SubscriptionType.SUBSCRIPTION_TYPE_BUSINESS
        SubscriptionKind.VERIFIED -> SubscriptionType.SUBSCRIPTION_TYPE_VERIFIED
    }

    // The length is checked after trimming. For example, " plan_1 " gives "plan_1", "plan 1" gives
    // null because of the space, and a 129-character id gives null.
    private fun String.validMachine(maxLength: Int): String? {
        val value = trim()
        if (value.isEmpty() || value.length > maxLength) return null
        return value.takeIf { text ->
            text.all { char -> char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' || char == '.' || char == '_' || char == '-' }
        }
    }

    private fun String.validDisplay(maxLength: Int): String? {
        val value = trim()
        // Spaces and any printable Unicode are kept, while tabs, newlines and other ISO control
        // characters reject the value.
        if (value.isEmpty() || value.length > maxLength || value.any(Char::isISOControl)) return null
        return value
    }

    private companion object {
        val CURRENCY_PATTERN = Regex("[A-Z]{3}")
        /**
         * These limits are compared against String.length, which counts UTF-16 chars.
         */
        const val MAX_PRODUCT_ID_LENGTH = 128
        const val MAX_DISPLAY_LENGTH = 256
        const val MAX_DESCRIPTION_LENGTH = 2_048
        const val MAX_URL_LENGTH = 2_048
        /**
         * INTERNAL counts as retryable only when the server reports it; exceptions caught locally
         * also map to INTERNAL, but with retryable false.
         */
        val RETRYABLE_CODES = setOf(
            ErrorCode.ERROR_CODE_RATE_LIMITED,
            ErrorCode.ERROR_CODE_UNAVAILABLE,
            ErrorCode.ERROR_CODE_TIMEOUT,
            ErrorCode.ERROR_CODE_INTERNAL,
        )
    }
}
