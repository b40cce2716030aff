/*
 * Turns a stored bootstrap record into a verified session and checks that a record's saved payload
 * fits its phase. verifiedSessionOrNull picks one of three parsers by authentication method. Each
 * parser decodes the stored request and response protobufs and checks fields specific to its
 * method. Shared checks on identity, password, number and attributes follow, then ACI, PNI and
 * profile key are parsed. Any failed step yields null instead of throwing.
 */
package org.elvefen.authv2.data

import java.net.URI
import org.signal.libsignal.protocol.util.Medium
import org.signal.libsignal.zkgroup.profiles.ProfileKey
import org.whispersystems.signalservice.api.push.ACI
import org.whispersystems.signalservice.api.push.PNI
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

/**
 * Finalizes a verified account once the backup decision has been made.
 */
internal interface AuthV2AccountFinalizer {
  /** Finalizes the account after the backup decision. */
  suspend fun finalizeAfterBackupDecision(): AuthV2AccountFinalizationResult

  /** Returns the state used to resume the account flow. */
  suspend fun getResumeState(): AuthV2AccountResumeState
}

private const val AUTH_V2_PROFILE_NAME_MAX_LENGTH = 64
private const val AUTH_V2_ONE_TIME_PREKEY_COUNT = 100
private const val UNIDENTIFIED_ACCESS_KEY_LENGTH = 16
private const val MAX_REMOTE_PROFILE_URL_LENGTH = 2048
private const val MAX_CHAT_PASSWORD_LENGTH = 256

/**
 * A plus sign, a first digit 1–9, then 6 to 31 more digits, so "+1234567" passes and "+0123456"
 * fails.
 */
private val AUTH_V2_E164 = Regex("^\\+[1-9][0-9]{6,31}$")
/**
 * Exactly six digits; "12345" and "1234567" both fail.
 */
private val AUTH_V2_OTP = Regex("^[0-9]{6}$")

internal fun AuthV2BootstrapRecord.hasValidPhasePayload(): Boolean {
    // Each listed phase needs valid ACI and PNI prekey batches; the other phases may lack them.
    val requiresPreKeys = phase in setOf(
        AuthV2BootstrapPhase.KEY_MATERIAL_PREPARED,
        AuthV2BootstrapPhase.ACI_PREKEYS_REGISTERED,
        AuthV2BootstrapPhase.PNI_PREKEYS_REGISTERED,
        AuthV2BootstrapPhase.FCM_REGISTERED,
        AuthV2BootstrapPhase.LOCAL_ACCOUNT_COMMITTED,
        AuthV2BootstrapPhase.POST_REGISTRATION_SCHEDULED,
        AuthV2BootstrapPhase.PROFILE_PREPARED,
        AuthV2BootstrapPhase.PROFILE_COMMITTED,
        AuthV2BootstrapPhase.COMPLETE
    )
    val requiresStagedProfile = phase in setOf(
        AuthV2BootstrapPhase.PROFILE_PREPARED,
        AuthV2BootstrapPhase.PROFILE_COMMITTED
    )
    // Each half is an implication, so COMPLETE needs valid prekeys but no staged profile, while
    // PROFILE_PREPARED needs both.
    return (!requiresPreKeys || (aciPreKeys.isValid() && pniPreKeys.isValid())) &&
        (!requiresStagedProfile || stagedProfile.isValid())
}

