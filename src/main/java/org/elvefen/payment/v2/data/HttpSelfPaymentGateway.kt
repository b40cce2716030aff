/*
 * Sends payment create, confirm, OTP resend and status requests to the backend through SocialV2Api
 * and turns each outcome into a PaymentGatewayResult. Each public method wraps its API call in a
 * lambda and passes it to call. That helper first checks that the product accepts the provider,
 * then runs the request, decodes a protobuf PaymentResult and maps it with PaymentV2ProtoMapper.
 * Exceptions from the request or decoding become Failure values, and coroutine cancellation is
 * rethrown. Backend errors go through toGatewayFailure, which uses the injected clock to turn a
 * rate-limit reset time into a retry delay.
 */
package org.elvefen.payment.v2.data

import clientapi.common.v1.ErrorCode
import clientapi.payments.v1.ConfirmPaymentRequest
import clientapi.payments.v1.CreatePaymentRequest
import clientapi.payments.v1.GooglePlayConfirm
import clientapi.payments.v1.PaymentResult
import clientapi.payments.v1.Provider
import clientapi.payments.v1.ResendPaymentOtpRequest
import clientapi.payments.v1.TmcellConfirm

import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

import okhttp3.ResponseBody

import org.elvefen.payment.v2.domain.BackendPaymentResult
import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.ProtoLogPolicy
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.encodeProto

import retrofit2.Response

/**
 * The language tag and the clock are functions, so they are evaluated on every request. The
 * default clock gives whole seconds by integer division, so for example 1999 ms becomes 1.
 */
