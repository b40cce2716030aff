package org.elvefen.authv2.data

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
