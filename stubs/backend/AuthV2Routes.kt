/*
 * Stand-in backend (see BackendStub): the chat server's auth v2 API (AuthV2Api) — sign-in by OTP, passkey
 * or federated identity, passkey and linked-identity management and recent authentication — with protobuf
 * bodies of AuthV2Protos and AuthError answers, all from the state in [AuthV2State]. The stand-in sends no
 * SMS or messenger message: the code of the last OTP request of a number is read with BackendStub.lastOtp.
 * Passkey assertions are checked for the ceremony, its challenge, the relying party and a registered
 * credential, and their signature with the public key that the credential's registration carried.
 */
package backend.stub

import clientapi.auth.v1.ListOtpProvidersByCountryRequest
import clientapi.auth.v1.ListOtpProvidersByCountryResponse
import clientapi.auth.v1.OtpAccessPolicy
import clientapi.auth.v1.OtpCountryProviderOption
import com.google.gson.JsonParser
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.protobuf.ByteString
import com.google.protobuf.MessageLite
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.AccountAttributes
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.AccountIdentityResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.AuthError
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.AuthErrorCode
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.AuthenticatorTransport
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.BlockReason
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.CompletePasskeyAuthenticationRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.CompletePasskeyAuthenticationResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.CompletePasskeyRegistrationRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.CompletePasskeyRegistrationResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.DeletePasskeyRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.DeletePasskeyResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.FederatedAuthenticateRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.FatalBlock
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.FederatedAuthenticateResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.FederatedIdentity
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.FederatedIdentityProvider
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.LinkFederatedIdentityRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.LinkFederatedIdentityResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.ListFederatedIdentitiesResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.ListPasskeysResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.OtpProvider
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.Passkey
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.PasskeyAuthenticationOptionsResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.PasskeyRegistrationOptionsResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.PasskeyUser
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.PublicKeyCredentialDescriptor
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.PublicKeyCredentialType
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.RecentAuthResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.RelyingParty
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.RenamePasskeyRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.RenamePasskeyResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.RequestOtpRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.RequestOtpResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.UnlinkFederatedIdentityRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.UnlinkFederatedIdentityResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.UserVerificationRequirement
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.VerifyOtpRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.VerifyOtpResponse
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** What the auth v2 API remembers: pending codes and ceremonies, passkeys, linked identities, replies. */
class AuthV2State {
  class Otp(val code: String, val sentAt: Long) { var failedAttempts = 0 }
  class Ceremony(val challenge: ByteArray, val userId: Int?, val createdAt: Long)
  class StoredPasskey(
    val userId: Int, val credentialId: ByteString, var displayName: String, val createdAt: Long, val publicKey: PublicKey? = null
  ) {
    var lastUsedAt = 0L
  }
  class LinkedIdentity(val userId: Int, val subject: String, val linkedAt: Long) { var lastUsedAt = 0L }

  /** The providers that can deliver a code now (the catalogue lists these); tests may change it. */
  val otpProviders: MutableSet<OtpProvider> = ConcurrentHashMap.newKeySet<OtpProvider>().apply {
    addAll(listOf(OtpProvider.OTP_PROVIDER_SMS, OtpProvider.OTP_PROVIDER_TELEGRAM, OtpProvider.OTP_PROVIDER_VIBER, OtpProvider.OTP_PROVIDER_WHATSAPP))
  }
  /** The providers that send a code only to numbers holding Premium (bought before sign-up, PreAuthPremiumRoutes). */
  val premiumProviders: MutableSet<OtpProvider> = ConcurrentHashMap.newKeySet<OtpProvider>().apply { add(OtpProvider.OTP_PROVIDER_WHATSAPP) }
  val otps = ConcurrentHashMap<String, Otp>()
  val verifyLockedUntil = ConcurrentHashMap<String, Long>()
  val ceremonies = ConcurrentHashMap<ByteString, Ceremony>()
  val passkeys = CopyOnWriteArrayList<StoredPasskey>()
  val identities = CopyOnWriteArrayList<LinkedIdentity>()
  /** Recent-auth tokens handed out, with their account and expiry. */
  val recentAuth = ConcurrentHashMap<ByteString, Pair<Int, Long>>()
  /** Successful replies by path and Idempotency-Key, answered again to an exact retry. */
  val replies = ConcurrentHashMap<String, BackendStub.Reply>()
  /** Numbers an operator blocked: no code is sent to them and their account signs in no way until the block ends. */
  val blocks = ConcurrentHashMap<String, FatalBlock>()

