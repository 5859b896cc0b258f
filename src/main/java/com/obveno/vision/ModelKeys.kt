/*
 * Gives the native core three callbacks for model-key wrapping and the directory path it may cache
 * in. The callbacks publish a Base64 RSA public key held in the Android Keystore, decrypt Base64
 * RSA-OAEP blobs with the matching private key, and return an app-check token from a
 * caller-supplied source. `entry()` creates the key pair on first use and reuses it afterwards.
 * Each failure in a callback is reported to telemetry and comes back as null, so no exception
 * reaches the native caller.
 */
package com.obveno.vision

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.obveno.vision.internal.BoardJni
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/** Installs the Keystore-backed hooks the native core uses for model-key wrapping. */
@Suppress("TooGenericExceptionCaught", "SwallowedException")
internal object ModelKeys {
    private const val ALIAS = "obveno_model_key_wrapping"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "RSA/ECB/OAEPPadding"
    private const val KEY_SIZE = 2048
    /**
     * SHA-1 for both the OAEP digest and MGF1. This matches the only digest the key is generated
     * for in `entry()`, so the Keystore allows the decrypt.
     */
    private val OAEP_SHA1 = OAEPParameterSpec(
        "SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT,
    )

    @Volatile
    private var tokenSource: (() -> String?)? = null

    /**
     * Each call replaces the token source that `Hooks.appCheckToken` reads later. Passing null
     * makes that hook return null.
     */
    fun install(context: Context, appCheckToken: (() -> String?)? = null) {
        tokenSource = appCheckToken
        val cache = File(context.noBackupFilesDir, "model-key")
        BoardJni.setModelKeys(Hooks, cache.path)
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /**
     * The stored pair is reused only when both the private key and its certificate exist.
     * Otherwise a new 2048-bit decrypt-only pair is generated under the same alias and kept by the
     * Keystore.
     */
    private fun entry(): KeyPair {
        val ks = keyStore()
        val privateKey = ks.getKey(ALIAS, null) as PrivateKey?
        val publicCert = ks.getCertificate(ALIAS)
        if (privateKey != null && publicCert != null) return KeyPair(publicCert.publicKey, privateKey)

        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_DECRYPT,
        )
            .setKeySize(KEY_SIZE)
            .setDigests(KeyProperties.DIGEST_SHA1)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .build()
        generator.initialize(spec)
        return generator.generateKeyPair()
    }

    private object Hooks {
        fun publicKey(): String? = runCatching {
            Base64.encodeToString(entry().public.encoded, Base64.NO_WRAP)
        }.onFailure { VisionTelemetry.emit(TelemetryEvent.MODEL_KEY_LOOKUP_FAILED, it) }.getOrNull()

        /**
         * Any failure deletes the alias, so the next `entry()` generates a fresh pair. Any key
         * wrapped for the old public key can no longer be unwrapped.
         */
        fun unwrap(wrapped: String): ByteArray? = try {
            Cipher.getInstance(TRANSFORMATION).run {
                init(Cipher.DECRYPT_MODE, entry().private, OAEP_SHA1)
                doFinal(Base64.decode(wrapped, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            VisionTelemetry.emit(TelemetryEvent.MODEL_KEY_UNWRAP_FAILED, e)
            // A wrapped key that will not unwrap leaves the stored pair unusable: evict it so the next
            // registration provisions a fresh one.
            runCatching { keyStore().deleteEntry(ALIAS) }
            null
        }

        /**
         * Null when no source was installed or the source throws.
         */
        fun appCheckToken(): String? = runCatching { tokenSource?.invoke() }.getOrNull()
    }
}