fun AuthV2BootstrapRecord.verifiedSessionOrNull(): AuthV2VerifiedBootstrapSession? {
    val responseBytes = responseBody ?: return null
    // The OTP parser takes the number from the request, while the others copy it from the response
    // identity, so the number check below only constrains OTP records.
    val parsed = when (authenticationMethod) {
        AuthV2BootstrapAuthenticationMethod.OTP -> parseOtpBootstrap(requestBody, responseBytes)
        AuthV2BootstrapAuthenticationMethod.PASSKEY -> parsePasskeyBootstrap(requestBody, responseBytes)
        AuthV2BootstrapAuthenticationMethod.FEDERATED -> parseFederatedBootstrap(requestBody, responseBytes)
    } ?: return null

    val identity = parsed.identity
    val attributes = parsed.accountAttributes
    // The last check ties delivery mode to the stored token: fetchesMessages must be true exactly
    // when fcmToken is null.
    if (
        identity.uuid.isBlank() ||
        identity.pni.isBlank() ||
        identity.number != parsed.e164 ||
        identity.username.isBlank() ||
        identity.token.isBlank() ||
        parsed.chatPassword.isBlank() ||
        parsed.chatPassword.length > MAX_CHAT_PASSWORD_LENGTH ||
        !AUTH_V2_E164.matches(parsed.e164) ||
        attributes.registrationId < 0 ||
        !attributes.hasPniRegistrationId() ||
        attributes.pniRegistrationId < 0 ||
        attributes.unidentifiedAccessKey.size() !in setOf(0, UNIDENTIFIED_ACCESS_KEY_LENGTH) ||
        !attributes.hasCapabilities() ||
        !attributes.hasUserDeviceInfo() ||
        !attributes.userDeviceInfo.hasDeviceInfo() ||
        !attributes.userDeviceInfo.deviceInfo.hasMobile() ||
        attributes.fetchesMessages != (fcmToken == null)
    ) {
        return null
    }

    // A parsing exception rejects the whole record, just like a failed check above.
    val uuid = runCatching { ACI.parseOrThrow(identity.uuid) }.getOrElse { return null }
    val pni = runCatching { PNI.parseOrThrow(identity.pni) }.getOrElse { return null }
    val key = runCatching { ProfileKey(this@verifiedSessionOrNull.profileKey) }.getOrElse { return null }
    // The name is kept only if present and non-blank, and the avatar only if it also passes the
    // URL check. wasPresentAtAuthentication follows the name alone, so an avatar without a name
    // gives false.
    return AuthV2VerifiedBootstrapSession(
        aci = uuid,
        pni = pni,
        e164 = identity.number,
        chatPassword = parsed.chatPassword,
        registrationId = attributes.registrationId,
        pniRegistrationId = attributes.pniRegistrationId,
        profileKey = key,
        fcmToken = fcmToken,
        username = identity.username,
        socialToken = identity.token,
        hasStorageServiceRestoredData = identity.storageCapable,
        pendingProfile = AuthV2PendingProfile(
            name = identity.profileName.takeIf { identity.hasProfileName() && it.isNotBlank() },
            avatarUrl = identity.avatar
                .takeIf { identity.hasAvatar() && it.isNotBlank() }
                ?.toSafeRemoteProfileUrlOrNull(),
            wasPresentAtAuthentication = identity.hasProfileName() && identity.profileName.isNotBlank()
        )
    )
}

/**
 * Undecodable bytes give null; the request must not be a transfer, must ask for no recent-auth
 * purpose and must carry a six-digit code.
 */
private fun parseOtpBootstrap(requestBytes: ByteArray, responseBytes: ByteArray): ParsedAuthV2Bootstrap? {
    val request = runCatching { AuthV2Protos.VerifyOtpRequest.parseFrom(requestBytes) }.getOrNull() ?: return null
    val response = runCatching { AuthV2Protos.VerifyOtpResponse.parseFrom(responseBytes) }.getOrNull() ?: return null
    if (
        !response.hasIdentity() ||
        !request.hasAccountAttributes() ||
        request.transfer ||
        request.requestedRecentAuthPurpose != AuthV2Protos.RecentAuthPurpose.RECENT_AUTH_PURPOSE_UNSPECIFIED ||
        !AUTH_V2_OTP.matches(request.otp)
    ) {
        return null
    }
    return ParsedAuthV2Bootstrap(response.identity, request.phoneE164, request.newChatPassword, request.accountAttributes)
}

/**
 * Bounds the passkey assertion by byte length: 16-byte request ID and user handle, 16–1024
 * credential ID, 2–8192 client data, 37–4096 authenticator data, 1–1024 signature.
 */
