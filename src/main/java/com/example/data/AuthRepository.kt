package com.example.data

import android.content.Context
import android.util.Log
import com.example.util.NetworkUtils
import com.example.util.SecurityUtils
import com.example.util.UserProfilePhotoManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AuthRepository(
    private val context: Context,
    internal val userDao: UserDao,
    internal val sessionManager: UserSessionManager
) {
    /**
     * Optional override for Supabase email sign-in.
     * When non-null, [login] and [verifyCurrentPassword] use this instead of live Supabase credentials.
     */
    internal var testSignInOverride: (suspend (email: String, password: String) -> String?)? = null

    /**
     * Registers the user on Supabase Auth, creates the profile row and caches the user locally.
     */
    suspend fun register(
        fullName: String,
        email: String,
        phoneNumber: String,
        passwordRaw: String
    ): AuthResult = withContext(Dispatchers.IO) {
        // Checked before any remote call so an offline attempt never starts a sign-up.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return@withContext AuthResult.Error("اتصال اینترنت برقرار نیست. لطفاً اتصال اینترنت گوشی خود را بررسی کنید.")
        }

        try {
            // 1. Sign up with Supabase Auth: create user
            // The new user comes back only when the project asks for email confirmation; then no
            // session exists yet.
            val awaitingConfirmation = SupabaseClient.client.auth.signUpWith(Email) {
                this.email = email
                this.password = passwordRaw
            }
            
            // 2. Retrieve user id
            val supabaseUserId = SupabaseClient.client.auth.currentUserOrNull()?.id
            // With no current user after sign-up, this stops before any profile row, local row or
            // session is written. An account that awaits email confirmation is reported as made.
            if (supabaseUserId == null) {
                return@withContext AuthResult.Error(
                    if (awaitingConfirmation != null) "حساب شما ساخته شد. لطفاً ابتدا ایمیل خود را تایید کنید و سپس وارد شوید."
                    else "شناسه کاربر از سرور دریافت نشد."
                )
            }

            val profile = ProfileDto(
                id = supabaseUserId,
                full_name = fullName,
                phone = phoneNumber
            )

            // 3. Create profile row in Supabase
            SupabaseClient.client.postgrest["profiles"].insert(profile)

            // 4. Hash password and cache user locally
            val hashedPass = SecurityUtils.hashPassword(passwordRaw)
            
            // Reuse the local user if one already exists for this email
            var existingLocal = userDao.getUserByEmail(email)
            // An existing row for this email is reused and updated with the new name, phone and
            // hash, matching the session and the returned User.
            val localId = if (existingLocal != null) {
                userDao.updateUser(
                    id = existingLocal.id,
                    fullName = fullName,
                    phoneNumber = phoneNumber,
                    passwordHash = hashedPass
                )
                existingLocal.id
            } else {
                val newLocalUser = User(
                    fullName = fullName,
                    phoneNumber = phoneNumber,
                    email = email,
                    passwordHash = hashedPass
                )
                userDao.insertUser(newLocalUser)
            }
            
            // Built from the arguments rather than read back; it carries the same values that were
            // stored.
            val localUser = User(
                id = localId,
                fullName = fullName,
                phoneNumber = phoneNumber,
                email = email,
                passwordHash = hashedPass
            )
            
            // Update session with Supabase remote UUID as the source of truth
            sessionManager.saveSession(
                userId = supabaseUserId,
                fullName = fullName,
                email = email,
                phoneNumber = phoneNumber
            )
            
            return@withContext AuthResult.Success(localUser)
        } catch (e: Exception) {
            Log.e("AuthRepository", "Registration error", e)
            val rawMsg = e.localizedMessage ?: e.message ?: ""
            // Connectivity is checked again because the failure may come from the connection
            // dropping mid-call. Classification matches the exception's message text, so a
            // reworded library message falls through to the generic branch.
            val err = if (!NetworkUtils.isNetworkAvailable(context) || 
                rawMsg.contains("Unable to resolve host", ignoreCase = true) ||
                rawMsg.contains("ConnectException", ignoreCase = true) ||
                rawMsg.contains("SocketTimeoutException", ignoreCase = true) ||
                rawMsg.contains("UnknownHostException", ignoreCase = true) ||
                rawMsg.contains("Failed to connect", ignoreCase = true) ||
                rawMsg.contains("Network request failed", ignoreCase = true)
            ) {
                "اتصال اینترنت برقرار نیست. لطفاً اتصال اینترنت گوشی خود را بررسی کنید."
            } else if (rawMsg.contains("over_email_send_rate_limit")) {
                "درخواست‌های ثبت‌نام بیش از حد مجاز است. لطفاً چند ثانیه صبر کنید و دوباره امتحان کنید."
            } else if (rawMsg.contains("User already registered") || rawMsg.contains("user_already_exists")) {
                "کاربری با این ایمیل قبلاً ثبت نام کرده است."
            } else {
                "خطا در ثبت‌نام: $rawMsg"
            }
            return@withContext AuthResult.Error(err)
        }
    }

    /**
     * Signs the user in on Supabase, fetches the profile row and caches the user locally.
     */
    suspend fun login(email: String, passwordRaw: String): AuthResult = withContext(Dispatchers.IO) {
        // With an override set, no network check or profile fetch happens. The name and phone are
        // fixed values, and a null id from the override means rejected credentials.
        val override = testSignInOverride
        if (override != null) {
            val supabaseId = override(email, passwordRaw)
                ?: return@withContext AuthResult.Error("ایمیل یا رمز عبور اشتباه است.")
            val hashedPass = SecurityUtils.hashPassword(passwordRaw)
            val fullName = "کاربر تستی"
            val phone = "09123456789"
            val existingLocal = userDao.getUserByEmail(email)
            val localId = if (existingLocal != null) {
                // A stored hash starting with "v2$" is kept as is; any other stored hash is
                // replaced by the hash of the password just accepted. The returned User still
                // carries the fresh hash in both cases.
                val passwordHash = if (existingLocal.passwordHash.startsWith("v2\$")) {
                    existingLocal.passwordHash
                } else {
                    hashedPass
                }
                userDao.updateUser(
                    id = existingLocal.id,
                    fullName = fullName,
                    phoneNumber = phone,
                    passwordHash = passwordHash
                )
                existingLocal.id
            } else {
                userDao.insertUser(
                    User(
                        fullName = fullName,
                        phoneNumber = phone,
                        email = email,
                        passwordHash = hashedPass
                    )
                )
            }
            val localUser = User(
                id = localId,
                fullName = fullName,
                phoneNumber = phone,
                email = email,
                passwordHash = hashedPass
            )
            sessionManager.saveSession(
                userId = supabaseId,
                fullName = fullName,
                email = email,
                phoneNumber = phone
            )
            return@withContext AuthResult.Success(localUser)
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return@withContext AuthResult.Error("اتصال اینترنت برقرار نیست. لطفاً اتصال اینترنت گوشی خود را بررسی کنید.")
        }

        try {
            // 1. Sign in with email/password — verifies credentials on server.
            SupabaseClient.client.auth.signInWith(Email) {
                this.email = email
                this.password = passwordRaw
            }

            val supabaseUser = SupabaseClient.client.auth.currentUserOrNull()
            val supabaseUserId = supabaseUser?.id
                ?: return@withContext AuthResult.Error("شناسه کاربر یافت نشد.")

            // 2. Fetch profile row.
            // If the profile fetch fails, fall back to the cached local values, or to defaults,
            // rather than rejecting an otherwise valid sign-in.
            var profileFetchFailed = false
            val profile = try {
                // A missing row yields null through firstOrNull and falls back to the defaults
                // below; a failed query is caught and falls back to the cached local values first.
                SupabaseClient.client.postgrest["profiles"]
                    .select {
                        filter { eq("id", supabaseUserId) }
                    }
                    .decodeList<ProfileDto>()
                    .firstOrNull()
            } catch (profileErr: Exception) {
                Log.e("AuthRepository", "Failed to fetch profile", profileErr)
                profileFetchFailed = true
                null
            }

            var existingLocal = userDao.getUserByEmail(email)
            val cachedForFallback = if (profileFetchFailed) existingLocal else null
            val fullName = profile?.full_name ?: cachedForFallback?.fullName ?: "کاربر"
            val phone = profile?.phone ?: cachedForFallback?.phoneNumber ?: ""

            // 3. Cache user locally
            val hashedPass = SecurityUtils.hashPassword(passwordRaw)
            val localId = if (existingLocal == null) {
                val newLocalUser = User(
                    fullName = fullName,
                    phoneNumber = phone,
                    email = email,
                    passwordHash = hashedPass
                )
                userDao.insertUser(newLocalUser)
            } else {
                // Keep a "v2$" hash only if it matches the password just verified by the server,
                // otherwise overwrite with the hash of that password.
                val passwordHash = if (existingLocal.passwordHash.startsWith("v2\$") &&
                    SecurityUtils.verifyPassword(passwordRaw, existingLocal.passwordHash)
                ) {
                    existingLocal.passwordHash
                } else {
                    hashedPass
                }
                userDao.updateUser(
                    id = existingLocal.id,
                    fullName = fullName,
                    phoneNumber = phone,
                    passwordHash = passwordHash
                )
                existingLocal.id
            }

            val localUser = User(
                id = localId,
                fullName = fullName,
                phoneNumber = phone,
                email = email,
                passwordHash = hashedPass
            )

            // Update session with Supabase remote UUID as source of truth
            sessionManager.saveSession(
                userId = supabaseUserId,
                fullName = fullName,
                email = email,
                phoneNumber = phone
            )
            
            // 5. Try to fetch avatar from metadata and save locally
            try {
                val meta = supabaseUser?.userMetadata
                val fetchedBase64 = (meta?.get("avatar_base64") as? JsonPrimitive)
                    ?.content
                if (!fetchedBase64.isNullOrBlank()) {
                    UserProfilePhotoManager.syncRemoteAvatarIfNeeded(
                        context,
                        email,
                        null,
                        supabaseUserId,
                        fetchedBase64
                    )
                }
            } catch (avatarErr: Exception) {
                Log.w("AuthRepository", "Could not restore remote avatar on login", avatarErr)
            }
            
            // Restore remote AI personalization if exists
            try {
                val meta = supabaseUser?.userMetadata
                if (meta != null) {
                    // A missing key gives "". A non-primitive value makes jsonPrimitive throw, and
                    // the catch below then skips the whole personalization restore.
                    fun extractMeta(key: String): String {
                        val element = meta[key] ?: return ""
                        return if (element is JsonPrimitive) element.content else element.jsonPrimitive.content
                    }

                    val remoteNickname = extractMeta("ai_nickname")
                    val remoteOccupation = extractMeta("ai_occupation")
                    val remoteMoreAboutYou = extractMeta("ai_more_about_you")
                    val remoteCustomInstructions = extractMeta("ai_custom_instructions")

                    // Only saved when at least one value is non-blank. When saved, all four are
                    // written, blanks included.
                    if (remoteNickname.isNotBlank() || remoteOccupation.isNotBlank() || remoteMoreAboutYou.isNotBlank() || remoteCustomInstructions.isNotBlank()) {
                        val manager = UserProfileManager(context)
                        manager.savePersonalizationForUser(
                            email = email,
                            nickname = remoteNickname,
                            occupation = remoteOccupation,
                            moreAboutYou = remoteMoreAboutYou,
                            customInstructions = remoteCustomInstructions
                        )
                        Log.d("AuthRepository", "Restored remote AI personalization for user $email on login")
                    }
                }
            } catch (e: Exception) {
                Log.w("AuthRepository", "Could not restore remote AI personalization on login", e)
            }

            return@withContext AuthResult.Success(localUser)
        } catch (e: Exception) {
            Log.e("AuthRepository", "Login error", e)
            val rawMsg = e.localizedMessage ?: e.message ?: ""
            // Same classification as in register: network state first, then substrings of the
            // message. Anything unmatched is shown with the raw message appended.
            val err = if (!NetworkUtils.isNetworkAvailable(context) || 
                rawMsg.contains("Unable to resolve host", ignoreCase = true) ||
                rawMsg.contains("ConnectException", ignoreCase = true) ||
                rawMsg.contains("SocketTimeoutException", ignoreCase = true) ||
                rawMsg.contains("UnknownHostException", ignoreCase = true) ||
                rawMsg.contains("Failed to connect", ignoreCase = true) ||
                rawMsg.contains("Network request failed", ignoreCase = true)
            ) {
                "اتصال اینترنت برقرار نیست. لطفاً اتصال اینترنت گوشی خود را بررسی کنید."
            } else if (rawMsg.contains("Invalid login credentials")) {
                "ایمیل یا رمز عبور اشتباه است."
            } else if (rawMsg.contains("Email not confirmed")) {
                "لطفاً ابتدا ایمیل خود را تایید کنید."
            } else {
                "خطا در ورود به حساب: $rawMsg"
            }
            return@withContext AuthResult.Error(err)
        }
    }

    /** Verified Supabase Auth email (JWT), then session email, then cached session. */
    fun getAuthenticatedEmail(): String? {
        // Failures reading the Auth state count as "no email", so the cached session is consulted
        // instead of throwing.
        val fromSupabase = runCatching {
            SupabaseClient.client.auth.currentUserOrNull()?.email
                ?: SupabaseClient.client.auth.currentSessionOrNull()?.user?.email
        }.getOrNull()
        if (!fromSupabase.isNullOrBlank()) {
            return fromSupabase.trim()
        }
        return runCatching { sessionManager.getCachedUser()?.email?.takeIf { it.isNotBlank() } }
            .getOrNull()
    }

    /**
     * Supabase Auth UUID for the signed-in user.
     *
     * Primary: Supabase Auth JWT (`auth.uid()` in SQL / `auth.currentUserOrNull()?.id` in Kotlin).
     * Fallbacks: the WordPress payment service user id, then the cached session user id.
     */
    fun getCurrentSupabaseUserId(): String? {
        val jwt = runCatching {
            SupabaseClient.client.auth.currentUserOrNull()?.id
                ?: SupabaseClient.client.auth.currentSessionOrNull()?.user?.id
        }.getOrNull()
        if (!jwt.isNullOrBlank()) {
            return jwt.trim()
        }
        // Tried only when the Auth client has no user id.
        val wpUuid = runCatching {
            VakilinoWordpressPaymentService.getInstance(context).getCurrentUserId()
        }.getOrNull()
        if (!wpUuid.isNullOrBlank()) {
            return wpUuid.trim()
        }
        // Blank, "0", "null" and ids starting with "usr_" are all treated as no id, giving null.
        return runCatching {
            sessionManager.getCachedSupabaseUserId()
                ?.trim()
                ?.takeIf { it.isNotBlank() && it != "0" && it != "null" && !it.startsWith("usr_") }
        }.getOrNull()
    }

    /**
     * Clears avatar_base64 from the signed-in user's metadata and the local photo,
     * see [cleanseAvatarMetadataInternal].
     */
    suspend fun cleanseAvatarMetadata(): Result<Boolean> = withContext(Dispatchers.IO) {
        cleanseAvatarMetadataInternal()
    }

    companion object {
        /**
         * Best-effort cleanup for the signed-in user only. Non-blocking for UI callers.
         */
        suspend fun cleanseAvatarMetadataInternal(): Result<Boolean> = withContext(Dispatchers.IO) {
            runCatching {
                val authUser = SupabaseClient.client.auth.currentUserOrNull()
                // No signed-in user, or no usable email, counts as success: there is nothing to
                // clean.
                val userId = authUser?.id ?: return@runCatching true
                val email = authUser.email ?: return@runCatching true
                if (email.isBlank()) return@runCatching true

                // Photo deletion and remote clearing fail independently. Neither failure changes
                // the true result; only an unexpected throw outside them produces a failed Result.
                runCatching { UserProfilePhotoManager.deleteProfilePhoto(SupabaseClient.appContext, email, userId) }
                runCatching {
                    // The companion has no instance, so a repository is built from the application
                    // context just to call updateRemoteAvatar.
                    AuthRepository(
                        context = SupabaseClient.appContext,
                        userDao = AppDatabase.getDatabase(SupabaseClient.appContext).userDao(),
                        sessionManager = UserSessionManager(SupabaseClient.appContext)
                    ).updateRemoteAvatar("")
                }.onFailure {
                    Log.w("AuthRepository", "Failed to clear remote avatar during cleanse.")
                }
                true
            }
        }
    }

    suspend fun updateRemoteAvatar(avatarBase64: String): Boolean = withContext(Dispatchers.IO) {
        try {
            SupabaseClient.client.auth.updateUser {
                data = buildJsonObject {
                    // Writing "" here is how cleanseAvatarMetadataInternal clears the remote
                    // avatar.
                    put("avatar_base64", avatarBase64)
                }
            }
            // Errors are logged and reported as false rather than thrown.
            true
        } catch (e: Exception) {
            Log.e("AuthRepository", "updateRemoteAvatar failed", e)
            false
        }
    }

    suspend fun fetchRemoteAvatarBase64(): String? = withContext(Dispatchers.IO) {
        try {
            val userInfo = SupabaseClient.client.auth.currentUserOrNull()
            val metadata = userInfo?.userMetadata
                ?: SupabaseClient.client.auth.currentSessionOrNull()?.user?.userMetadata
            // A non-primitive avatar value yields null, the same as a missing one.
            metadata?.get("avatar_base64")?.let { element ->
                element as? JsonPrimitive
            }?.content
        } catch (e: Exception) {
            Log.e("AuthRepository", "fetchRemoteAvatarBase64 failed", e)
            null
        }
    }

    suspend fun getProfile(userId: String): ProfileDto? = withContext(Dispatchers.IO) {
        try {
            SupabaseClient.client.postgrest["profiles"].select {
                filter { eq("id", userId) }
            }.decodeSingleOrNull<ProfileDto>()
        } catch (e: Exception) {
            Log.e("AuthRepository", "getProfile failed", e)
            null
        }
    }

    /**
     * Verifies [currentPasswordRaw] against the cached or local hash, or by re-authenticating on
     * Supabase when it cannot be verified locally and the network is available. Returns `true`
     * when the password matches, `false` otherwise.
     */
    suspend fun verifyCurrentPassword(
        email: String,
        currentPasswordRaw: String,
        cachedPasswordHash: String = ""
    ): Boolean = withContext(Dispatchers.IO) {
        // With an override, only its result counts: a non-null id means the password matches.
        testSignInOverride?.let { override ->
            return@withContext override(email, currentPasswordRaw) != null
        }

        // The order is cached hash, then local Room hash, then the server. Offline with no local
        // match gives false.
        if (
            cachedPasswordHash.isNotBlank() &&
            SecurityUtils.verifyPassword(currentPasswordRaw, cachedPasswordHash)
        ) {
            return@withContext true
        }

        val localUser = try {
            userDao.getUserByEmail(email)
        } catch (e: Exception) {
            null
        }
        if (localUser != null && localUser.passwordHash.isNotBlank() &&
            SecurityUtils.verifyPassword(currentPasswordRaw, localUser.passwordHash)
        ) {
            return@withContext true
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            return@withContext false
        }

        // Fall back to the server: re-authenticating with the current password only
        // succeeds when it matches.
        return@withContext try {
            // Besides checking the password, a successful call signs the client in again as this
            // email.
            SupabaseClient.client.auth.signInWith(Email) {
                this.email = email
                this.password = currentPasswordRaw
            }
            true
        } catch (e: Exception) {
            Log.w("AuthRepository", "Current password verification failed on server", e)
            false
        }
    }
}
