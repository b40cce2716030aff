/*
 * Translates between server-issued passkey option messages and the WebAuthn JSON strings exchanged
 * with the platform credential API, in both directions. registrationRequest and
 * authenticationRequest check every proto field against fixed limits, then build creation or
 * request options that always pin user verification to required. parseAttestation and
 * parseAssertion work the other way: they cap the raw JSON size, decode base64url fields through
 * decodeBase64Url, build the result and pass it to the matching validate overload. No state is
 * shared. A failed check throws IllegalArgumentException from require, while malformed JSON or
 * missing keys throw JSONException.
 */
package org.elvefen.authv2.data

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.AuthenticatorTransport
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.PasskeyAuthenticationOptionsResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.PasskeyRegistrationOptionsResponse
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.PublicKeyCredentialType
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.UserVerificationRequirement

object PasskeyWebAuthnJson {
  /**
   * Counted in UTF-8 bytes, not characters, so 40,000 two-byte characters (80,000 bytes) exceed
   * the 65,536-byte cap.
   */
  private const val MAX_PLATFORM_JSON_BYTES = 64 * 1024
  /**
   * Measured in encoded characters: 49,152 characters decode to at most 36,864 bytes, which is
   * enough for the largest attestation object that ATTESTATION_SIZE_RANGE allows.
   */
  private const val MAX_BASE64_VALUE_LENGTH = 48 * 1024
  private const val MAX_TRANSPORTS = 5
  private const val PUBLIC_KEY_TYPE = "public-key"
  private const val REQUEST_ID_BYTES = 16
  private const val USER_HANDLE_BYTES = 16
  private const val MAX_RP_FIELD_LENGTH = 253
  private const val MAX_USER_FIELD_LENGTH = 1024
  private const val MAX_COSE_ALGORITHMS = 32
  /**
   * Allows only the unpadded URL-safe alphabet, so input with '=' padding, whitespace, '+' or '/'
   * is rejected before decoding.
   */
  private val BASE64_URL = Regex("^[A-Za-z0-9_-]+$")
  private val CHALLENGE_SIZE_RANGE = 16..1024
  private val USER_ID_SIZE_RANGE = 1..64
  private val CREDENTIAL_ID_SIZE_RANGE = 16..1024
  private val CLIENT_DATA_SIZE_RANGE = 2..8 * 1024
  private val AUTHENTICATOR_DATA_SIZE_RANGE = 37..4096
  private val SIGNATURE_SIZE_RANGE = 1..1024
  private val ATTESTATION_SIZE_RANGE = 1..32 * 1024

