/*
 * Calls the client API for gift purchase intents: creating one, confirming it with a Google Play
 * token or a TMCELL OTP code, reading its status, and resending a TMCELL OTP. Each call encodes a
 * proto request, decodes the reply, and maps a server error to a Failure through toFailure, or a
 * decoded body to a result via a mapper, checked against the caller's draft. Thrown exceptions
 * become failures: cancellation is rethrown, IOException becomes a retryable unavailable failure,
 * and any other exception a non-retryable internal failure. The language tag and clock are
 * functions read afresh on every call, so they can be replaced.
 */
package org.elvefen.payment.v2.gift

import clientapi.common.v1.ErrorCode
import clientapi.gifts.v1.ConfirmPurchaseIntentRequest
import clientapi.gifts.v1.ConfirmPurchaseIntentResponse
import clientapi.gifts.v1.CreatePurchaseIntentRequest
import clientapi.gifts.v1.CreatePurchaseIntentResponse
import clientapi.gifts.v1.GetPurchaseIntentResponse
import clientapi.gifts.v1.GiftProductType
import clientapi.gifts.v1.GooglePlayPayment
import clientapi.gifts.v1.GooglePurchaseProof
import clientapi.gifts.v1.SenderVisibility
import clientapi.gifts.v1.TmcellPayment
import clientapi.gifts.v1.TmcellPurchaseProof
import clientapi.payments.v1.PaymentResult
import clientapi.payments.v1.ResendPaymentOtpRequest

import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

import org.elvefen.payment.v2.data.PaymentGatewayResult
import org.elvefen.payment.v2.data.PaymentV2ProtoMapper
import org.elvefen.payment.v2.domain.BackendPaymentResult
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.StoreProductType
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.ProtoLogPolicy
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.encodeProto

