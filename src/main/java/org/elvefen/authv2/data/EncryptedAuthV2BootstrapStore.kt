/*
 * Stores one bootstrap record as an encrypted file in the app's no-backup directory and reads it
 * back. A write serializes the record with BootstrapRecordCodec, encrypts the bytes with AES-GCM,
 * wraps the result with EncryptedEnvelopeCodec and commits it through AtomicFile; a read reverses
 * these steps. On API 23 and above the AES key lives in the Android keystore; below that, each
 * write makes a fresh AES key and stores it encrypted under a keystore RSA key pair. All public
 * operations are synchronized on the store instance, and read reports failures as a result value
 * instead of throwing.
 */
package org.elvefen.authv2.data

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import androidx.annotation.RequiresApi
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * Keeps at most one record: each write replaces the whole file, which sits in noBackupFilesDir so
 * it is left out of Auto Backup.
 */
class EncryptedAuthV2BootstrapStore(context: Context) : AuthV2BootstrapStore {
    private val appContext = context.applicationContext
    /**
     * AtomicFile commits a new version only on finishWrite, so a crash or failed write leaves the
     * previously committed record in place.
     */
    private val atomicFile = AtomicFile(
        File(appContext.noBackupFilesDir, FILE_NAME)
    )

    @Synchronized
    override fun read(): AuthV2BootstrapReadResult {
        // A missing file means nothing was stored yet or clear ran, and it is reported as Empty,
        // distinct from Unreadable.
        if (!atomicFile.baseFile.exists()) return AuthV2BootstrapReadResult.Empty
        return try {
            val encrypted = atomicFile.openRead().use { input ->
                val buffered = ByteArrayOutputStream()
                // Reads in 8 KiB chunks and throws as soon as the buffer passes
                // MAX_ENCRYPTED_BYTES, so at most about 2 MiB plus one chunk is held before an
                // oversized file is rejected.
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    buffered.write(buffer, 0, read)
                    if (buffered.size() > MAX_ENCRYPTED_BYTES) {
                        throw IOException("Auth V2 bootstrap journal is too large")
                    }
                }
                buffered.toByteArray()
            }
            if (encrypted.size > MAX_ENCRYPTED_BYTES) throw IOException("Auth V2 bootstrap journal is too large")
            // Decryption and record decoding throw on a failed tag check, a missing key, a wrong
            // magic, an unsupported version or trailing bytes, and each of these lands in the
            // catch below.
            AuthV2BootstrapReadResult.Ready(BootstrapRecordCodec.decode(decrypt(encrypted)))
        } catch (throwable: Throwable) {
            AuthV2BootstrapReadResult.Unreadable(throwable)
        }
    }

    @Synchronized
    override fun write(record: AuthV2BootstrapRecord) {
        // Encoding and encryption run before startWrite, so a size check failure or crypto error
        // throws without touching the stored file.
        val encrypted = encrypt(BootstrapRecordCodec.encode(record))
        require(encrypted.size <= MAX_ENCRYPTED_BYTES) { "Auth V2 bootstrap journal is too large" }
        val output = atomicFile.startWrite()
        try {
            output.write(encrypted)
            // Syncing the descriptor flushes the bytes to disk before finishWrite makes them the
            // committed version.
            output.fd.sync()
            atomicFile.finishWrite(output)
        } catch (throwable: Throwable) {
            // failWrite discards the partial output and keeps the previous file, then the original
            // error is rethrown to the caller.
            atomicFile.failWrite(output)
            throw throwable
        }
    }

    /**
     * Deletes the file and any AtomicFile backup; the keystore keys are kept, so a later write
     * reuses them.
     */
    @Synchronized
    override fun clear() = atomicFile.delete()

    private fun encrypt(plaintext: ByteArray): ByteArray =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            // No IV is passed because keystore keys require randomized encryption by default; the
            // cipher picks one, and cipher.iv is stored in the envelope for decryption.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateAesKey())
            // The same AAD is fed on decrypt; GCM authenticates it along with the ciphertext, so a
            // different AAD fails the tag check.
            cipher.updateAAD(AAD)
            // wrappedKey is empty in this mode because the key never leaves the keystore.
            EncryptedEnvelopeCodec.encode(
                mode = MODE_KEYSTORE_AES,
                wrappedKey = ByteArray(0),
                iv = cipher.iv,
                ciphertext = cipher.doFinal(plaintext)
            )
        } else {
            // The keystore cannot hold AES keys here, so a fresh AES key is wrapped with a keystore RSA key.
            val dekGenerator = KeyGenerator.getInstance("AES").apply { init(AES_KEY_BITS) }
            // A new 256-bit key per write means each stored file carries its own key, so
            // decrypting needs only the RSA private key and the envelope.
            val dek = dekGenerator.generateKey()
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, dek)
            cipher.updateAAD(AAD)
            val wrapper = Cipher.getInstance(RSA_TRANSFORMATION)
            // Wrapping needs only the public key from the entry's certificate; the private key is
            // used only in decrypt.
            wrapper.init(Cipher.ENCRYPT_MODE, getOrCreateRsaEntry().certificate.publicKey)
            EncryptedEnvelopeCodec.encode(
                mode = MODE_RSA_WRAPPED_AES,
                wrappedKey = wrapper.doFinal(dek.encoded),
                iv = cipher.iv,
                ciphertext = cipher.doFinal(plaintext)
            )
        }

    private fun decrypt(encrypted: ByteArray): ByteArray {
        val envelope = EncryptedEnvelopeCodec.decode(encrypted)
        // The mode byte from the envelope, not the current API level, picks the key path, so a
        // file written in RSA mode still decrypts on API 23 and above.
        val key = when (envelope.mode) {
            MODE_KEYSTORE_AES -> {
                // The keystore AES lookup needs API 23, so an AES-mode envelope below that level
                // is rejected and surfaces from read as Unreadable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    throw IOException("AES keystore envelope is unsupported on this API level")
                }
                getExistingAesKey()
            }
            MODE_RSA_WRAPPED_AES -> {
                val wrapper = Cipher.getInstance(RSA_TRANSFORMATION)
                wrapper.init(Cipher.DECRYPT_MODE, getExistingRsaEntry().privateKey)
                // The RSA unwrap yields the raw AES key bytes, rebuilt here as a software key.
                SecretKeySpec(wrapper.doFinal(envelope.wrappedKey), "AES")
            }
            else -> throw IOException("Unknown Auth V2 bootstrap envelope mode")
        }
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        // The stored IV and a 128-bit tag length rebuild the GCM parameters; doFinal throws if the
        // ciphertext, IV or AAD differ from what was encrypted.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, envelope.iv))
        cipher.updateAAD(AAD)
        return cipher.doFinal(envelope.ciphertext)
    }

    /**
     * The AndroidKeyStore provider needs load(null) before entries can be read or created; each
     * call builds and loads a fresh instance.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

    /**
     * Returns the stored key if present; otherwise generates one restricted to GCM with no
     * padding, matching AES_TRANSFORMATION, so the same alias serves both encrypt and decrypt.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getOrCreateAesKey(): SecretKey {
        (keyStore().getKey(AES_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                AES_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * Unlike getOrCreateAesKey this never generates, since a new key could not open data sealed
     * with the missing one.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getExistingAesKey(): SecretKey =
        keyStore().getKey(AES_ALIAS, null) as? SecretKey
            ?: throw IOException("Auth V2 bootstrap AES key is missing")

    /**
     * Creates the pair through the deprecated KeyPairGeneratorSpec, the pre-API-23 way to make
     * keystore key pairs, whose self-signed certificate needs a subject, serial number and
     * validity window.
     */
    private fun getOrCreateRsaEntry(): KeyStore.PrivateKeyEntry {
        (keyStore().getEntry(RSA_ALIAS, null) as? KeyStore.PrivateKeyEntry)?.let { return it }
        val start = Calendar.getInstance()
        // The certificate is valid from now until 25 years later.
        val expiry = Calendar.getInstance().apply { add(Calendar.YEAR, RSA_CERTIFICATE_YEARS) }
        @Suppress("DEPRECATION")
        KeyPairGeneratorSpec.Builder(appContext)
            .setAlias(RSA_ALIAS)
            .setSubject(X500Principal("CN=Link Auth V2 Bootstrap"))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(start.time)
            .setEndDate(expiry.time)
            .build()
            .also { spec ->
                val generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE)
                generator.initialize(spec)
                generator.generateKeyPair()
            }
        // The entry is read back from the keystore instead of being built from the generated pair,
        // so the caller gets the certificate the keystore holds.
        return getExistingRsaEntry()
    }

    private fun getExistingRsaEntry(): KeyStore.PrivateKeyEntry =
        keyStore().getEntry(RSA_ALIAS, null) as? KeyStore.PrivateKeyEntry
            ?: throw IOException("Auth V2 bootstrap RSA key is missing")

    /**
     * Writes a record as a fixed sequence of DataOutputStream fields; decode must read them in
     * exactly the same order, with fields from later versions appended at the end.
     */
    object BootstrapRecordCodec {
        fun encode(record: AuthV2BootstrapRecord): ByteArray {
            // The first four limits match the caps decode passes to its read helpers, so records
            // within them read back without hitting those caps.
            require(record.requestBody.size <= MAX_REQUEST_BYTES) { "Auth V2 request journal payload is too large" }
            require(record.profileKey.size <= MAX_PROFILE_KEY_BYTES) { "Auth V2 profile key is too large" }
            require(record.fcmToken.utf8Size() <= MAX_FCM_TOKEN_BYTES) { "Auth V2 FCM token is too large" }
            require(record.responseBody?.size.let { it == null || it <= MAX_RESPONSE_BYTES }) {
                "Auth V2 response journal payload is too large"
            }
            require(record.aciPreKeys.isEncodable() && record.pniPreKeys.isEncodable()) {
                "Auth V2 prekey journal payload is too large"
            }
            require(record.stagedProfile.isEncodable()) {
                "Auth V2 staged profile is too large"
            }
            require(record.cloudRestore.isEncodable()) {
                "Auth V2 cloud restore journal is invalid or too large"
            }
            // DataOutputStream writes integers big-endian; the UUID goes out as its two 64-bit
            // halves and decode rebuilds it in the same order.
            val output = ByteArrayOutputStream()
            DataOutputStream(output).use { data ->
                data.writeInt(RECORD_MAGIC)
                data.writeInt(RECORD_VERSION)
                data.writeLong(record.requestId.mostSignificantBits)
                data.writeLong(record.requestId.leastSignificantBits)
                data.writeLong(record.createdAtEpochMillis)
                data.writeSized(record.requestBody)
                data.writeSized(record.profileKey)
                data.writeNullableString(record.fcmToken)
                data.writeNullableBytes(record.responseBody)
                data.writeInt(record.phase.wireCode)
                data.writeNullablePreKeyBatch(record.aciPreKeys)
                data.writeNullablePreKeyBatch(record.pniPreKeys)
                data.writeNullableStagedProfile(record.stagedProfile)
                data.writeNullableCloudRestore(record.cloudRestore)
                data.writeInt(record.authenticationMethod.wireCode)
            }
            return output.toByteArray()
        }

        fun decode(bytes: ByteArray): AuthV2BootstrapRecord =
            DataInputStream(ByteArrayInputStream(bytes)).use { data ->
                if (data.readInt() != RECORD_MAGIC) throw IOException("Unsupported Auth V2 bootstrap record")
                val version = data.readInt()
                // Accepts versions 1 through 6; anything outside that range is rejected instead of
                // being misread.
                if (version !in MIN_SUPPORTED_RECORD_VERSION..RECORD_VERSION) {
                    throw IOException("Unsupported Auth V2 bootstrap record")
                }
                val requestId = UUID(data.readLong(), data.readLong())
                val createdAt = data.readLong()
                val request = data.readSized(MAX_REQUEST_BYTES)
                val profileKey = data.readSized(MAX_PROFILE_KEY_BYTES)
                val fcmToken = data.readNullableString(MAX_FCM_TOKEN_BYTES)
                val response = data.readNullableBytes(MAX_RESPONSE_BYTES)
                // Fields added in later record versions fall back to defaults for older records.
                val phase = if (version >= 2) {
                    // Version 2 and later store the phase, and fromWireCode also receives the
                    // version. A version 1 record derives it: no response gives
                    // OTP_REQUEST_PREPARED, a response gives REMOTE_IDENTITY_VERIFIED.
                    AuthV2BootstrapPhase.fromWireCode(data.readInt(), version)
                } else if (response == null) {
                    AuthV2BootstrapPhase.OTP_REQUEST_PREPARED
                } else {
                    AuthV2BootstrapPhase.REMOTE_IDENTITY_VERIFIED
                }
                // Example: a version 3 record reads both prekey batches and the staged profile,
                // then gets a null cloudRestore and the OTP method without reading further bytes.
                val aciPreKeys = if (version >= 2) data.readNullablePreKeyBatch() else null
                val pniPreKeys = if (version >= 2) data.readNullablePreKeyBatch() else null
                val stagedProfile = if (version >= 3) data.readNullableStagedProfile() else null
                val cloudRestore = if (version >= 4) data.readNullableCloudRestore() else null
                // Versions 5 and 6 both read the method code here, so they share the same layout.
                val authenticationMethod = if (version >= 5) {
                    AuthV2BootstrapAuthenticationMethod.fromWireCode(data.readInt())
                } else {
                    AuthV2BootstrapAuthenticationMethod.OTP
                }
                AuthV2BootstrapRecord(
                    requestId = requestId,
                    createdAtEpochMillis = createdAt,
                    requestBody = request,
                    profileKey = profileKey,
                    fcmToken = fcmToken,
                    responseBody = response,
                    phase = phase,
                    aciPreKeys = aciPreKeys,
                    pniPreKeys = pniPreKeys,
                    stagedProfile = stagedProfile,
                    cloudRestore = cloudRestore,
                    authenticationMethod = authenticationMethod
                ).also {
                    // Leftover bytes after the last field reject the record, which catches a
                    // version number that claims fewer fields than were written.
                    if (data.available() != 0) throw IOException("Trailing Auth V2 bootstrap record data")
                }
            }
    }

    /**
     * Decoded form of the on-disk envelope; wrappedKey is empty in keystore AES mode and holds the
     * RSA-encrypted AES key in wrapped mode.
     */
    internal data class EncryptedEnvelope(
        val mode: Int,
        val wrappedKey: ByteArray,
        val iv: ByteArray,
        val ciphertext: ByteArray
    )

    /**
     * Layout: 4-byte magic, 4-byte version, 1-byte mode, then wrappedKey, iv and ciphertext, each
     * written by writeSized.
     */
    internal object EncryptedEnvelopeCodec {
        fun encode(mode: Int, wrappedKey: ByteArray, iv: ByteArray, ciphertext: ByteArray): ByteArray {
            val output = ByteArrayOutputStream()
            DataOutputStream(output).use {
                it.writeInt(ENVELOPE_MAGIC)
                it.writeInt(ENVELOPE_VERSION)
                // writeByte keeps only the low 8 bits; decode reads it back as 0 to 255, which
                // covers both mode values, 1 and 2.
                it.writeByte(mode)
                it.writeSized(wrappedKey)
                it.writeSized(iv)
                it.writeSized(ciphertext)
            }
            return output.toByteArray()
        }

        /**
         * Each sized field is read with its own cap (1024, 64 and MAX_ENCRYPTED_BYTES bytes), and
         * leftover bytes, a wrong magic or a wrong version reject the envelope. An unknown mode
         * passes here and is rejected in decrypt.
         */
        fun decode(bytes: ByteArray): EncryptedEnvelope =
            DataInputStream(ByteArrayInputStream(bytes)).use { data ->
                if (data.readInt() != ENVELOPE_MAGIC || data.readInt() != ENVELOPE_VERSION) {
                    throw IOException("Unsupported Auth V2 bootstrap envelope")
                }
                EncryptedEnvelope(
                    mode = data.readUnsignedByte(),
                    wrappedKey = data.readSized(1024),
                    iv = data.readSized(64),
                    ciphertext = data.readSized(MAX_ENCRYPTED_BYTES)
                ).also { if (data.available() != 0) throw IOException("Trailing Auth V2 bootstrap envelope data") }
            }
    }

    private companion object {
        const val FILE_NAME = "auth_v2_bootstrap.bin"
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val AES_ALIAS = "LinkAuthV2BootstrapAes"
        const val RSA_ALIAS = "LinkAuthV2BootstrapRsa"
        const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
        const val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
        /**
         * Both magic values are checked as raw ints at the start of the envelope and the record,
         * so a file of another kind fails early.
         */
        const val ENVELOPE_MAGIC = 0x4C415645
        const val RECORD_MAGIC = 0x4C415652
        const val MIN_SUPPORTED_RECORD_VERSION = 1
        /**
         * A new field needs a higher RECORD_VERSION and a matching branch in decode, while
         * MIN_SUPPORTED_RECORD_VERSION keeps version 1 records readable.
         */
        const val RECORD_VERSION = 6
        const val ENVELOPE_VERSION = 1
        const val MODE_KEYSTORE_AES = 1
        const val MODE_RSA_WRAPPED_AES = 2
        const val GCM_TAG_BITS = 128
        const val AES_KEY_BITS = 256
        const val RSA_CERTIFICATE_YEARS = 25
        const val MAX_REQUEST_BYTES = 256 * 1024
        const val MAX_PROFILE_KEY_BYTES = 128
        const val MAX_FCM_TOKEN_BYTES = 16 * 1024
        const val MAX_RESPONSE_BYTES = 256 * 1024
        const val MAX_WRAPPED_KEY_BYTES = 1024
        const val MAX_IV_BYTES = 64
        const val MAX_CIPHERTEXT_BYTES = 2 * 1024 * 1024
        /**
         * Caps both the whole file and the ciphertext inside it at 2,097,152 bytes (2 MiB).
         */
        const val MAX_ENCRYPTED_BYTES = MAX_CIPHERTEXT_BYTES
        /**
         * Changing these bytes would make every stored file fail its GCM tag check.
         */
        val AAD = "link-auth-v2-bootstrap-v1".toByteArray(Charsets.US_ASCII)
    }
}
