/*
 * Finalizes an account in steps: it sends account attributes, generates and stores pre-key
 * batches, registers them, registers the FCM token and writes the local account. Key material
 * lives in a private shared-preferences file. generateBatch writes signed and one-time pre-key
 * records and the next ids, registerPreKeys reads those records back by id to build its upload,
 * and markPreKeysRegistered then records the active signed id. A batch therefore has to be
 * prepared before it is registered. Every network step goes through put, an authenticated PUT that
 * throws on any non-success status.
 */
package org.elvefen.authv2.data

import android.app.Application
import android.util.Base64
import androidx.core.content.edit
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.zkgroup.profiles.ProfileKey
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.notifications.NotificationChannels
import org.thoughtcrime.securesms.push.AccountManagerFactory
import org.thoughtcrime.securesms.registration.RegistrationRepository
import org.thoughtcrime.securesms.service.LocalBackupListener
import org.whispersystems.signalservice.api.push.ServiceIdType
import org.whispersystems.signalservice.internal.util.JsonUtil
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * The steps of an account's finalization against the chat server and this install: account
 * attributes, the ACI and PNI pre-keys (kept in the file [KEYS_FILE]), the FCM token, and the local
 * account in [SignalStore]. Requests sign in as the new primary device with the chat password.
 */
class SignalAuthV2FinalizationOperations(private val application: Application) : AuthV2FinalizationOperations {

  /**
   * Mode 0 is the private mode. The preferences are looked up again on every access.
   */
  private val keys get() = application.getSharedPreferences(KEYS_FILE, 0)
  /**
   * Used only to pick starting key ids when none are stored.
   */
  private val random = SecureRandom()

  /**
   * Restores contact notification channels and schedules local backups. It makes no server calls.
   */
  override fun schedulePostRegistration() {
    NotificationChannels.restoreContactNotificationChannels(application)
    LocalBackupListener.schedule(application)
  }

  /**
   * Rebuilds the attributes from the session's profile key, token and registration ids.
   */
  override fun refreshAccountAttributes(session: AuthV2VerifiedBootstrapSession) {
    val attributes = AuthV2AccountAttributesFactory(application).create(
      profileKey = session.profileKey,
      fcmToken = session.fcmToken,
      registrationId = session.registrationId,
      pniRegistrationId = session.pniRegistrationId,
    )
    // The attributes are sent as protobuf bytes.
    put(session, "/v1/accounts/attributes", attributes.toByteArray().toRequestBody(PROTOBUF))
  }

  /** The number's profile key kept on this install (a restored backup brings the old one), else the session's. */
  override fun resolvePostBackupProfileKey(session: AuthV2VerifiedBootstrapSession): ProfileKey =
    runCatching { RegistrationRepository(application).getProfileKey(session.e164) }.getOrDefault(session.profileKey)

  /**
   * The ACI batch is generated before the PNI batch, and each has its own identity key.
   */
  override fun prepareKeyMaterial(session: AuthV2VerifiedBootstrapSession): AuthV2PreparedPreKeys =
    AuthV2PreparedPreKeys(aci = generateBatch(ServiceIdType.ACI), pni = generateBatch(ServiceIdType.PNI))

  /**
   * Needs the records that generateBatch stored for the same type and ids. A missing one makes
   * decode throw before any request is sent.
   */
  override fun registerPreKeys(session: AuthV2VerifiedBootstrapSession, serviceIdType: ServiceIdType, batch: AuthV2PreKeyBatch) {
    // The lowercased type both prefixes the stored keys and fills the identity query.
    val type = serviceIdType.name.lowercase()
    // The signed record is looked up by the batch's signed id.
    val signed = SignedPreKeyRecord(decode(keys.getString("signed_prekey_${type}_${batch.signedPreKeyId}", null)))
    // Every key is sent Base64 encoded.
    val body = mapOf(
      "identityKey" to encode(identityKeyPair(serviceIdType).publicKey.serialize()),
      "signedPreKey" to mapOf(
        "keyId" to signed.id,
        "publicKey" to encode(signed.keyPair.publicKey.serialize()),
        "signature" to encode(signed.signature),
      ),
      "preKeys" to batch.oneTimePreKeyIds.map { id ->
        val record = PreKeyRecord(decode(keys.getString("prekey_${type}_$id", null)))
        // Each one-time key sends only its id and public key.
        mapOf("keyId" to id, "publicKey" to encode(record.keyPair.publicKey.serialize()))
      },
    )
    // The body is JSON, and the identity query is "aci" or "pni".
    put(session, "/v2/keys?identity=$type", JsonUtil.toJson(body).toRequestBody(JSON))
  }

  /** Without a token the account fetches its messages itself, so there is nothing to register. */
  override fun registerFcm(session: AuthV2VerifiedBootstrapSession) {
    // A null token returns before any request is made.
    val token = session.fcmToken ?: return
    // The token is sent together with webSocketChannel set to true.
    put(session, "/v1/accounts/gcm/", JsonUtil.toJson(mapOf("gcmRegistrationId" to token, "webSocketChannel" to true)).toRequestBody(JSON))
  }

  /**
   * Records which signed pre-key is active and that it was registered. Nothing is sent to the
   * server.
   */
  override fun markPreKeysRegistered(serviceIdType: ServiceIdType, batch: AuthV2PreKeyBatch) {
    // The same lowercase type is used as in generateBatch.
    val type = serviceIdType.name.lowercase()
    // edit applies asynchronously here, unlike the commit = true writes below.
    keys.edit {
      putInt("active_signed_prekey_id_$type", batch.signedPreKeyId)
      putBoolean("signed_prekey_registered_$type", true)
    }
  }

