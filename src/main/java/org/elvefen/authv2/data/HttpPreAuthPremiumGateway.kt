/*
 * Runs the three pre-auth premium purchase calls (begin, confirm, status) against the payments
 * API. Each public method builds a protobuf request, encodes it with the payment debug log policy
 * and sends it with the current language tag. All three then go through the shared call helper,
 * which turns exceptions, server errors and decoded bodies into one PremiumGatewayResult. Server
 * error codes are sorted into retryable or not, and any rate-limit hints become a retry delay.
 */
package org.elvefen.authv2.data

import clientapi.common.v1.ErrorCode
import clientapi.payments.v1.BeginPremiumPurchaseRequest
import clientapi.payments.v1.BeginPremiumPurchaseResponse
import clientapi.payments.v1.ConfirmPremiumPurchaseRequest
import clientapi.payments.v1.GetPremiumPurchaseStatusRequest
import clientapi.payments.v1.PremiumGooglePlayProof
import clientapi.payments.v1.PremiumPurchaseResult
import clientapi.payments.v1.Provider

import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

import okhttp3.ResponseBody

import org.elvefen.authv2.domain.PremiumBeginOutcome
import org.elvefen.authv2.domain.PremiumPurchaseOutcome
import org.elvefen.request.api.PreAuthPaymentsApi
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.encodeProto
import org.elvefen.request.clientapi.ProtoLogPolicy

import retrofit2.Response

/**
 * languageTag and nowEpochSeconds are functions that run on each request, so a locale change is
 * picked up without rebuilding the gateway. The default clock divides milliseconds by 1000, which
 * drops the fraction of a second.
 */
public class HttpPreAuthPremiumGateway(
    private val api: PreAuthPaymentsApi,
    private val languageTag: () -> String = { Locale.getDefault().toLanguageTag() },
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1_000L },
) : PreAuthPremiumGateway {
    // The provider is always set to Google Play, whatever the caller does.
    override suspend fun begin(
        phoneE164: String,
        idempotencyKey: String,
    ): PremiumGatewayResult<PremiumBeginOutcome> = call(
        request = {
            api.beginPremiumPurchase(
                languageTag = languageTag(),
                body = BeginPremiumPurchaseRequest(
                    phone_e164 = phoneE164,
                    provider = Provider.PROVIDER_GOOGLE_PLAY,
                    idempotency_key = idempotencyKey,
                ).encodeProto(ProtoLogPolicy.PAYMENT_DEBUG),
            )
        },
        decode = { BeginPremiumPurchaseResponse.ADAPTER.decode(it) },
        map = PreAuthPremiumProtoMapper::mapBegin,
    )

    // The purchase token goes inside the Google Play proof. The response decodes as
    // PremiumPurchaseResult and is mapped by mapResult, just as in status.
    override suspend fun confirm(
        purchaseId: String,
        purchaseToken: String,
        idempotencyKey: String,
    ): PremiumGatewayResult<PremiumPurchaseOutcome> = call(
        request = {
            api.confirmPremiumPurchase(
                languageTag = languageTag(),
                body = ConfirmPremiumPurchaseRequest(
                    purchase_id = purchaseId,
                    google_play = PremiumGooglePlayProof(purchase_token = purchaseToken),
                    idempotency_key = idempotencyKey,
                ).encodeProto(ProtoLogPolicy.PAYMENT_DEBUG),
            )
        },
        decode = { PremiumPurchaseResult.ADAPTER.decode(it) },
        map = PreAuthPremiumProtoMapper::mapResult,
    )

    // Only the purchase id is sent here; there is no idempotency key.
    override suspend fun status(purchaseId: String): PremiumGatewayResult<PremiumPurchaseOutcome> = call(
        request = {
            api.getPremiumPurchaseStatus(
                languageTag = languageTag(),
                body = GetPremiumPurchaseStatusRequest(
                    purchase_id = purchaseId,
                ).encodeProto(ProtoLogPolicy.PAYMENT_DEBUG),
            )
        },
        decode = { PremiumPurchaseResult.ADAPTER.decode(it) },
        map = PreAuthPremiumProtoMapper::mapResult,
    )

    // I/O failures are reported as retryable UNAVAILABLE, any other failure as non-retryable INTERNAL.
    private suspend fun <WireResponse, DomainResponse> call(
        request: suspend () -> Response<ResponseBody>,
        decode: (ByteArray) -> WireResponse,
        map: (WireResponse) -> DomainResponse,
    ): PremiumGatewayResult<DomainResponse> {
        // The first try covers only the network call and returns from the function on failure. The
        // second try covers decoding and mapping.
        val response = try {
            request()
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating. Without it, the Exception
            // branch below would swallow the cancellation and report INTERNAL.
            throw e
        } catch (e: IOException) {
            return PremiumGatewayResult.Failure(ErrorCode.ERROR_CODE_UNAVAILABLE, retryable = true, retryAfterSeconds = null)
        } catch (e: Exception) {
            return PremiumGatewayResult.Failure(ErrorCode.ERROR_CODE_INTERNAL, retryable = false, retryAfterSeconds = null)
        }

        return try {
            // map runs inside the try, so an exception thrown by the mapper also becomes a
            // non-retryable INTERNAL failure.
            when (val decoded = response.decodeProto(ProtoLogPolicy.PAYMENT_DEBUG, decode)) {
                is ClientApiResult.Success -> PremiumGatewayResult.Success(map(decoded.data))
                is ClientApiResult.Error -> decoded.toPremiumFailure()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            PremiumGatewayResult.Failure(ErrorCode.ERROR_CODE_UNAVAILABLE, retryable = true, retryAfterSeconds = null)
        } catch (e: Exception) {
            PremiumGatewayResult.Failure(ErrorCode.ERROR_CODE_INTERNAL, retryable = false, retryAfterSeconds = null)
        }
    }

    // retryAfterSeconds is the larger of the explicit retry-after and the seconds until reset. For
    // example, retry-after 5 with reset at now+12 gives 12, and a reset already in the past counts
    // as 0. With no rate-limit data it is null.
    private fun ClientApiResult.Error.toPremiumFailure(): PremiumGatewayResult.Failure =
        PremiumGatewayResult.Failure(
            code = code,
            retryable = code in RETRYABLE_CODES,
            retryAfterSeconds = listOfNotNull(
                rateLimit?.retryAfterSeconds,
                rateLimit?.resetAtEpochSeconds?.minus(nowEpochSeconds())?.coerceAtLeast(0L),
            ).maxOrNull(),
        )

    private companion object {
        // Only server-returned codes are checked against this set. So a server-sent INTERNAL is
        // retryable, while an INTERNAL produced by a local exception in call is not.
        val RETRYABLE_CODES = setOf(
            ErrorCode.ERROR_CODE_RATE_LIMITED,
            ErrorCode.ERROR_CODE_UNAVAILABLE,
            ErrorCode.ERROR_CODE_TIMEOUT,
            ErrorCode.ERROR_CODE_INTERNAL,
        )
    }
}
