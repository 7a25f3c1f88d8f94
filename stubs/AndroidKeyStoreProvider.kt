// Stand-in for the device keystore ("AndroidKeyStore"), which the Robolectric host lacks: a JCA
// provider with an in-memory KeyStoreSpi and AES / HmacSHA256 key generators, so that MasterKey and
// EncryptedSharedPreferences run unchanged. Keys are plain SecretKeySpec values held in memory.
// Registered for every test run through stubs/keystore.security (surefire's argLine).
package gov.ixlelin.alwarsampada.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", InMemoryKeyStore::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
        put("KeyGenerator.HmacSHA256", HmacKeyGenerator::class.java.name)
    }

    companion object {
        val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(LinkedHashMap())
    }
}

class InMemoryKeyStore : KeyStoreSpi() {
    private val keys = AndroidKeyStoreProvider.keys

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Gives the current time on every call, whereas the device keystore returns the date the entry
     * was created.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
        throw UnsupportedOperationException()
    /**
     * Throws here, whereas the device keystore accepts trusted certificate entries.
     */
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

/** Reads the alias and size from the KeyGenParameterSpec, which lives in Robolectric's sandbox. */
open class StandInKeyGenerator(private val algorithm: String, private var bits: Int) : KeyGeneratorSpi() {
    private var alias: String? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
    override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        if (size > 0) bits = size
        engineInit(random)
    }

    override fun engineGenerateKey(): SecretKey {
        val bytes = ByteArray(bits / 8).also { random.nextBytes(it) }
        val key = SecretKeySpec(bytes, algorithm)
        alias?.let { AndroidKeyStoreProvider.keys[it] = key }
        return key
    }
}

class AesKeyGenerator : StandInKeyGenerator("AES", 256)
class HmacKeyGenerator : StandInKeyGenerator("HmacSHA256", 256)