internal class HttpSelfPaymentGateway(
    private val api: SocialV2Api,
    private val languageTag: () -> String = { Locale.getDefault().toLanguageTag() },
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000L },
) : SelfPaymentGateway {
    // The command's provider is used twice: call checks it against the product, and toProto
    // encodes it into the request body.
    override suspend fun create(
        command: CreateSelfPaymentCommand,
    ): PaymentGatewayResult<BackendPaymentResult> = call(command.provider, command.product) {
        api.createPayment(
            languageTag(),
            encodeProto(
                CreatePaymentRequest(
                    product_type = command.product.type,
                    product_id = command.product.ownerProductId,
                    provider = command.provider.toProto(),
                    source = command.source.wireValue,
                    idempotency_key = command.idempotencyKey,
                ),
                ProtoLogPolicy.PAYMENT_DEBUG,
            ),
        )
    }

    // The provider is fixed to GOOGLE_PLAY. The product is not sent; it is only used for the
    // support check and for mapping the result.
    override suspend fun confirmGooglePlay(
        orderId: String,
        purchaseToken: String,
        product: PaymentProduct,
    ): PaymentGatewayResult<BackendPaymentResult> = call(PaymentProvider.GOOGLE_PLAY, product) {
        api.confirmPayment(
            languageTag(),
            encodeProto(
                ConfirmPaymentRequest(
                    google_play = GooglePlayConfirm(
                        purchase_token = purchaseToken,
                        order_id = orderId,
                    ),
                ),
                ProtoLogPolicy.PAYMENT_DEBUG,
            ),
        )
    }

    // Only the tmcell branch of ConfirmPaymentRequest is filled, while confirmGooglePlay fills
    // only google_play.
    override suspend fun confirmTmcell(
        transactionId: String,
        otpCode: String,
        product: PaymentProduct,
    ): PaymentGatewayResult<BackendPaymentResult> = call(PaymentProvider.TMCELL, product) {
        api.confirmPayment(
            languageTag(),
            encodeProto(
                ConfirmPaymentRequest(
                    tmcell = TmcellConfirm(
                        transaction_id = transactionId,
                        otp_code = otpCode,
                    ),
                ),
                ProtoLogPolicy.PAYMENT_DEBUG,
            ),
        )
    }

    // The caller supplies the idempotency key. The check and mapping use TMCELL, as confirmTmcell
    // does.
    override suspend fun resendTmcell(
        transactionId: String,
        idempotencyKey: String,
        product: PaymentProduct,
    ): PaymentGatewayResult<BackendPaymentResult> = call(PaymentProvider.TMCELL, product) {
        api.resendOtp(
            languageTag(),
            encodeProto(
                ResendPaymentOtpRequest(
                    transaction_id = transactionId,
                    idempotency_key = idempotencyKey,
                ),
                ProtoLogPolicy.PAYMENT_DEBUG,
            ),
        )
    }

    // The order id and transaction id lookups differ only in which named argument of
    // getPaymentStatus is set.
    override suspend fun statusByOrder(
        orderId: String,
        provider: PaymentProvider,
        product: PaymentProduct,
    ): PaymentGatewayResult<BackendPaymentResult> = call(provider, product) {
        api.getPaymentStatus(languageTag(), orderId = orderId)
    }

    override suspend fun statusByTransaction(
        transactionId: String,
        provider: PaymentProvider,
        product: PaymentProduct,
    ): PaymentGatewayResult<BackendPaymentResult> = call(provider, product) {
        api.getPaymentStatus(languageTag(), transactionId = transactionId)
    }

    private suspend fun call(
        provider: PaymentProvider,
        product: PaymentProduct,
        request: suspend () -> Response<ResponseBody>,
    ): PaymentGatewayResult<BackendPaymentResult> {
        // An unsupported product and provider pair fails before any network call, with a
        // non-retryable INVALID_ARGUMENT.
        if (!product.supportsProvider(provider)) {
            return PaymentGatewayResult.Failure(
                code = ErrorCode.ERROR_CODE_INVALID_ARGUMENT,
                retryable = false,
                retryAfterSeconds = null,
            )
        }

        val response = try {
            request()
        } catch (error: CancellationException) {
            throw error
        } catch (_: IOException) {
            return PaymentGatewayResult.Failure(
                code = ErrorCode.ERROR_CODE_UNAVAILABLE,
                retryable = true,
                retryAfterSeconds = null,
            )
        } catch (_: Exception) {
            // A local exception gives a non-retryable INTERNAL, even though an INTERNAL code sent
            // by the backend counts as retryable in RETRYABLE_CODES.
            return PaymentGatewayResult.Failure(
                code = ErrorCode.ERROR_CODE_INTERNAL,
                retryable = false,
                retryAfterSeconds = null,
            )
        }

        return try {
            // Decoding reads the response body, so it can throw too. This second try uses the same
            // exception mapping as the request. A successful result is mapped with the product's
            // storeProductType.
            when (val result = decodeProto(response, ProtoLogPolicy.PAYMENT_DEBUG, PaymentResult.ADAPTER::decode)) {
                is ClientApiResult.Success -> PaymentGatewayResult.Success(
                    PaymentV2ProtoMapper.map(result.data, provider, product.storeProductType),
                )
                is ClientApiResult.Error -> result.toGatewayFailure()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: IOException) {
            PaymentGatewayResult.Failure(
                code = ErrorCode.ERROR_CODE_UNAVAILABLE,
                retryable = true,
                retryAfterSeconds = null,
            )
        } catch (_: Exception) {
            PaymentGatewayResult.Failure(
                code = ErrorCode.ERROR_CODE_INTERNAL,
                retryable = false,
                retryAfterSeconds = null,
            )
        }
    }

    // retryAfterSeconds is the larger of the two rate-limit hints. For example, a reset at 1000
    // with the clock at 970 gives 30; with retryAfterSeconds 10 the result is 30. A reset in the
    // past gives 0, and with no hints the result is null.
    private fun ClientApiResult.Error.toGatewayFailure(): PaymentGatewayResult.Failure {
        // Seconds left until the rate-limit window resets, never negative
        val headerRetryAfter = rateLimit?.resetAtEpochSeconds?.let { resetAt ->
            (resetAt - nowEpochSeconds()).coerceAtLeast(0L)
        }
        return PaymentGatewayResult.Failure(
            code = code,
            retryable = code in RETRYABLE_CODES,
            retryAfterSeconds = listOfNotNull(
                rateLimit?.retryAfterSeconds,
                headerRetryAfter,
            ).maxOrNull(),
        )
    }

    // The when is exhaustive, so adding a PaymentProvider value requires a new branch here.
    private fun PaymentProvider.toProto(): Provider = when (this) {
        PaymentProvider.GOOGLE_PLAY -> Provider.PROVIDER_GOOGLE_PLAY
        PaymentProvider.TMCELL -> Provider.PROVIDER_TMCELL
    }

    private companion object {
        /**
         * Only backend error codes in this set mark a Failure as retryable; every other code is
         * returned with retryable set to false.
         */
        val RETRYABLE_CODES = setOf(
            ErrorCode.ERROR_CODE_RATE_LIMITED,
            ErrorCode.ERROR_CODE_UNAVAILABLE,
            ErrorCode.ERROR_CODE_TIMEOUT,
            ErrorCode.ERROR_CODE_INTERNAL,
        )
    }
}