  /** Another account already registered on this install is a conflict, not something to overwrite. */
  override fun commitLocalAccount(session: AuthV2VerifiedBootstrapSession) {
    // Reads the install's current account.
    val account = SignalStore.account()
    // The ACI already stored on the install, if any.
    val existing = account.aci
    // Writing the same ACI again, or any ACI on an unregistered install, passes the check.
    if (account.isRegistered && existing != null && existing != session.aci) throw AuthV2LocalAccountConflictException()
    // The identifiers are stored before the registered flag.
    account.aci = session.aci
    account.pni = session.pni
    account.e164 = session.e164
    // Device id 1 marks this install as the primary device.
    account.deviceId = 1
    // The chat password becomes the service password.
    account.servicePassword = session.chatPassword
    account.socialToken = session.socialToken
    // The registered flag is set last, after every other field.
    account.isRegistered = true
  }

  /**
   * Stores a signed pre-key and PREKEY_BATCH_SIZE one-time pre-keys, advances the next-id counters
   * and returns the ids.
   */
  private fun generateBatch(serviceIdType: ServiceIdType): AuthV2PreKeyBatch {
    val type = serviceIdType.name.lowercase()
    // The signed pre-key is signed with this type's identity key.
    val identity = identityKeyPair(serviceIdType)
    // The random default is used only when no next id is stored yet, and it falls in 0 to
    // MEDIUM_MAX minus 1.
    val signedId = keys.getInt("next_signed_prekey_id_$type", random.nextInt(MEDIUM_MAX))
    // The one-time ids start from the stored value or a random one.
    val firstPreKeyId = keys.getInt("next_prekey_id_$type", random.nextInt(MEDIUM_MAX))
    val signedKeyPair = ECKeyPair.generate()
    // The signature covers the serialized public key.
    val signed = SignedPreKeyRecord(signedId, System.currentTimeMillis(), signedKeyPair, identity.privateKey.calculateSignature(signedKeyPair.publicKey.serialize()))
    // The ids wrap into 1..MEDIUM_MAX. A first id of 16777214 gives 16777215 and then 1.
    val preKeyIds = (0 until PREKEY_BATCH_SIZE).map { (firstPreKeyId + it) % MEDIUM_MAX + 1 }
    // commit = true writes synchronously, so the records are stored before the batch is returned.
    keys.edit(commit = true) {
      putString("signed_prekey_${type}_$signedId", encode(signed.serialize()))
      preKeyIds.forEach { id -> putString("prekey_${type}_$id", encode(PreKeyRecord(id, ECKeyPair.generate()).serialize())) }
      // The next signed id wraps within 0..MEDIUM_MAX minus 1.
      putInt("next_signed_prekey_id_$type", (signedId + 1) % MEDIUM_MAX)
      // The counter advances by the batch size, with the same wrap.
      putInt("next_prekey_id_$type", (firstPreKeyId + PREKEY_BATCH_SIZE) % MEDIUM_MAX)
    }
    // The returned ids are the keys that registerPreKeys looks up.
    return AuthV2PreKeyBatch(signedPreKeyId = signedId, oneTimePreKeyIds = preKeyIds)
  }

  /** The install's identity key of the ACI or PNI, made on first use and kept. */
  @Synchronized
  private fun identityKeyPair(serviceIdType: ServiceIdType): IdentityKeyPair {
    // One key per type, such as "identity_aci".
    val key = "identity_${serviceIdType.name.lowercase()}"
    // An existing identity is reused as it is.
    keys.getString(key, null)?.let { return IdentityKeyPair(decode(it)) }
    // Synchronization keeps two concurrent first calls from generating and storing different
    // identities.
    return IdentityKeyPair.generate().also { keys.edit(commit = true) { putString(key, encode(it.serialize())) } }
  }

  /**
   * Authenticates with the ACI string and the chat password, and throws IOException on any non-2xx
   * status.
   */
  private fun put(session: AuthV2VerifiedBootstrapSession, path: String, body: RequestBody) {
    // Trimming the trailing slash keeps a single slash between the base URL and the path.
    val request = Request.Builder()
      .url(AccountManagerFactory.serviceUrl.trimEnd('/') + path)
      .header("Authorization", Credentials.basic(session.aci.toString(), session.chatPassword))
      .put(body)
      .build()
    // use closes the response on both success and failure.
    httpClient.newCall(request).execute().use { response ->
      if (!response.isSuccessful) throw IOException("Chat server answered HTTP ${response.code} to $path")
    }
  }

  /**
   * NO_WRAP keeps the Base64 on one line.
   */
  private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

  /**
   * A missing stored record fails here with "Missing key record".
   */
  private fun decode(value: String?): ByteArray = Base64.decode(requireNotNull(value) { "Missing key record" }, Base64.NO_WRAP)

  private companion object {
    const val KEYS_FILE = "auth_v2_keys"
    // MEDIUM_MAX is the bound for every key id.
    const val MEDIUM_MAX = 0xFFFFFF
    // The number of one-time pre-keys per batch.
    const val PREKEY_BATCH_SIZE = 100
    // Used for the key and FCM uploads.
    val JSON = "application/json".toMediaType()
    // Used for the attributes upload.
    val PROTOBUF = "application/x-protobuf".toMediaType()
    // One client is shared by all instances and built on first use, with 30 second connect and
    // read timeouts.
    val httpClient: OkHttpClient by lazy {
      OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }
  }
}