  /** Blocks [phone] for [reason] (its HTML [description]) until [untilMillis], as an operator does. */
  fun block(phone: String, reason: String, description: String, untilMillis: Long) {
    val now = System.currentTimeMillis()
    blocks[phone] = FatalBlock.newBuilder().setBlocked(true).setBlockedAt(now / 1000).setUnblockAt(untilMillis / 1000)
      .setBlockRevision((blocks[phone]?.blockRevision ?: 0) + 1)
      .setReason(BlockReason.newBuilder().setName(reason).setDescription(description)).build()
  }

  companion object {
    const val RESEND_WAIT_MS = 30_000L
    const val OTP_LIFETIME_MS = 10 * 60_000L
    const val MAX_FAILED_ATTEMPTS = 5
    const val VERIFY_LOCK_MS = 5 * 60_000L
    const val CEREMONY_LIFETIME_MS = 5 * 60_000L
    const val RECENT_AUTH_LIFETIME_MS = 5 * 60_000L
    const val MAX_PASSKEYS = 10
    const val MAX_DISPLAY_NAME = 64
  }
}

private class AuthFailure(val status: Int, val code: AuthErrorCode, val retryAfterMs: Long? = null, val block: FatalBlock? = null) :
  RuntimeException(code.name)

/** 423 with the block while [phone] is blocked. */
private fun BackendStub.checkNotBlocked(phone: String) {
  authV2.blocks[phone]?.takeIf { it.unblockAt * 1000 > System.currentTimeMillis() }
    ?.let { throw AuthFailure(423, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED, block = it) }
}

private const val PROTOBUF = "application/x-protobuf"
private val random = SecureRandom()
private val E164 = Regex("\\+[1-9][0-9]{6,30}")

private fun randomBytes(count: Int): ByteString = ByteString.copyFrom(ByteArray(count).also(random::nextBytes))

/** A POST under /v2/auth/ whose answer is [handler]'s message, or an AuthError for an [AuthFailure]. */
private fun BackendStub.authRoute(path: String, handler: (BackendStub.Call) -> MessageLite) {
  route("POST", "/v2/auth/$path") { call ->
    val key = call.exchange.requestHeaders.getFirst("Idempotency-Key")?.let { "$path $it" }
    key?.let { authV2.replies[it] }?.let { return@route it }
    val reply = try {
      BackendStub.Reply(200, PROTOBUF, handler(call).toByteArray())
    } catch (failure: AuthFailure) {
      val error = AuthError.newBuilder().setCode(failure.code)
      failure.retryAfterMs?.let { error.setRetryAfterMs(it) }
      failure.block?.let { error.setFatalBlock(it) }
      BackendStub.Reply(failure.status, PROTOBUF, error.build().toByteArray())
    } catch (_: com.google.protobuf.InvalidProtocolBufferException) {
      BackendStub.Reply(400, PROTOBUF, AuthError.newBuilder().setCode(AuthErrorCode.AUTH_ERROR_CODE_INVALID_REQUEST).build().toByteArray())
    }
    if (key != null && reply.status == 200) authV2.replies[key] = reply
    reply
  }
}

private fun invalid(): Nothing = throw AuthFailure(400, AuthErrorCode.AUTH_ERROR_CODE_INVALID_REQUEST)