  fun registrationRequest(options: PasskeyRegistrationOptionsResponse): String {
    // The request id is checked for length but not copied into the JSON; only the fields put below
    // reach the platform.
    require(options.requestId.size() == REQUEST_ID_BYTES)
    require(options.hasRp())
    require(options.rp.id.isNotBlank())
    require(options.rp.name.isNotBlank())
    require(options.rp.id.length <= MAX_RP_FIELD_LENGTH)
    require(options.rp.name.length <= MAX_RP_FIELD_LENGTH)
    require(options.hasUser())
    require(options.user.id.size() in USER_ID_SIZE_RANGE)
    require(options.user.name.isNotBlank())
    require(options.user.displayName.isNotBlank())
    require(options.user.name.length <= MAX_USER_FIELD_LENGTH)
    require(options.user.displayName.length <= MAX_USER_FIELD_LENGTH)
    require(options.challenge.size() in CHALLENGE_SIZE_RANGE)
    // The count limit applies before deduplication, so up to 32 raw entries are accepted even if
    // fewer distinct algorithms result.
    require(options.coseAlgorithmsCount in 1..MAX_COSE_ALGORITHMS)
    require(options.timeoutMs > 0)
    requireRequiredUserVerification(options.userVerification)
    val pubKeyCredParams = JSONArray()
    // Each duplicate collapses to one entry: algorithms [-7, -7, -257] produce two
    // pubKeyCredParams, in first-seen order.
    options.coseAlgorithmsList.distinct().forEach { algorithm ->
      pubKeyCredParams.put(
        JSONObject()
          .put("type", PUBLIC_KEY_TYPE)
          .put("alg", algorithm)
      )
    }
    // These values are fixed and ignore the options: only a platform authenticator with required
    // user verification is requested.
    val authenticatorSelection = JSONObject()
      .put("userVerification", "required")
      .put("authenticatorAttachment", "platform")
    // When a resident key is not required, both resident-key fields are left out rather than set
    // to false.
    if (options.residentKeyRequired) {
      authenticatorSelection.put("residentKey", "required").put("requireResidentKey", true)
    }
    val excludeCredentials = JSONArray()
    // A credential that is not public-key, or whose id is out of range, fails the whole request
    // instead of being skipped.
    options.excludeCredentialsList.forEach { credential ->
      require(credential.type == PublicKeyCredentialType.PUBLIC_KEY_CREDENTIAL_TYPE_PUBLIC_KEY)
      require(credential.credentialId.size() in CREDENTIAL_ID_SIZE_RANGE)
      excludeCredentials.put(
        JSONObject()
          .put("type", PUBLIC_KEY_TYPE)
          .put("id", credential.credentialId.toByteArray().base64Url())
          .put(
            "transports",
            JSONArray().apply {
              // Unspecified and unrecognized transports map to null and are dropped, so an entry
              // with none left gets an empty array.
              credential.transportsList
                .mapNotNull { transport -> transportName(transport) }
                .distinct()
                .forEach(::put)
            }
          )
      )
    }
    // A 16-byte challenge is written as 22 unpadded base64url characters.
    return JSONObject()
      .put(
        "rp",
        JSONObject()
          .put("id", options.rp.id)
          .put("name", options.rp.name)
      )
      .put(
        "user",
        JSONObject()
          .put("id", options.user.id.toByteArray().base64Url())
          .put("name", options.user.name)
          .put("displayName", options.user.displayName)
      )
      .put("challenge", options.challenge.toByteArray().base64Url())
      .put("pubKeyCredParams", pubKeyCredParams)
      .put("timeout", options.timeoutMs.toUInt().toLong())
      .put("authenticatorSelection", authenticatorSelection)
      .put("excludeCredentials", excludeCredentials)
      .put("attestation", "none")
      .toString()
  }

  fun authenticationRequest(options: PasskeyAuthenticationOptionsResponse): String {
    // The limits match registration, but only challenge, rpId, timeout and user verification reach
    // the output, which carries no credential list.
    require(options.requestId.size() == REQUEST_ID_BYTES)
    require(options.challenge.size() in CHALLENGE_SIZE_RANGE)
    require(options.rpId.isNotBlank())
    require(options.rpId.length <= MAX_RP_FIELD_LENGTH)
    require(options.timeoutMs > 0)
    requireRequiredUserVerification(options.userVerification)
    return JSONObject()
      .put("challenge", options.challenge.toByteArray().base64Url())
      .put("rpId", options.rpId)
      .put("timeout", options.timeoutMs.toUInt().toLong())
      .put("userVerification", "required")
      .toString()
  }

  fun parseAttestation(registrationResponseJson: String): PasskeyAttestation {
    // Size is checked before parsing, so an oversized string is never handed to JSONObject.
    require(registrationResponseJson.toByteArray(Charsets.UTF_8).size <= MAX_PLATFORM_JSON_BYTES)
    val root = JSONObject(registrationResponseJson)
    // A missing type key throws JSONException, while a present but different value fails require.
    require(root.getString("type") == PUBLIC_KEY_TYPE)
    val response = root.getJSONObject("response")
    // Unknown transport names are dropped; the rest is deduplicated and capped.
    val transports = response.optJSONArray("transports")
      ?.let { array ->
        (0 until array.length()).mapNotNullTo(mutableListOf()) { index ->
          transportValue(array.optString(index))
        }
      }
      .orEmpty()
      .distinct()
      .take(MAX_TRANSPORTS)
    // Decoding failures and range violations in validate both throw IllegalArgumentException, even
    // after the JSON itself has parsed.
    return PasskeyAttestation(
      credentialId = root.credentialId(),
      clientDataJson = response.requiredBase64Url("clientDataJSON"),
      attestationObject = response.requiredBase64Url("attestationObject"),
      transports = transports
    ).also(::validate)
  }

