/*
 * Checks GoogleSheetsClient's user mirror: before a URL is saved, verifyUserOnSheet returns null,
 * and after saveSheetsUrl the URL is stored encrypted. Once it is set, a first registration
 * succeeds, the same registration a second time returns false, and verification matches an email
 * typed with different case but rejects a wrong hash.
 */
package com.example.data

import androidx.test.core.app.ApplicationProvider
import com.example.StandInServerRule
import com.example.util.SecurityUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleSheetsMirrorTest {
    @get:Rule val server = StandInServerRule()
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun mirrorIsOffUntilAUrlIsSetThenRegistersAndChecksLogins() = runBlocking {
        // null, not false, is how "no URL set" differs from a failed check.
        assertNull(GoogleSheetsClient.verifyUserOnSheet(ctx, "a@b.ir", "h"))

        GoogleSheetsClient.saveSheetsUrl(ctx, "https://script.google.com/macros/s/test/exec")
        assertTrue(ctx.getSharedPreferences("google_sheets_prefs", 0).getString("sheets_webapp_url", "")!!.startsWith(SecurityUtils.ENC_PREFIX))
        val hash = SecurityUtils.hashPassword("secret1")
        assertTrue(GoogleSheetsClient.registerUserOnSheet(ctx, "علی", "09120000000", "a@b.ir", hash))
        assertEquals(false, GoogleSheetsClient.registerUserOnSheet(ctx, "علی", "09120000000", "a@b.ir", hash))
        assertEquals(true, GoogleSheetsClient.verifyUserOnSheet(ctx, "A@b.ir", hash))
        assertEquals(false, GoogleSheetsClient.verifyUserOnSheet(ctx, "a@b.ir", "wrong"))
    }
}
