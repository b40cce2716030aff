/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, a device feature that Robolectric and the start
 * command don't have. A plain java.security.Provider of the same name: its KeyStore keeps secret keys in
 * memory (for the life of the process; nothing is hardware-backed), and its AES KeyGenerator stores each
 * key it makes under the alias of the KeyGenParameterSpec it was initialised with, as the device's does.
 * Installed by [installAndroidKeyStoreStandIn] (tests and StartApp).
 */
package keystore.stub

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

const val ANDROID_KEY_STORE = "AndroidKeyStore"

/** Registers the stand-in provider (again, if an earlier class loader registered another copy). */
fun installAndroidKeyStoreStandIn() {
  val installed = Security.getProvider(ANDROID_KEY_STORE)
  if (installed is AndroidKeyStoreStandIn) return
  if (installed != null) Security.removeProvider(ANDROID_KEY_STORE)
  Security.addProvider(AndroidKeyStoreStandIn())
}

class AndroidKeyStoreStandIn : Provider(ANDROID_KEY_STORE, "1.0", "in-memory stand-in for the Android keystore") {
  init {
    put("KeyStore.$ANDROID_KEY_STORE", MemoryKeyStore::class.java.name)
    put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
  }

  private class Entry(val key: Key, val created: Date)

  /** The keys of the process, shared by every KeyStore instance as on the device. */
  private companion object {
    val entries = ConcurrentHashMap<String, Entry>()
  }

  class MemoryKeyStore : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      entries[alias] = Entry(key, Date())
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("the keystore takes keys, not encoded bytes")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("the stand-in keeps secret keys only")
    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
    override fun engineSize(): Int = entries.size
    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
      throw UnsupportedOperationException("the Android keystore is not stored to a stream")
    override fun engineLoad(stream: InputStream?, password: CharArray?) {
      // As on the device: load(null) opens the keystore; there is nothing to read.
      require(stream == null) { "the Android keystore is loaded with null" }
    }
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
      (entries[alias]?.key as? SecretKey)?.let { KeyStore.SecretKeyEntry(it) }
  }

  /** AES keys of the size the spec asks (256 bits when it names none), kept under the spec's alias. */
  class AesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
      throw IllegalStateException("the Android keystore needs a KeyGenParameterSpec")

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      // Read by name: the spec class may come from another class loader (Robolectric's sandboxes).
      val spec = params.javaClass
      require(spec.name == "android.security.keystore.KeyGenParameterSpec") { "expected a KeyGenParameterSpec, got ${spec.name}" }
      alias = spec.getMethod("getKeystoreAlias").invoke(params) as String
      val size = spec.getMethod("getKeySize").invoke(params) as Int
      bits = if (size > 0) size else 256
      require(bits in setOf(128, 192, 256)) { "unsupported AES key size $bits" }
      if (random != null) this.random = random
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) =
      throw IllegalStateException("the Android keystore needs a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
      val alias = checkNotNull(alias) { "KeyGenerator not initialised" }
      val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
      entries[alias] = Entry(key, Date())
      return key
    }
  }
}
