/*
 * Encrypted values are stored as ENC_PREFIX plus Base64 of the 12-byte GCM IV, followed by the
 * ciphertext with its tag. The key is resolved lazily once per process and used for both
 * directions. Password hashes are self-describing strings that carry their own iteration count and
 * salt, so verifyPassword needs nothing else.
 */
package com.example.util

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec

/** AES-GCM encryption of stored secrets and salted password hashes. */
object SecurityUtils {
    /**
     * The prefix marks a value as encrypted. It makes encryptSensitiveData a no-op on its own
     * output and lets decryptSensitiveData pass older unprefixed values through.
     */
    const val ENC_PREFIX = "ENC_GCM_V1:"
    private const val KEY_ALIAS = "vakilino_secure_prefs_key"
    private const val HASH_PREFIX = "v2$"
    private const val PBKDF2_ITERATIONS = 10_000
    private val random = SecureRandom()

    // The key lives in AndroidKeyStore on a device; where that provider is absent (a JVM host),
    // a process-wide AES key is used instead.
    private val key: SecretKey by lazy {
        runCatching {
            // The first use on a device creates the key under KEY_ALIAS; later uses fetch that
            // same key.
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (ks.getKey(KEY_ALIAS, null) as? SecretKey) ?: run {
                val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
                KeyGenerator.getInstance("AES", "AndroidKeyStore").apply { init(spec) }.generateKey()
            }
        }.getOrElse { KeyGenerator.getInstance("AES").apply { init(256) }.generateKey() }
    }

    fun encryptSensitiveData(plain: String): String {
        if (plain.startsWith(ENC_PREFIX)) return plain
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher generates a fresh random one for each call, and
        // cipher.iv reads it back.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val out = cipher.iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return ENC_PREFIX + Base64.encodeToString(out, Base64.NO_WRAP)
    }

    /** Values without the prefix (legacy plain text) come back unchanged; undecryptable ones as "". */
    fun decryptSensitiveData(stored: String): String {
        if (!stored.startsWith(ENC_PREFIX)) return stored
        return runCatching {
            val bytes = Base64.decode(stored.removePrefix(ENC_PREFIX), Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV, the rest is ciphertext plus the 128-bit tag. A wrong
            // key, bad Base64 or an altered tag throws and yields "".
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
            String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
        }.getOrDefault("")
    }

    /** "v2$<iterations>$<salt b64>$<hash b64>" (PBKDF2-HMAC-SHA256). */
    fun hashPassword(password: String): String {
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val hash = pbkdf2(password, salt, PBKDF2_ITERATIONS)
        return "$HASH_PREFIX$PBKDF2_ITERATIONS$${b64(salt)}$${b64(hash)}"
    }

    /** Accepts "v2$" hashes and legacy unsalted SHA-256 hex. */
    fun verifyPassword(password: String, stored: String): Boolean {
        if (stored.startsWith(HASH_PREFIX)) {
            // "v2$10000$salt$hash" splits into "v2", "10000", salt and hash; Base64 has no '$', so
            // a well-formed value gives exactly four parts.
            val parts = stored.split('$')
            if (parts.size != 4) return false
            // The count is taken from the stored value, so hashes made with another iteration
            // count still verify.
            val iterations = parts[1].toIntOrNull() ?: return false
            val salt = Base64.decode(parts[2], Base64.NO_WRAP)
            val expected = Base64.decode(parts[3], Base64.NO_WRAP)
            return MessageDigest.isEqual(pbkdf2(password, salt, iterations), expected)
        }
        // 64 hex characters are the 32 bytes of a SHA-256 digest; the comparison ignores case.
        if (stored.length == 64 && stored.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) {
            val hex = MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            return MessageDigest.isEqual(hex.toByteArray(), stored.lowercase().toByteArray())
        }
        return false
    }

    private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
