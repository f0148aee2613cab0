package com.example.data

import com.example.StandInServerRule
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountsSmokeTmpTest {
    @get:Rule val server = StandInServerRule()

    @Test
    fun sdk() = runBlocking {
        val auth = SupabaseClient.client.auth
        auth.signUpWith(Email) { email = "x@y.ir"; password = "secret1" }
        val id = auth.currentUserOrNull()?.id
        assertNotNull(id)
        SupabaseClient.client.postgrest["profiles"].insert(ProfileDto(id!!, "n", "p"))
        val rows = SupabaseClient.client.postgrest["profiles"].select { filter { eq("id", id) } }.decodeList<ProfileDto>()
        assertEquals("n", rows.single().full_name)
        auth.signOut()
        auth.signInWith(Email) { email = "x@y.ir"; password = "secret1" }
        assertEquals(id, auth.currentUserOrNull()?.id)
        println("SMOKE OK " + auth.currentSessionOrNull()?.accessToken)
    }
}