private fun parsePasskeyBootstrap(requestBytes: ByteArray, responseBytes: ByteArray): ParsedAuthV2Bootstrap? {
    val request = runCatching { AuthV2Protos.CompletePasskeyAuthenticationRequest.parseFrom(requestBytes) }.getOrNull() ?: return null
    val response = runCatching { AuthV2Protos.CompletePasskeyAuthenticationResponse.parseFrom(responseBytes) }.getOrNull() ?: return null
    if (
        !response.hasIdentity() ||
        !request.hasAccountAttributes() ||
        request.requestId.size() != 16 ||
        request.credentialId.size() !in 16..1024 ||
        request.type != AuthV2Protos.PublicKeyCredentialType.PUBLIC_KEY_CREDENTIAL_TYPE_PUBLIC_KEY ||
        !request.hasResponse() ||
        request.response.clientDataJson.size() !in 2..8192 ||
        request.response.authenticatorData.size() !in 37..4096 ||
        request.response.signature.size() !in 1..1024 ||
        request.response.userHandle.size() != 16 ||
        request.transfer ||
        request.requestedRecentAuthPurpose != AuthV2Protos.RecentAuthPurpose.RECENT_AUTH_PURPOSE_UNSPECIFIED
    ) {
        return null
    }
    return ParsedAuthV2Bootstrap(response.identity, response.identity.number, request.newChatPassword, request.accountAttributes)
}

/**
 * Accepts only a Google-resolved response with a non-blank Firebase ID token; transfers are
 * rejected.
 */
private fun parseFederatedBootstrap(requestBytes: ByteArray, responseBytes: ByteArray): ParsedAuthV2Bootstrap? {
    val request = runCatching { AuthV2Protos.FederatedAuthenticateRequest.parseFrom(requestBytes) }.getOrNull() ?: return null
    val response = runCatching { AuthV2Protos.FederatedAuthenticateResponse.parseFrom(responseBytes) }.getOrNull() ?: return null
    if (
        !response.hasIdentity() ||
        response.resolvedProvider != AuthV2Protos.FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE ||
        request.firebaseIdToken.isBlank() ||
        !request.hasAccountAttributes() ||
        request.transfer
    ) {
        return null
    }
    return ParsedAuthV2Bootstrap(response.identity, response.identity.number, request.newChatPassword, request.accountAttributes)
}

/**
 * Null is invalid; REPLACE needs both avatar fields non-blank, while REMOVE and KEEP_EXISTING need
 * both null, so REMOVE with a leftover file name fails.
 */
private fun AuthV2StagedProfile?.isValid(): Boolean {
    val profile = this ?: return false
    if (profile.name.isBlank() || profile.name.length > AUTH_V2_PROFILE_NAME_MAX_LENGTH) return false
    return when (profile.avatarAction) {
        AuthV2ProfileAvatarAction.REPLACE ->
            !profile.avatarFileName.isNullOrBlank() && !profile.avatarContentType.isNullOrBlank()
        AuthV2ProfileAvatarAction.REMOVE,
        AuthV2ProfileAvatarAction.KEEP_EXISTING ->
            profile.avatarFileName == null && profile.avatarContentType == null
    }
}

/**
 * Null is invalid; the 100 one-time IDs must be distinct, so one repeat fails even with all IDs in
 * range.
 */
private fun AuthV2PreKeyBatch?.isValid(): Boolean {
    val preKeys = this ?: return false
    return preKeys.signedPreKeyId in 0 until Medium.MAX_VALUE &&
        preKeys.oneTimePreKeyIds.size == AUTH_V2_ONE_TIME_PREKEY_COUNT &&
        preKeys.oneTimePreKeyIds.distinct().size == preKeys.oneTimePreKeyIds.size &&
        preKeys.oneTimePreKeyIds.all { it in 0 until Medium.MAX_VALUE }
}

private fun String.toSafeRemoteProfileUrlOrNull(): String? {
    if (isBlank() || length > MAX_REMOTE_PROFILE_URL_LENGTH) return null
    return runCatching { URI(this) }
        .getOrNull()
        ?.takeIf { uri ->
            uri.scheme.equals("https", ignoreCase = true) &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null
        }
        ?.let { this }
}
