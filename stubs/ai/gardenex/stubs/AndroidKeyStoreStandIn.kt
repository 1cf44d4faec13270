// Stand-in for Android's "AndroidKeyStore" security provider, used by the start and the tests.
package ai.gardenex.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Robolectric has no AndroidKeyStore. This provider registers a KeyStore and an EC
 * KeyPairGenerator under that name: keys come from another provider's EC generator and are kept
 * in memory under the spec's alias, and the KeyStore hands out a certificate carrying the public
 * half, which is what DeviceIdentity reads.
 */
object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    private val entries = ConcurrentHashMap<String, Pair<KeyPair, Date>>()

    /** Adds the provider unless one named [NAME] is already installed. */
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
        init {
            // The services build their engines directly: no class is looked up by name through
            // Robolectric's class loader.
            putService(object : Service(this, "KeyStore", NAME, StandInKeyStore::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StandInKeyStore()
            })
            putService(object : Service(this, "KeyPairGenerator", "EC", StandInGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StandInGenerator()
            })
        }
    }

    /** A certificate that only carries a public key. */
    private class StandInCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * getEncoded gives only the public key's encoding, and both verify methods throw.
         * Android's keystore hands out a self-signed X509Certificate that can be verified, while
         * this class is not an X509Certificate, so a cast to one fails here.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString() = "StandInCertificate(${key.algorithm})"
        override fun getPublicKey() = key
    }

    /**
     * Takes Android's KeyGenParameterSpec, read by reflection so that a spec from another
     * Robolectric sandbox's class loader works too.
     */
    private class StandInGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var curve = ECGenParameterSpec("secp256r1")

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the alias and an EC curve are read from the spec, while Android's keystore also
            // enforces purposes, digests and authentication settings. The keys are plain in-memory
            // keys from another provider rather than keys kept inside the keystore.
            val get = { name: String -> params?.javaClass?.methods?.firstOrNull { it.name == name }?.invoke(params) }
            alias = get("getKeystoreAlias") as? String
                ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
            (get("getAlgorithmParameterSpec") as? ECGenParameterSpec)?.let { curve = it }
        }

        override fun generateKeyPair(): KeyPair {
            val name = checkNotNull(alias) { "not initialized" }
            // Inside Robolectric, SunEC's generator cannot be built and Conscrypt's is used.
            val other = Security.getProviders("KeyPairGenerator.EC").first { it.name != NAME }
            val keys = KeyPairGenerator.getInstance("EC", other).apply { initialize(curve) }.generateKeyPair()
            entries[name] = keys to Date()
            return keys
        }
    }

    /** Reads the shared entries; keys only come in through the generator. */
    private class StandInKeyStore : KeyStoreSpi() {
        private fun no(): Nothing = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = no()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { StandInCertificate(it.first.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String) = entries[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = no()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?) =
            entries.entries.firstOrNull { it.value.first.public == cert?.publicKey }?.key
    }
}
