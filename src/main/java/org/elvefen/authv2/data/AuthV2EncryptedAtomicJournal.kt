/*
 * Stores one byte array in the app's no-backup directory, encrypted with AES-GCM and written
 * through AtomicFile, so a failed write leaves the earlier contents in place. Each write encrypts
 * the data, wraps the result in a versioned envelope and commits it. Each read enforces the size
 * cap, parses the envelope and decrypts. On API 23 and later the AES key lives in the Android
 * keystore. Earlier versions encrypt with a fresh AES key on each write and store that key
 * RSA-wrapped by a keystore key pair. The public methods are synchronized on the instance, so
 * reads, writes and clears on one object never interleave.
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
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class AuthV2EncryptedAtomicJournal(
  context: Context,
  fileName: String,
  private val aesAlias: String,
  private val rsaAlias: String,
  aad: String,
  private val maxEncryptedBytes: Int
) {
  private val appContext = context.applicationContext
  private val atomicFile = AtomicFile(File(appContext.noBackupFilesDir, fileName))
  /**
   * Bound into every GCM encryption and decryption as AAD, so a journal read with a different aad
   * string fails authentication.
   */
  private val additionalAuthenticatedData = aad.toByteArray(Charsets.US_ASCII)

  @Synchronized
  fun read(): ByteArray? {
    // A missing file means nothing has been stored yet, and it yields null rather than an error.
    if (!atomicFile.baseFile.exists()) return null
    val encrypted = atomicFile.openRead().use { input ->
      val buffer = ByteArrayOutputStream()
      val chunk = ByteArray(8192)
      while (true) {
        val read = input.read(chunk)
        if (read < 0) break
        buffer.write(chunk, 0, read)
        // Checked after each chunk, so an oversized file fails with at most one extra chunk in
        // memory. With a cap of 4096, a 10000-byte file throws once the buffer passes 4096 bytes.
        if (buffer.size() > maxEncryptedBytes) throw java.io.IOException("Encrypted Auth V2 journal is too large")
      }
      buffer.toByteArray()
    }
    // Throws if the envelope is malformed, the key is gone or the GCM tag does not verify.
    return decrypt(encrypted)
  }

  @Synchronized
  fun write(plaintext: ByteArray) {
    val encrypted = encrypt(plaintext)
    // Checked before startWrite, so an oversized result leaves the existing file untouched. The
    // same cap is applied when the file is read back.
    require(encrypted.size <= maxEncryptedBytes) { "Encrypted Auth V2 journal is too large" }
    val output = atomicFile.startWrite()
    try {
      output.write(encrypted)
      // Forces the bytes to storage before finishWrite makes the new file current.
      output.fd.sync()
      atomicFile.finishWrite(output)
    } catch (error: Throwable) {
      // Discards the partial new file so the previous journal stays readable, then rethrows.
      atomicFile.failWrite(output)
      throw error
    }
  }

  @Synchronized
  fun clear() {
    // Only the file is removed; keystore keys stay under their aliases and the next write reuses
    // them.
    atomicFile.delete()
  }

  // API 23+ uses a keystore AES key directly; older versions wrap a fresh AES key with a keystore RSA key.
  private fun encrypt(plaintext: ByteArray): ByteArray =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val cipher = Cipher.getInstance(AES_TRANSFORMATION)
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateAesKey())
      cipher.updateAAD(additionalAuthenticatedData)
      // The cipher picks the IV at init, so the IV has to be saved in the envelope. No key is
      // stored in this mode, which is why the wrapped-key field is empty.
      encodeEnvelope(MODE_KEYSTORE_AES, byteArrayOf(), cipher.iv, cipher.doFinal(plaintext))
    } else {
      // A new data key is made for each write; its raw bytes are RSA-encrypted and stored next to
      // the ciphertext.
      val dataKey = KeyGenerator.getInstance("AES").apply { init(AES_KEY_BITS) }.generateKey()
      val cipher = Cipher.getInstance(AES_TRANSFORMATION)
      cipher.init(Cipher.ENCRYPT_MODE, dataKey)
      cipher.updateAAD(additionalAuthenticatedData)
      val rsaCipher = Cipher.getInstance(RSA_TRANSFORMATION).apply {
        init(Cipher.ENCRYPT_MODE, getOrCreateRsaEntry().certificate.publicKey)
      }
      encodeEnvelope(
        MODE_RSA_WRAPPED_AES,
        rsaCipher.doFinal(dataKey.encoded),
        cipher.iv,
        cipher.doFinal(plaintext)
      )
    }

  private fun decrypt(encrypted: ByteArray): ByteArray {
    val envelope = decodeEnvelope(encrypted)
    // The key path follows the mode recorded in the envelope, not the current API level, so an
    // RSA-wrapped journal still opens after the device reaches API 23 or later.
    val key = when (envelope.mode) {
      MODE_KEYSTORE_AES -> {
        // A keystore-AES envelope is refused below API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) throw IOException("Unsupported keystore envelope")
        keyStore().getKey(aesAlias, null) as? SecretKey
          ?: throw java.io.IOException("Auth V2 AES key is missing")
      }
      MODE_RSA_WRAPPED_AES -> {
        val entry = keyStore().getEntry(rsaAlias, null) as? KeyStore.PrivateKeyEntry
          ?: throw java.io.IOException("Auth V2 RSA key is missing")
        val cipher = Cipher.getInstance(RSA_TRANSFORMATION).apply {
          init(Cipher.DECRYPT_MODE, entry.privateKey)
        }
        SecretKeySpec(cipher.doFinal(envelope.wrappedKey), "AES")
      }
      else -> throw java.io.IOException("Unknown Auth V2 journal mode")
    }
    return Cipher.getInstance(AES_TRANSFORMATION).run {
      // The IV comes from the envelope, and the AAD must match the one used at encryption or
      // doFinal rejects the data.
      init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, envelope.iv))
      updateAAD(additionalAuthenticatedData)
      doFinal(envelope.ciphertext)
    }
  }

  private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

  @RequiresApi(Build.VERSION_CODES.M)
  private fun getOrCreateAesKey(): SecretKey {
    (keyStore().getKey(aesAlias, null) as? SecretKey)?.let { return it }
    val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
    keyGenerator.init(
      KeyGenParameterSpec.Builder(
        aesAlias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    )
    return keyGenerator.generateKey()
  }

  @Suppress("DEPRECATION")
  private fun getOrCreateRsaEntry(): KeyStore.PrivateKeyEntry {
    (keyStore().getEntry(rsaAlias, null) as? KeyStore.PrivateKeyEntry)?.let { return it }
    val start = Calendar.getInstance()
    val end = Calendar.getInstance().apply { add(Calendar.YEAR, RSA_CERTIFICATE_YEARS) }
    val spec = KeyPairGeneratorSpec.Builder(appContext)
      .setAlias(rsaAlias)
      .setSubject(X500Principal("CN=Link Auth V2 Journal"))
      .setSerialNumber(BigInteger.ONE)
      .setStartDate(start.time)
      .setEndDate(end.time)
      .build()
    KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE).run {
      initialize(spec)
      generateKeyPair()
    }
    // The generated pair is not used directly; the entry is read back from the keystore, so the
    // returned value is whatever the alias now holds.
    return keyStore().getEntry(rsaAlias, null) as? KeyStore.PrivateKeyEntry
      ?: throw java.io.IOException("Auth V2 RSA key is missing")
  }

  /**
   * The layout is a magic int, a version int and a mode byte, then the wrapped key, IV and
   * ciphertext, each as an int length followed by its bytes. For example, a keystore-mode journal
   * with a 12-byte IV and 100-byte ciphertext takes 4+4+1+4+0+4+12+4+100 = 133 bytes.
   */
  private fun encodeEnvelope(mode: Int, wrappedKey: ByteArray, iv: ByteArray, ciphertext: ByteArray): ByteArray {
    val stream = ByteArrayOutputStream()
    DataOutputStream(stream).use { output ->
      output.writeInt(ENVELOPE_MAGIC)
      output.writeInt(ENVELOPE_VERSION)
      // Only the low 8 bits are written; decodeEnvelope reads them back with readUnsignedByte.
      output.writeByte(mode)
      output.writeSized(wrappedKey)
      output.writeSized(iv)
      output.writeSized(ciphertext)
    }
    return stream.toByteArray()
  }

  private fun decodeEnvelope(bytes: ByteArray): Envelope = DataInputStream(ByteArrayInputStream(bytes)).use { input ->
    if (input.readInt() != ENVELOPE_MAGIC || input.readInt() != ENVELOPE_VERSION) {
      throw IOException("Unsupported Auth V2 journal envelope")
    }
    val envelope = Envelope(
      mode = input.readUnsignedByte(),
      wrappedKey = input.readSized(MAX_WRAPPED_KEY_BYTES),
      iv = input.readSized(MAX_IV_BYTES),
      ciphertext = input.readSized(maxEncryptedBytes)
    )
    // Bytes left after the ciphertext make the whole journal invalid rather than being ignored.
    if (input.available() != 0) throw IOException("Trailing Auth V2 journal data")
    envelope
  }

  private fun DataOutputStream.writeSized(value: ByteArray) {
    writeInt(value.size)
    write(value)
  }

  private fun DataInputStream.readSized(maxBytes: Int): ByteArray {
    val size = readInt()
    // Negative or oversized lengths are refused before the array is allocated, so a corrupt length
    // cannot request a huge buffer.
    if (size !in 0..maxBytes) throw IOException("Invalid Auth V2 journal field")
    return ByteArray(size).also(::readFully)
  }

  /**
   * wrappedKey is empty in keystore-AES mode.
   */
  class Envelope(
    val mode: Int,
    val wrappedKey: ByteArray,
    val iv: ByteArray,
    val ciphertext: ByteArray
  )

  private companion object {
    const val ANDROID_KEY_STORE = "AndroidKeyStore"
    const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
    const val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
    const val AES_KEY_BITS = 256
    const val GCM_TAG_BITS = 128
    const val RSA_CERTIFICATE_YEARS = 25
    const val ENVELOPE_MAGIC = 0x4C41504A // "LAPJ"
    const val ENVELOPE_VERSION = 1
    const val MODE_KEYSTORE_AES = 1
    const val MODE_RSA_WRAPPED_AES = 2
    const val MAX_WRAPPED_KEY_BYTES = 1024
    const val MAX_IV_BYTES = 64
  }
}