/** The registered account that the call's basic authorization (`aci[.deviceId]:password`) names. */
private fun BackendStub.account(call: BackendStub.Call): BackendStub.User {
  val basic = call.exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Basic ") }
    ?: throw AuthFailure(401, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_REQUIRED)
  val login = runCatching { String(Base64.getDecoder().decode(basic.removePrefix("Basic "))) }.getOrNull()
    ?: throw AuthFailure(401, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED)
  val aci = login.substringBefore(':').substringBefore('.')
  val password = login.substringAfter(':', "")
  return users.values.firstOrNull { it.uuid == aci && it.password == password }
    ?: throw AuthFailure(401, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED)
}

/** Signs [user] in: the new chat password, a fresh social token, and the identity the app keeps. */
private fun BackendStub.signIn(user: BackendStub.User, newChatPassword: String, attributes: AccountAttributes?): AccountIdentityResponse {
  if (newChatPassword.isBlank()) throw AuthFailure(422, AuthErrorCode.AUTH_ERROR_CODE_INVALID_REQUEST)
  checkNotBlocked(user.phone)
  user.password = newChatPassword
  attributes?.takeIf { it.hasCapabilities() }?.let { user.storageCapable = it.capabilities.storage }
  val token = UUID.randomUUID().toString()
  tokens[token] = user.id
  return AccountIdentityResponse.newBuilder()
    .setUuid(user.uuid)
    .setPni(user.pni)
    .setNumber(user.phone)
    .setUsername(user.username)
    .setStorageCapable(user.storageCapable)
    .setToken(token)
    .also { if (user.name.isNotBlank()) it.setProfileName(user.name) }
    .also { response -> user.avatar?.let { response.setAvatar(it) } }
    .build()
}

private fun userHandle(user: BackendStub.User): ByteString = UUID.fromString(user.uuid).let {
  ByteString.copyFrom(ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array())
}

/** Opens a WebAuthn ceremony (for [userId], or for whoever answers it when null). */
private fun BackendStub.openCeremony(userId: Int?): Pair<ByteString, ByteArray> {
  val requestId = randomBytes(16)
  val challenge = randomBytes(32).toByteArray()
  authV2.ceremonies[requestId] = AuthV2State.Ceremony(challenge, userId, System.currentTimeMillis())
  return requestId to challenge
}

/** Takes the ceremony [requestId] once; it must be live and, when [userId] is given, belong to that account. */
private fun BackendStub.takeCeremony(requestId: ByteString, userId: Int?): AuthV2State.Ceremony {
  val ceremony = authV2.ceremonies.remove(requestId)
  if (ceremony == null || System.currentTimeMillis() - ceremony.createdAt > AuthV2State.CEREMONY_LIFETIME_MS ||
    (userId != null && ceremony.userId != userId)) {
    throw AuthFailure(400, AuthErrorCode.AUTH_ERROR_CODE_PASSKEY_INVALID_OR_EXPIRED)
  }
  return ceremony
}

/** The client data must be of [type] and carry the ceremony's challenge (base64url, no padding). */
private fun checkClientData(clientDataJson: ByteString, type: String, challenge: ByteArray) {
  val data = runCatching { JsonParser.parseString(clientDataJson.toStringUtf8()).asJsonObject }.getOrNull()
    ?: throw AuthFailure(403, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED)
  val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(challenge)
  // WebAuthn also has the relying party check the client data's origin, but this stub reads only
  // its type and challenge, so a response from any origin passes as long as those two match.
  if (data.get("type")?.asString != type || data.get("challenge")?.asString?.trimEnd('=') != expected) {
    throw AuthFailure(403, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED)
  }
}