  fun parseAssertion(authenticationResponseJson: String): PasskeyAssertion {
    require(authenticationResponseJson.toByteArray(Charsets.UTF_8).size <= MAX_PLATFORM_JSON_BYTES)
    val root = JSONObject(authenticationResponseJson)
    require(root.getString("type") == PUBLIC_KEY_TYPE)
    val response = root.getJSONObject("response")
    // userHandle is mandatory here and must decode to exactly 16 bytes, so an assertion without a
    // user handle is rejected.
    return PasskeyAssertion(
      credentialId = root.credentialId(),
      clientDataJson = response.requiredBase64Url("clientDataJSON"),
      authenticatorData = response.requiredBase64Url("authenticatorData"),
      signature = response.requiredBase64Url("signature"),
      userHandle = response.requiredBase64Url("userHandle")
    ).also(::validate)
  }

  // Prefers "rawId" and falls back to "id" when it is missing or blank.
  private fun JSONObject.credentialId(): ByteArray {
    val rawId = optString("rawId").takeIf { value -> value.isNotBlank() } ?: getString("id")
    return rawId.decodeBase64Url()
  }

  private fun JSONObject.requiredBase64Url(name: String): ByteArray {
    // Rejects an absent key and an explicit JSON null before getString, so a null value cannot
    // reach the decoder as text.
    require(has(name) && !isNull(name))
    return getString(name).decodeBase64Url()
  }

  /**
   * Runs through also() on the freshly built object, so any failed range check discards the object
   * by throwing.
   */
  private fun validate(value: PasskeyAttestation) {
    require(value.credentialId.size in CREDENTIAL_ID_SIZE_RANGE)
    require(value.clientDataJson.size in CLIENT_DATA_SIZE_RANGE)
    require(value.attestationObject.size in ATTESTATION_SIZE_RANGE)
    require(value.transports.size <= MAX_TRANSPORTS)
  }

  private fun validate(value: PasskeyAssertion) {
    require(value.credentialId.size in CREDENTIAL_ID_SIZE_RANGE)
    require(value.clientDataJson.size in CLIENT_DATA_SIZE_RANGE)
    require(value.authenticatorData.size in AUTHENTICATOR_DATA_SIZE_RANGE)
    require(value.signature.size in SIGNATURE_SIZE_RANGE)
    require(value.userHandle.size == USER_HANDLE_BYTES)
  }

  private fun requireRequiredUserVerification(value: UserVerificationRequirement) {
    // Any other requirement, including unspecified or unrecognized values, makes request building
    // fail.
    require(value == UserVerificationRequirement.USER_VERIFICATION_REQUIREMENT_REQUIRED)
  }

  /**
   * Uses the same flags as decodeBase64Url, so the output never contains the padding or wrapping
   * that decoding rejects.
   */
  private fun ByteArray.base64Url(): String =
    Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

  private fun String.decodeBase64Url(): ByteArray {
    // Blank values are rejected, which also catches a blank rawId that falls back to an empty id.
    require(isNotBlank() && length <= MAX_BASE64_VALUE_LENGTH && matches(BASE64_URL))
    return Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
  }

  private fun transportName(value: AuthenticatorTransport): String? = when (value) {
    AuthenticatorTransport.AUTHENTICATOR_TRANSPORT_INTERNAL -> "internal"
    AuthenticatorTransport.AUTHENTICATOR_TRANSPORT_HYBRID -> "hybrid"
    AuthenticatorTransport.AUTHENTICATOR_TRANSPORT_USB -> "usb"
    AuthenticatorTransport.AUTHENTICATOR_TRANSPORT_NFC -> "nfc"
    AuthenticatorTransport.AUTHENTICATOR_TRANSPORT_BLE -> "ble"
    AuthenticatorTransport.AUTHENTICATOR_TRANSPORT_UNSPECIFIED,
    AuthenticatorTransport.UNRECOGNIZED -> null
  }

  /**
   * Case-insensitive inverse of transportName: "USB" and "usb" both yield the USB value, and
   * unknown names give null.
   */
  private fun transportValue(value: String): AuthenticatorTransport? = when (value.lowercase()) {
    "internal" -> AuthenticatorTransport.AUTHENTICATOR_TRANSPORT_INTERNAL
    "hybrid" -> AuthenticatorTransport.AUTHENTICATOR_TRANSPORT_HYBRID
    "usb" -> AuthenticatorTransport.AUTHENTICATOR_TRANSPORT_USB
    "nfc" -> AuthenticatorTransport.AUTHENTICATOR_TRANSPORT_NFC
    "ble" -> AuthenticatorTransport.AUTHENTICATOR_TRANSPORT_BLE
    else -> null
  }
}
