/*
 * Stand-in for the device's credential service (on a phone, Play services' Credential Manager provider),
 * which Robolectric and the start command don't have. androidx.credentials 1.3 at SDK 34+ uses the
 * framework's credential service when there is one, else the one available provider class that a service
 * of the app's package names in its "androidx.credentials.CREDENTIAL_PROVIDER_KEY" meta-data. Robolectric's
 * SDK 35 has the framework service, but no provider behind it answers (a call waits forever), so
 * [installCredentialProviderStandIn] (tests, StartApp) marks that service absent on this device and adds
 * such a service entry to the package: `CredentialManager.create(context)` then reaches this class.
 *
 * It keeps the device's passkeys in memory (for the life of the process): a creation request gets a new
 * P-256 key pair and credential id, and the registration JSON (client data with the request's challenge,
 * a "none" attestation whose authenticator data holds the COSE public key); a get request gets the
 * assertion of a passkey held for the relying party (authenticator data and client data signed with its
 * key), or a Google ID token (a JWT naming the device's Google account, signed with the device's key).
 * User verification is the device's screen lock: without one, passkeys can't be made or used.
 * With nothing to offer it answers as Credential Manager does: NoCredentialException.
 */
package credentials.stub

import android.accounts.AccountManager
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.domerrors.NotAllowedError
import androidx.credentials.exceptions.domerrors.NotSupportedError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** Lets Credential Manager find [DeviceCredentialProvider] on a device that holds no passkey yet; [screenLock] is its screen lock setting. */
fun installCredentialProviderStandIn(app: Application, screenLock: Boolean = true) {
  DeviceCredentialProvider.passkeys.clear()
  ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
  shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(screenLock)
  shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
    packageName = app.packageName
    name = "credentials.stub.CredentialProviderMetadataHolder"
    applicationInfo = app.applicationInfo
    metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", DeviceCredentialProvider::class.java.name) }
  })
}

class DeviceCredentialProvider(private val context: Context) : CredentialProvider {
  class Passkey(val rpId: String, val credentialId: ByteArray, val userHandle: ByteArray, val keys: KeyPair) { var signCount = 0 }

