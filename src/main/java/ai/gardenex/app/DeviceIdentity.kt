/*
 * Returns the Base64 public key of an EC signing key pair held in the Android keystore, creating
 * the pair on first use and reusing it by alias afterwards.
 */
package ai.gardenex.app

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec

object DeviceIdentity {
    private const val ALIAS = "uvpn_device_identity_v1"

    fun publicKey(): String {
        val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Generation runs only when the alias is absent, so every later call returns the same key.
        if (!keystore.containsAlias(ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(
                    KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    )
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setUserAuthenticationRequired(false)
                        .build(),
                )
            }.generateKeyPair()
        }
        // The key is read from the certificate stored under the alias, and a null certificate
        // throws IllegalStateException.
        val certificate = checkNotNull(keystore.getCertificate(ALIAS)) { "Device identity could not be created" }
        // NO_WRAP keeps the encoded key on one line.
        return Base64.encodeToString(certificate.publicKey.encoded, Base64.NO_WRAP)
    }
}