private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/** One CBOR item (RFC 8949: ints, byte and text strings, arrays, maps), as attestation objects and COSE keys hold them. */
private class Cbor(val bytes: ByteArray, var pos: Int = 0) {
  fun read(): Any {
    val first = bytes[pos++].toInt() and 0xff
    val info = first and 31
    val n = if (info < 24) info.toLong() else (0 until (1 shl (info - 24))).fold(0L) { acc, _ -> (acc shl 8) or (bytes[pos++].toLong() and 0xff) }
    // RFC 8949 also defines major type 6 (tags) and major type 7 (floats and simple values such as
    // true, false and null), but this reader sends both to invalid(). Inside attestedPublicKey
    // that becomes a 400 invalid-request AuthError.
    return when (first shr 5) {
      0 -> n
      1 -> -1 - n
      2 -> bytes.copyOfRange(pos, pos + n.toInt()).also { pos += n.toInt() }
      3 -> String(bytes, pos, n.toInt()).also { pos += n.toInt() }
      4 -> List(n.toInt()) { read() }
      5 -> (0 until n).associate { read() to read() }
      else -> invalid()
    }
  }
}

/** Authenticator data for [rpId] with the user verified (and [attested] credential data). */
private fun checkAuthenticatorData(authData: ByteArray, rpId: String, attested: Boolean) {
  val flags = authData.getOrElse(32) { 0 }.toInt()
  // WebAuthn's verification steps also compare the signature counter in bytes 33 to 36 with the
  // one stored for the credential. This stub only requires the data to be at least 37 bytes long,
  // and it never reads or stores that counter, so a replayed counter value is not noticed.
  if (authData.size < 37 || !authData.copyOf(32).contentEquals(sha256(rpId.toByteArray())) || (flags and 0x05) != 0x05 ||
    (attested && (flags and 0x40) == 0)) {
    throw AuthFailure(403, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED)
  }
}

/** The P-256 (ES256) public key that a "none" attestation of [credentialId] carries in its authenticator data. */
private fun attestedPublicKey(attestationObject: ByteString, credentialId: ByteString, rpId: String): PublicKey = runCatching {
  // Only authData is read from the attestation object, and its fmt and attStmt entries are never
  // looked at. So any attestation format is accepted without its statement being verified, unlike
  // WebAuthn registration, which checks the statement by its format.
  val authData = (Cbor(attestationObject.toByteArray()).read() as Map<*, *>)["authData"] as ByteArray
  checkAuthenticatorData(authData, rpId, attested = true)
  val idLength = (authData[53].toInt() and 0xff shl 8) or (authData[54].toInt() and 0xff)
  require(ByteString.copyFrom(authData, 55, idLength) == credentialId)
  val key = Cbor(authData, 55 + idLength).read() as Map<*, *>
  require(key[1L] == 2L && key[3L] == -7L && key[-1L] == 1L)
  val p256 = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)
  val point = ECPoint(BigInteger(1, key[-2L] as ByteArray), BigInteger(1, key[-3L] as ByteArray))
  KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, p256))
}.getOrElse { if (it is AuthFailure) throw it else invalid() }

/** The account's passkey for the assertion's credential, whose signature its key verifies. */
private fun BackendStub.assertedPasskey(
  request: CompletePasskeyAuthenticationRequest, rpId: String, ceremony: AuthV2State.Ceremony
): Pair<AuthV2State.StoredPasskey, BackendStub.User> {
  val (clientDataJson, authData, handle) = request.response.let { Triple(it.clientDataJson, it.authenticatorData.toByteArray(), it.userHandle) }
  checkClientData(clientDataJson, "webauthn.get", ceremony.challenge)
  checkAuthenticatorData(authData, rpId, attested = false)
  val passkey = authV2.passkeys.firstOrNull { it.credentialId == request.credentialId }
    ?: throw AuthFailure(403, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED)
  val signed = passkey.publicKey?.let { key ->
    runCatching {
      Signature.getInstance("SHA256withECDSA").run {
        initVerify(key); update(authData); update(sha256(clientDataJson.toByteArray())); verify(request.response.signature.toByteArray())
      }
    }.getOrDefault(false)
  }
  if (signed != true) throw AuthFailure(403, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED)
  val user = users[passkey.userId] ?: throw AuthFailure(403, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED)
  if (!handle.isEmpty && handle != userHandle(user)) throw AuthFailure(403, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED)
  passkey.lastUsedAt = System.currentTimeMillis()
  return passkey to user
}

