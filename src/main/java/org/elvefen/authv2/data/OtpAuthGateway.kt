package org.elvefen.authv2.data

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import org.elvefen.authv2.domain.OtpProviderKind

/** Requests an OTP for a phone number through the chosen provider. */
interface OtpAuthGateway {
    /**
     * e164 is expected in E.164 format: a leading plus, then digits.
     */
    suspend fun requestOtp(
        e164: String,
        provider: OtpProviderKind,
    ): OtpRequestResult
}

/**
 * At most 8 throwables, the original included, are examined, so a cyclic cause chain cannot loop
 * forever.
 */
private const val MAX_CAUSE_CHAIN_DEPTH = 8

/**
 * Maps an [IOException] raised while requesting an OTP.
 * A connection-level failure anywhere in the cause chain reports
 * [OtpRequestResult.NetworkUnavailable]; any other failure reports
 * [OtpRequestResult.DeliveryUnknown].
 */
fun classifyOtpRequestNetworkFailure(error: IOException): OtpRequestResult {
    // The relevant cause may be wrapped, so the whole cause chain is checked.
    return if (causeChain(error).any { cause ->
            cause is UnknownHostException ||
                cause is ConnectException ||
                cause is NoRouteToHostException ||
                cause is SSLHandshakeException ||
                cause is SSLPeerUnverifiedException
        }
    ) {
        OtpRequestResult.NetworkUnavailable
    } else {
        OtpRequestResult.DeliveryUnknown
    }
}

/**
 * Stops at a null cause or a throwable that is its own cause; longer cycles like A to B to A are
 * cut by the depth cap.
 */
private fun causeChain(throwable: Throwable): Sequence<Throwable> =
    generateSequence(throwable) { current -> current.cause.takeIf { cause -> cause != null && cause !== current } }
        .take(MAX_CAUSE_CHAIN_DEPTH)

/**
 * Class-only name of the deepest [Throwable] in [throwable]'s (depth-limited) cause chain.
 * No message text is included.
 */
internal fun rootCauseName(throwable: Throwable): String {
    // The sequence always starts with throwable itself, so last() cannot throw; beyond 8 levels
    // the eighth entry is named.
    return causeChain(throwable).last().javaClass.simpleName
}