/** Gift purchase intent calls against the client API; failures map to retryable or internal results. */
internal class HttpGiftPaymentGateway(
    private val api: SocialV2Api,
    private val languageTag: () -> String = { Locale.getDefault().toLanguageTag() },
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1_000L },
) : GiftPaymentGateway {
    // Opens a new intent for the draft; the idempotency key is passed through unchanged in the
    // request.
    override suspend fun create(
        draft: GiftPaymentDraft,
        idempotencyKey: String,
    ): PaymentGatewayResult<GiftBackendResult> = giftCall {
        // At most one payment block is sent, since tmcell and google_play are each built only when
        // draft.provider matches; any other provider sends neither.
        val result = api.createPurchaseIntent(
            language = languageTag(),
            request = encodeProto(
                CreatePurchaseIntentRequest(
                    receiver_user_id = draft.receiverUserId,
                    congratulation_message = draft.congratulationMessage,
                    sender_visibility = draft.senderVisibility.toProto(),
                    gift_style_id = draft.giftStyleId.orEmpty(),
                    tmcell = TmcellPayment().takeIf { draft.provider == PaymentProvider.TMCELL },
                    google_play = GooglePlayPayment()
                        .takeIf { draft.provider == PaymentProvider.GOOGLE_PLAY },
                    source = draft.source.wireValue,
                    idempotency_key = idempotencyKey,
                    product_type = draft.product.kind.toProto(),
                    product_id = draft.product.ownerProductId,
                ),
                ProtoLogPolicy.PAYMENT_DEBUG,
            ),
        ).decodeProto(ProtoLogPolicy.PAYMENT_DEBUG, CreatePurchaseIntentResponse.ADAPTER::decode)
        // The mapper gets no expectedIntentId, because create has no intent id to compare against,
        // but it does require a purchase context; attemptsLeft is null because this response
        // carries no OTP count.
        when (result) {
            is ClientApiResult.Error -> result.toFailure()
            is ClientApiResult.Success -> PaymentGatewayResult.Success(
                GiftProtoMapper.map(
                    intent = result.data.intent,
                    context = result.data.purchase_context,
                    error = result.data.error?.code,
                    attemptsLeft = null,
                    expected = draft,
                    requirePurchaseContext = true,
                ),
            )
        }
    }

    // Sends only the google_play proof, leaving tmcell unset, and shares the confirm path below.
    override suspend fun confirmGooglePlay(
        intentId: String,
        purchaseToken: String,
        draft: GiftPaymentDraft,
    ): PaymentGatewayResult<GiftBackendResult> = confirm(
        intentId = intentId,
        draft = draft,
        request = ConfirmPurchaseIntentRequest(
            google_play = GooglePurchaseProof(purchaseToken),
        ),
    )

    // Sends only the tmcell proof with the user's OTP code, and shares the confirm path below.
    override suspend fun confirmTmcell(
        intentId: String,
        otpCode: String,
        draft: GiftPaymentDraft,
    ): PaymentGatewayResult<GiftBackendResult> = confirm(
        intentId = intentId,
        draft = draft,
        request = ConfirmPurchaseIntentRequest(
            tmcell = TmcellPurchaseProof(otpCode),
        ),
    )

    // Shared confirm step for both providers; the intent id goes into the API call and is also
    // given to the mapper as the expected id.
    private suspend fun confirm(
        intentId: String,
        draft: GiftPaymentDraft,
        request: ConfirmPurchaseIntentRequest,
    ): PaymentGatewayResult<GiftBackendResult> = giftCall {
        val result = api.confirmPurchaseIntent(
            language = languageTag(),
            intentId = intentId,
            request = encodeProto(request, ProtoLogPolicy.PAYMENT_DEBUG),
        ).decodeProto(ProtoLogPolicy.PAYMENT_DEBUG, ConfirmPurchaseIntentResponse.ADAPTER::decode)
        // Passes a null context and does not set requirePurchaseContext, so the mapper's default
        // applies; otp_attempts_left is forwarded so the caller can show remaining OTP tries.
        when (result) {
            is ClientApiResult.Error -> result.toFailure()
            is ClientApiResult.Success -> PaymentGatewayResult.Success(
                GiftProtoMapper.map(
                    intent = result.data.intent,
                    context = null,
                    error = result.data.error?.code,
                    attemptsLeft = result.data.otp_attempts_left,
                    expected = draft,
                    expectedIntentId = intentId,
                ),
            )
        }
    }

    // Polls an existing intent, checking both its id and its purchase context against what the
    // caller expects.
    override suspend fun status(
        intentId: String,
        draft: GiftPaymentDraft,
    ): PaymentGatewayResult<GiftBackendResult> = giftCall {
        val result = api.getPurchaseIntent(languageTag(), intentId)
            .decodeProto(ProtoLogPolicy.PAYMENT_DEBUG, GetPurchaseIntentResponse.ADAPTER::decode)
        when (result) {
            is ClientApiResult.Error -> result.toFailure()
            is ClientApiResult.Success -> PaymentGatewayResult.Success(
                GiftProtoMapper.map(
                    intent = result.data.intent,
                    context = result.data.purchase_context,
                    error = result.data.error?.code,
                    attemptsLeft = null,
                    expected = draft,
                    expectedIntentId = intentId,
                    requirePurchaseContext = true,
                ),
            )
        }
    }

    // Uses its own try chain instead of giftCall, because giftCall only returns a
    // GiftBackendResult while this call returns a BackendPaymentResult.
    override suspend fun resendTmcell(
        transactionId: String,
        idempotencyKey: String,
    ): PaymentGatewayResult<BackendPaymentResult> = try {
        val result = api.resendOtp(
            language = languageTag(),
            request = encodeProto(
                ResendPaymentOtpRequest(
                    transaction_id = transactionId,
                    idempotency_key = idempotencyKey,
                ),
                ProtoLogPolicy.PAYMENT_DEBUG,
            ),
        ).decodeProto(ProtoLogPolicy.PAYMENT_DEBUG, PaymentResult.ADAPTER::decode)
        when (result) {
            is ClientApiResult.Error -> result.toFailure()
            is ClientApiResult.Success -> PaymentGatewayResult.Success(
                PaymentV2ProtoMapper.map(
                    response = result.data,
                    expectedProvider = PaymentProvider.TMCELL,
                    storeProductType = StoreProductType.ONE_TIME,
                ),
            )
        }
    } catch (throwable: CancellationException) {
        // This catch must stay ahead of the generic Exception catch, or coroutine cancellation
        // would be swallowed and reported as an internal failure.
        throw throwable
    } catch (_: IOException) {
        // A network or IO failure is reported as retryable, with no retry delay.
        unavailable()
    } catch (_: Exception) {
        // Any other thrown exception, such as a decode failure, becomes a non-retryable internal
        // failure.
        internal()
    }

    // Wraps the gift calls with the same exception mapping that resendTmcell uses. Because it is
    // inline, the block's body runs in the calling suspend function.
    private suspend inline fun giftCall(
        block: suspend () -> PaymentGatewayResult<GiftBackendResult>,
    ): PaymentGatewayResult<GiftBackendResult> = try {
        block()
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (_: IOException) {
        unavailable()
    } catch (_: Exception) {
        internal()
    }

    // Retry delay is the larger of the server's retry-after and the time left until the rate limit resets.
    private fun ClientApiResult.Error.toFailure(): PaymentGatewayResult.Failure = PaymentGatewayResult.Failure(
        code,
        code in RETRYABLE_CODES,
        listOfNotNull(
            rateLimit?.retryAfterSeconds,
            rateLimit?.resetAtEpochSeconds?.minus(nowEpochSeconds())?.coerceAtLeast(0L),
        ).maxOrNull(),
    )

    // A locally caught IOException is reported with the same code the server uses for unavailable,
    // and is retryable, but has no retry delay.
    private fun unavailable() = PaymentGatewayResult.Failure(ErrorCode.ERROR_CODE_UNAVAILABLE, true, null)
    // Unlike a server-sent internal error, which RETRYABLE_CODES marks retryable, an exception
    // thrown inside this client is never retried.
    private fun internal() = PaymentGatewayResult.Failure(ErrorCode.ERROR_CODE_INTERNAL, false, null)

    // The when has no else branch, so any new GiftSenderVisibility value must be mapped here
    // before the code compiles.
    private fun GiftSenderVisibility.toProto(): SenderVisibility = when (this) {
        GiftSenderVisibility.VISIBLE -> SenderVisibility.SENDER_VISIBILITY_VISIBLE
        GiftSenderVisibility.ANONYMOUS -> SenderVisibility.SENDER_VISIBILITY_ANONYMOUS
    }

    // The when has no else branch, so any new GiftProductKind value must be mapped here before the
    // code compiles.
    private fun GiftProductKind.toProto(): GiftProductType = when (this) {
        GiftProductKind.PREMIUM -> GiftProductType.GIFT_PRODUCT_TYPE_PREMIUM
        GiftProductKind.STICKER -> GiftProductType.GIFT_PRODUCT_TYPE_STICKER
    }

    private companion object {
        /**
         * Only server errors with these codes get retryable set to true in toFailure. For example,
         * a rate-limited error with retryAfterSeconds 5 and a reset 12 seconds from now gets a
         * 12-second delay.
         */
        val RETRYABLE_CODES = setOf(ErrorCode.ERROR_CODE_RATE_LIMITED, ErrorCode.ERROR_CODE_UNAVAILABLE, ErrorCode.ERROR_CODE_TIMEOUT, ErrorCode.ERROR_CODE_INTERNAL)
    }
}
