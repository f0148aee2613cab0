/*
 * Rebuilds the signed-in user from session flows and cached values, preferring the local database
 * row, and pairs it with a resolved remote user id. Each field takes the flow value first and the
 * cached user's field second.
 */
package com.example

import android.content.Context
import com.example.data.SubscriptionManager
import com.example.data.User
import com.example.data.UserDao
import com.example.data.UserSessionManager
import com.example.data.VakilinoWordpressPaymentService
import kotlinx.coroutines.flow.first

suspend fun restoredPair(
    sessionManager: UserSessionManager,
    userDao: UserDao,
    context: Context
): Pair<User, String?>? {
    val loggedIn = sessionManager.isLoggedInFlow.first()
    // Returns null only when the session is logged out and there is also no cached user.
    if (!loggedIn && sessionManager.getCachedUser() == null) return null
    val email = sessionManager.emailFlow.first() ?: sessionManager.getCachedUser()?.email.orEmpty()
    val fullName = sessionManager.fullNameFlow.first() ?: sessionManager.getCachedUser()?.fullName.orEmpty()
    val phone = sessionManager.phoneNumberFlow.first() ?: sessionManager.getCachedUser()?.phoneNumber.orEmpty()
    val uid = sessionManager.userIdFlow.first().orEmpty()
    var restored = if (email.isNotEmpty()) userDao.getUserByEmail(email) else null
    if (restored == null && (email.isNotEmpty() || fullName.isNotEmpty() || uid.isNotEmpty())) {
        // Builds a fallback user: a non-numeric id such as "abc" becomes 1L, and an empty name
        // gets the default display name.
        restored = User(
            uid.toLongOrNull() ?: 1L,
            fullName.ifEmpty { "کاربر وکیلینو" },
            phone,
            email,
            ""
        )
    }
    val sub = SubscriptionManager.getInstance(context)
    // Any exception from the payment service becomes null here.
    val triBrain = runCatching { VakilinoWordpressPaymentService.getInstance(context).getCurrentUserId() }.getOrNull()
    val cachedSupabase = sessionManager.getCachedSupabaseUserId()
    // Valid UUIDs win first, then any non-blank id, finally the e-mail address
    val resolvedSupabase = when {
        sub.isValidUuid(triBrain) -> triBrain
        sub.isValidUuid(cachedSupabase) -> cachedSupabase
        sub.isValidUuid(uid) -> uid
        !triBrain.isNullOrBlank() -> triBrain
        cachedSupabase.isNullOrBlank() -> uid.ifBlank { email.ifBlank { null } }
        else -> cachedSupabase
    }
    return if (restored != null) Pair(restored, resolvedSupabase) else null
}