private fun AuthV2State.StoredPasskey.toProto(): Passkey = Passkey.newBuilder()
  .setCredentialId(credentialId).setDisplayName(displayName)
  .setCreatedAtEpochMs(createdAt).setLastUsedAtEpochMs(lastUsedAt)
  .build()

private fun checkDisplayName(name: String): String =
  name.trim().takeIf { it.isNotEmpty() && it.length <= AuthV2State.MAX_DISPLAY_NAME } ?: invalid()

/** The subject (`sub`) of a federated ID token (a JWT); its signature is not checked here. */
private fun federatedSubject(idToken: String): String {
  val parts = idToken.split('.')
  // Besides skipping the signature, this reads no claim but sub. A token that has expired, or that
  // names another issuer or audience, still yields its subject, unlike Firebase ID token
  // verification, which rejects such tokens.
  val payload = parts.takeIf { it.size == 3 }?.let { runCatching { String(Base64.getUrlDecoder().decode(it[1].trimEnd('='))) }.getOrNull() }
  return payload?.let { runCatching { JsonParser.parseString(it).asJsonObject.get("sub")?.asString }.getOrNull() }
    ?.takeIf { it.isNotBlank() }
    ?: throw AuthFailure(401, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED)
}

internal fun BackendStub.authV2Routes() {
  // The social API's catalogue of the providers that can send a code to numbers of a country.
  route("POST", "/api/v1/auth/otp-providers") { call ->
    val region = ListOtpProvidersByCountryRequest.ADAPTER.decode(call.body).country_iso2.uppercase()
    val callingCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region)
    if (callingCode == 0) throw BackendStub.Status(400, "unknown country $region")
    proto(ListOtpProvidersByCountryResponse(region, callingCode, authV2.otpProviders.sortedBy { it.number }.map {
      val provider = clientapi.auth.v1.OtpProvider.valueOf(it.name)
      val access = if (it in authV2.premiumProviders) OtpAccessPolicy.OTP_ACCESS_POLICY_PREMIUM else OtpAccessPolicy.OTP_ACCESS_POLICY_FREE
      OtpCountryProviderOption(provider, access, null, okio.ByteString.EMPTY)
    }))
  }
  // A code for the number by the chosen provider; a number asks again only after RESEND_WAIT_MS.
  authRoute("otp/request") { call ->
    val request = RequestOtpRequest.parseFrom(call.body)
    if (!E164.matches(request.phoneE164)) invalid()
    if (request.provider == OtpProvider.OTP_PROVIDER_UNSPECIFIED || request.provider == OtpProvider.UNRECOGNIZED) invalid()
    if (request.provider !in authV2.otpProviders) throw AuthFailure(503, AuthErrorCode.AUTH_ERROR_CODE_OTP_PROVIDER_UNAVAILABLE)
    checkNotBlocked(request.phoneE164)
    if (request.provider in authV2.premiumProviders && preAuthPremium.activeUntil(request.phoneE164) == null) {
      throw AuthFailure(403, AuthErrorCode.AUTH_ERROR_CODE_OTP_PREMIUM_REQUIRED)
    }
    val now = System.currentTimeMillis()
    authV2.verifyLockedUntil[request.phoneE164]?.takeIf { it > now }?.let {
      throw AuthFailure(429, AuthErrorCode.AUTH_ERROR_CODE_RATE_LIMITED, it - now)
    }
    authV2.otps[request.phoneE164]?.let { previous ->
      val wait = previous.sentAt + AuthV2State.RESEND_WAIT_MS - now
      if (wait > 0) throw AuthFailure(429, AuthErrorCode.AUTH_ERROR_CODE_RATE_LIMITED, wait)
    }
    authV2.otps[request.phoneE164] = AuthV2State.Otp("%06d".format(random.nextInt(1_000_000)), now)
    RequestOtpResponse.getDefaultInstance()
  }
  // The code signs the number in, making its account on first use; MAX_FAILED_ATTEMPTS wrong codes lock it.
  authRoute("otp/verify") { call ->
    val request = VerifyOtpRequest.parseFrom(call.body)
    if (!E164.matches(request.phoneE164) || request.otp.isBlank()) invalid()
    val now = System.currentTimeMillis()
    authV2.verifyLockedUntil[request.phoneE164]?.takeIf { it > now }?.let {
      throw AuthFailure(429, AuthErrorCode.AUTH_ERROR_CODE_RATE_LIMITED, it - now)
    }
    val pending = authV2.otps[request.phoneE164]?.takeIf { now - it.sentAt <= AuthV2State.OTP_LIFETIME_MS }
      ?: throw AuthFailure(403, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED)
    if (pending.code != request.otp) {
      if (++pending.failedAttempts >= AuthV2State.MAX_FAILED_ATTEMPTS) {
        authV2.otps.remove(request.phoneE164)
        authV2.verifyLockedUntil[request.phoneE164] = now + AuthV2State.VERIFY_LOCK_MS
        throw AuthFailure(429, AuthErrorCode.AUTH_ERROR_CODE_RATE_LIMITED, AuthV2State.VERIFY_LOCK_MS)
      }
      throw AuthFailure(403, AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED)
    }
    if (request.newChatPassword.isBlank()) throw AuthFailure(422, AuthErrorCode.AUTH_ERROR_CODE_INVALID_REQUEST)
    authV2.otps.remove(request.phoneE164)
    val (user, _) = createUser(request.phoneE164)
    preAuthPremium.activeUntil(request.phoneE164)?.let {
      payments.memberships.getOrPut(user.id) { ConcurrentHashMap() }[clientapi.subscriptions.v1.SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM] = it
    }
    VerifyOtpResponse.newBuilder().setIdentity(signIn(user, request.newChatPassword, request.accountAttributes)).build()
  }

  // Passkey sign-in: a ceremony anyone may answer with a registered credential.
  authRoute("passkey/authentication/options") { call ->
    val (requestId, challenge) = openCeremony(null)
    PasskeyAuthenticationOptionsResponse.newBuilder()
      .setRequestId(requestId).setChallenge(ByteString.copyFrom(challenge))
      .setRpId(relyingPartyId(call)).setTimeoutMs(AuthV2State.CEREMONY_LIFETIME_MS.toInt())
      .setUserVerification(UserVerificationRequirement.USER_VERIFICATION_REQUIREMENT_REQUIRED)
      .build()
  }
  authRoute("passkey/authentication/complete") { call ->
    val request = CompletePasskeyAuthenticationRequest.parseFrom(call.body)
    val ceremony = takeCeremony(request.requestId, null)
    val (_, user) = assertedPasskey(request, relyingPartyId(call), ceremony)
    CompletePasskeyAuthenticationResponse.newBuilder()
      .setIdentity(signIn(user, request.newChatPassword, request.accountAttributes))
      .build()
  }

  // Passkey registration, for the signed-in account.
  authRoute("passkey/registration/options") { call ->
    val user = account(call)
    val own = authV2.passkeys.filter { it.userId == user.id }
    if (own.size >= AuthV2State.MAX_PASSKEYS) throw AuthFailure(409, AuthErrorCode.AUTH_ERROR_CODE_PASSKEY_LIMIT_REACHED)
    val (requestId, challenge) = openCeremony(user.id)
    PasskeyRegistrationOptionsResponse.newBuilder()
      .setRequestId(requestId)
      .setRp(RelyingParty.newBuilder().setId(relyingPartyId(call)).setName(relyingPartyId(call)))
      .setUser(PasskeyUser.newBuilder().setId(userHandle(user)).setName(user.phone).setDisplayName(user.name.ifBlank { user.phone }))
      .setChallenge(ByteString.copyFrom(challenge))
      .addAllCoseAlgorithms(listOf(-7, -257))
      .setTimeoutMs(AuthV2State.CEREMONY_LIFETIME_MS.toInt())
      .setUserVerification(UserVerificationRequirement.USER_VERIFICATION_REQUIREMENT_REQUIRED)
      .setResidentKeyRequired(true)
      .addAllExcludeCredentials(own.map {
        PublicKeyCredentialDescriptor.newBuilder().setType(PublicKeyCredentialType.PUBLIC_KEY_CREDENTIAL_TYPE_PUBLIC_KEY)
          .setCredentialId(it.credentialId).addTransports(AuthenticatorTransport.AUTHENTICATOR_TRANSPORT_INTERNAL).build()
      })
      .build()
  }
  authRoute("passkey/registration/complete") { call ->
    val user = account(call)
    val request = CompletePasskeyRegistrationRequest.parseFrom(call.body)
    val ceremony = takeCeremony(request.requestId, user.id)
    checkClientData(request.response.clientDataJson, "webauthn.create", ceremony.challenge)
    if (request.credentialId.isEmpty || request.response.attestationObject.isEmpty) invalid()
    val publicKey = attestedPublicKey(request.response.attestationObject, request.credentialId, relyingPartyId(call))
    val name = checkDisplayName(request.displayName)
    if (authV2.passkeys.any { it.credentialId == request.credentialId }) throw AuthFailure(409, AuthErrorCode.AUTH_ERROR_CODE_CONFLICT)
    if (authV2.passkeys.count { it.userId == user.id } >= AuthV2State.MAX_PASSKEYS) {
      throw AuthFailure(409, AuthErrorCode.AUTH_ERROR_CODE_PASSKEY_LIMIT_REACHED)
    }
    val passkey = AuthV2State.StoredPasskey(user.id, request.credentialId, name, System.currentTimeMillis(), publicKey)
    authV2.passkeys += passkey
    CompletePasskeyRegistrationResponse.newBuilder().setPasskey(passkey.toProto()).build()
  }

  // The signed-in account's passkeys.
  authRoute("passkeys/list") { call ->
    val user = account(call)
    ListPasskeysResponse.newBuilder().addAllPasskeys(authV2.passkeys.filter { it.userId == user.id }.map { it.toProto() }).build()
  }
  authRoute("passkeys/rename") { call ->
    val user = account(call)
    val request = RenamePasskeyRequest.parseFrom(call.body)
    val passkey = authV2.passkeys.firstOrNull { it.userId == user.id && it.credentialId == request.credentialId }
      ?: throw AuthFailure(404, AuthErrorCode.AUTH_ERROR_CODE_NOT_FOUND)
    passkey.displayName = checkDisplayName(request.displayName)
    RenamePasskeyResponse.newBuilder().setPasskey(passkey.toProto()).build()
  }
  authRoute("passkeys/delete") { call ->
    val user = account(call)
    val request = DeletePasskeyRequest.parseFrom(call.body)
    val passkey = authV2.passkeys.firstOrNull { it.userId == user.id && it.credentialId == request.credentialId }
      ?: throw AuthFailure(404, AuthErrorCode.AUTH_ERROR_CODE_NOT_FOUND)
    authV2.passkeys.remove(passkey)
    DeletePasskeyResponse.getDefaultInstance()
  }

  // Federated (Google) identities: sign-in with a linked one, and linking for the signed-in account.
  authRoute("federated/authenticate") { call ->
    val request = FederatedAuthenticateRequest.parseFrom(call.body)
    val subject = federatedSubject(request.firebaseIdToken)
    val identity = authV2.identities.firstOrNull { it.subject == subject }
      ?: throw AuthFailure(404, AuthErrorCode.AUTH_ERROR_CODE_FEDERATED_IDENTITY_NOT_LINKED)
    val user = users[identity.userId] ?: throw AuthFailure(404, AuthErrorCode.AUTH_ERROR_CODE_FEDERATED_IDENTITY_NOT_LINKED)
    identity.lastUsedAt = System.currentTimeMillis()
    FederatedAuthenticateResponse.newBuilder()
      .setIdentity(signIn(user, request.newChatPassword, request.accountAttributes))
      .setResolvedProvider(FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE)
      .build()
  }
  authRoute("federated/list") { call ->
    val user = account(call)
    ListFederatedIdentitiesResponse.newBuilder().addAllIdentities(authV2.identities.filter { it.userId == user.id }.map {
      FederatedIdentity.newBuilder().setProvider(FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE)
        .setLinkedAtEpochMs(it.linkedAt).setLastUsedAtEpochMs(it.lastUsedAt).build()
    }).build()
  }
  authRoute("federated/link") { call ->
    val user = account(call)
    val subject = federatedSubject(LinkFederatedIdentityRequest.parseFrom(call.body).firebaseIdToken)
    val linked = authV2.identities.firstOrNull { it.subject == subject }
    if (linked != null && linked.userId != user.id) throw AuthFailure(409, AuthErrorCode.AUTH_ERROR_CODE_FEDERATED_IDENTITY_CONFLICT)
    if (linked == null) {
      if (authV2.identities.any { it.userId == user.id }) throw AuthFailure(409, AuthErrorCode.AUTH_ERROR_CODE_CONFLICT)
      authV2.identities += AuthV2State.LinkedIdentity(user.id, subject, System.currentTimeMillis())
    }
    LinkFederatedIdentityResponse.newBuilder().setResolvedProvider(FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE).build()
  }
  authRoute("federated/unlink") { call ->
    val user = account(call)
    val request = UnlinkFederatedIdentityRequest.parseFrom(call.body)
    if (request.provider != FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE) invalid()
    val linked = authV2.identities.firstOrNull { it.userId == user.id }
      ?: throw AuthFailure(404, AuthErrorCode.AUTH_ERROR_CODE_NOT_FOUND)
    authV2.identities.remove(linked)
    UnlinkFederatedIdentityResponse.getDefaultInstance()
  }

  // Recent authentication of the signed-in account with one of its passkeys.
  authRoute("recent/passkey/options") { call ->
    val user = account(call)
    if (authV2.passkeys.none { it.userId == user.id }) throw AuthFailure(404, AuthErrorCode.AUTH_ERROR_CODE_NOT_FOUND)
    val (requestId, challenge) = openCeremony(user.id)
    PasskeyAuthenticationOptionsResponse.newBuilder()
      .setRequestId(requestId).setChallenge(ByteString.copyFrom(challenge))
      .setRpId(relyingPartyId(call)).setTimeoutMs(AuthV2State.CEREMONY_LIFETIME_MS.toInt())
      .setUserVerification(UserVerificationRequirement.USER_VERIFICATION_REQUIREMENT_REQUIRED)
      .build()
  }
  authRoute("recent/passkey/complete") { call ->
    val user = account(call)
    val request = CompletePasskeyAuthenticationRequest.parseFrom(call.body)
    val ceremony = takeCeremony(request.requestId, user.id)
    val (_, owner) = assertedPasskey(request, relyingPartyId(call), ceremony)
    if (owner.id != user.id) throw AuthFailure(403, AuthErrorCode.AUTH_ERROR_CODE_RECENT_AUTH_INVALID_OR_EXPIRED)
    val token = randomBytes(32)
    val expiresAt = System.currentTimeMillis() + AuthV2State.RECENT_AUTH_LIFETIME_MS
    authV2.recentAuth[token] = user.id to expiresAt
    RecentAuthResponse.newBuilder().setToken(token).setExpiresAtEpochMs(expiresAt).build()
  }
}

/** The relying party is the host the app called, without its port. */
private fun relyingPartyId(call: BackendStub.Call): String =
  call.exchange.requestHeaders.getFirst("Host")?.substringBefore(':') ?: call.exchange.localAddress.hostString
