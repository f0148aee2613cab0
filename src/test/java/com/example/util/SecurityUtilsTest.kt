/*
 * Checks SecurityUtils' password hashing and its encryption of stored values. New hashes carry a
 * v2$ prefix and a salt, so hashing the same password twice gives different strings, and both
 * still verify. An old unsalted SHA-256 hex digest is also accepted. Encrypted values carry
 * ENC_PREFIX and decrypt back to the input. Text without the prefix comes back unchanged, while a
 * prefixed value that cannot be decrypted gives an empty string.
 */
package com.example.util

import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityUtilsTest {
    @Test
    fun passwordHashesAndStoredSecrets() {
        val hash = SecurityUtils.hashPassword("رمز-1234")
        assertTrue(hash.startsWith("v2$"))
        assertNotEquals(hash, SecurityUtils.hashPassword("رمز-1234")) // salted
        assertTrue(SecurityUtils.verifyPassword("رمز-1234", hash))
        assertFalse(SecurityUtils.verifyPassword("رمز-1235", hash))
        // Legacy unsalted SHA-256 hex is still accepted.
        val legacy = MessageDigest.getInstance("SHA-256").digest("old".toByteArray()).joinToString("") { "%02x".format(it) }
        // The legacy digest is uppercased here, so verification must accept hex in either case.
        assertTrue(SecurityUtils.verifyPassword("old", legacy.uppercase()))
        assertFalse(SecurityUtils.verifyPassword("new", legacy))

        val enc = SecurityUtils.encryptSensitiveData("user@vakil.ir")
        assertTrue(enc.startsWith(SecurityUtils.ENC_PREFIX))
        assertEquals("user@vakil.ir", SecurityUtils.decryptSensitiveData(enc))
        // Legacy plain text comes back as it is, so callers can re-encrypt it.
        assertEquals("plain", SecurityUtils.decryptSensitiveData("plain"))
        // A prefixed value that does not decrypt gives an empty string, unlike unprefixed text,
        // which is returned as it is.
        assertEquals("", SecurityUtils.decryptSensitiveData(SecurityUtils.ENC_PREFIX + "AAAA"))
    }
}
