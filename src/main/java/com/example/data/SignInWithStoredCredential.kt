/*
 * Signs the user in through the Supabase email-and-password provider.
 */
package com.example.data

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email

/** Logs in using email + stored password. */
suspend fun signInWithStoredCredential(user: User, storedCredential: String) {
    SupabaseClient.client.auth.signInWith(Email) {
        email = user.email
        // The password comes from the caller, not from the User object.
        password = storedCredential
    }
}