  companion object {
    /** The passkeys this device holds. */
    val passkeys = CopyOnWriteArrayList<Passkey>()
    private val deviceKey: KeyPair by lazy { p256() }
    private val random = SecureRandom()

    private fun p256(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
  }

  override fun isAvailableOnDevice() = true

  private fun screenLocked(context: Context) = context.getSystemService(KeyguardManager::class.java).isDeviceSecure

  override fun onCreateCredential(
    context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
    callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
  ) {
    val outcome = runCatching {
      if (request !is CreatePublicKeyCredentialRequest) throw CreateCredentialUnsupportedException("only passkeys are made here")
      val options = JSONObject(request.requestJson)
      val rpId = options.getJSONObject("rp").getString("id")
      val params = options.getJSONArray("pubKeyCredParams")
      if ((0 until params.length()).none { params.getJSONObject(it).getInt("alg") == -7 }) {
        throw CreatePublicKeyCredentialDomException(NotSupportedError(), "no supported algorithm")
      }
      val excluded = ids(options.optJSONArray("excludeCredentials"))
      if (passkeys.any { it.rpId == rpId && b64(it.credentialId) in excluded }) {
        throw CreatePublicKeyCredentialDomException(InvalidStateError(), "a passkey for this account is already on the device")
      }
      if (!screenLocked(context)) throw CreatePublicKeyCredentialDomException(NotAllowedError(), "no screen lock to verify the user")
      val passkey = Passkey(rpId, ByteArray(32).also(random::nextBytes), unb64(options.getJSONObject("user").getString("id")), p256())
      val point = passkey.keys.public as ECPublicKey
      val coseKey = cbor(mapOf(1 to 2, 3 to -7, -1 to 1, -2 to point.w.affineX.bytes32(), -3 to point.w.affineY.bytes32()))
      val authData = authenticatorData(rpId, 0x45, 0) + ByteArray(16) +
        byteArrayOf((passkey.credentialId.size shr 8).toByte(), passkey.credentialId.size.toByte()) + passkey.credentialId + coseKey
      val clientData = clientData("webauthn.create", options.getString("challenge"))
      passkeys += passkey
      CreatePublicKeyCredentialResponse(JSONObject()
        .put("id", b64(passkey.credentialId)).put("rawId", b64(passkey.credentialId)).put("type", "public-key")
        .put("authenticatorAttachment", "platform")
        .put("response", JSONObject()
          .put("clientDataJSON", b64(clientData))
          .put("attestationObject", b64(cbor(mapOf("fmt" to "none", "attStmt" to emptyMap<String, Any>(), "authData" to authData))))
          .put("transports", JSONArray(listOf("internal", "hybrid"))))
        .put("clientExtensionResults", JSONObject())
        .toString())
    }
    executor.execute {
      outcome.fold({ callback.onResult(it) }, { callback.onError(it as? CreateCredentialException ?: CreatePublicKeyCredentialDomException(NotSupportedError(), it.message)) })
    }
  }

  override fun onGetCredential(
    context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
  ) {
    val outcome = runCatching {
      request.credentialOptions.firstNotNullOfOrNull { option ->
        when {
          option is GetPublicKeyCredentialOption -> assertion(context, JSONObject(option.requestJson))
          option is GetSignInWithGoogleOption -> googleIdToken(option.serverClientId, option.nonce)
          option is GetGoogleIdOption -> googleIdToken(option.serverClientId, option.nonce)
          else -> null
        }
      }?.let(::GetCredentialResponse) ?: throw NoCredentialException("no credential on this device for the request")
    }
    executor.execute {
      outcome.fold({ callback.onResult(it) }, { callback.onError(it as? GetCredentialException ?: GetPublicKeyCredentialDomException(NotAllowedError(), it.message)) })
    }
  }

  /** The assertion of the newest passkey held for the request's relying party (and allowed credentials, if named). */
  private fun assertion(context: Context, options: JSONObject): PublicKeyCredential? {
    val rpId = options.getString("rpId")
    val allowed = ids(options.optJSONArray("allowCredentials"))
    val passkey = passkeys.lastOrNull { it.rpId == rpId && (allowed.isEmpty() || b64(it.credentialId) in allowed) } ?: return null
    if (!screenLocked(context)) throw GetPublicKeyCredentialDomException(NotAllowedError(), "no screen lock to verify the user")
    val authData = authenticatorData(rpId, 0x05, ++passkey.signCount)
    val clientData = clientData("webauthn.get", options.getString("challenge"))
    val signature = Signature.getInstance("SHA256withECDSA").run {
      initSign(passkey.keys.private); update(authData); update(sha256(clientData)); sign()
    }
    return PublicKeyCredential(JSONObject()
      .put("id", b64(passkey.credentialId)).put("rawId", b64(passkey.credentialId)).put("type", "public-key")
      .put("authenticatorAttachment", "platform")
      .put("response", JSONObject()
        .put("clientDataJSON", b64(clientData)).put("authenticatorData", b64(authData))
        .put("signature", b64(signature)).put("userHandle", b64(passkey.userHandle)))
      .put("clientExtensionResults", JSONObject())
      .toString())
  }

  /** An ID token for the device's first Google account, for [audience]; none without an account. */
  private fun googleIdToken(audience: String, nonce: String?): GoogleIdTokenCredential? {
    val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull() ?: return null
    val now = System.currentTimeMillis() / 1000
    val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
      .put("sub", BigInteger(1, sha256(account.name.toByteArray())).toString().take(21))
      .put("email", account.name).put("email_verified", true).put("name", account.name.substringBefore('@'))
      .put("iat", now).put("exp", now + 3600)
    nonce?.let { claims.put("nonce", it) }
    val unsigned = b64("""{"alg":"ES256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
    val signature = Signature.getInstance("SHA256withECDSA").run { initSign(deviceKey.private); update(unsigned.toByteArray()); sign() }
    return GoogleIdTokenCredential.Builder().setId(account.name).setIdToken("$unsigned.${b64(signature)}")
      .setDisplayName(account.name.substringBefore('@')).build()
  }

  override fun onClearCredential(
    request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
    callback: CredentialManagerCallback<Void?, ClearCredentialException>
  ) = executor.execute { callback.onResult(null) }

  private fun ids(list: JSONArray?): Set<String> = (0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it).getString("id") }.toSet()

  /** The relying party's hash, the flags (user present, verified; 0x40: with credential data) and the counter. */
  private fun authenticatorData(rpId: String, flags: Int, count: Int): ByteArray =
    sha256(rpId.toByteArray()) + byteArrayOf(flags.toByte()) + ByteBuffer.allocate(4).putInt(count).array()

  /** Client data for this app: on Android its origin is the hash of the app's signing key (here, of its package name). */
  private fun clientData(type: String, challenge: String): ByteArray = JSONObject().put("type", type).put("challenge", challenge)
    .put("origin", "android:apk-key-hash:" + b64(sha256(context.packageName.toByteArray()))).toString().toByteArray()

  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
  private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
  private fun unb64(text: String) = Base64.getUrlDecoder().decode(text)
  private fun BigInteger.bytes32() = toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

  /** CBOR (RFC 8949) of ints, strings, byte strings and maps: what attestation objects and COSE keys use. */
  private fun cbor(value: Any, out: ByteArrayOutputStream = ByteArrayOutputStream()): ByteArray {
    fun head(major: Int, n: Long) {
      val bytes = when { n < 24 -> 0; n < 0x100 -> 1; n < 0x10000 -> 2; else -> 4 }
      out.write((major shl 5) or when (bytes) { 0 -> n.toInt(); 1 -> 24; 2 -> 25; else -> 26 })
      for (i in bytes - 1 downTo 0) out.write((n shr (8 * i)).toInt() and 0xff)
    }
    when (value) {
      is Int -> if (value >= 0) head(0, value.toLong()) else head(1, -1L - value)
      is ByteArray -> { head(2, value.size.toLong()); out.write(value) }
      is String -> value.toByteArray().let { head(3, it.size.toLong()); out.write(it) }
      is Map<*, *> -> { head(5, value.size.toLong()); value.forEach { (k, v) -> cbor(k!!, out); cbor(v!!, out) } }
      else -> error("no CBOR for $value")
    }
    return out.toByteArray()
  }
}
