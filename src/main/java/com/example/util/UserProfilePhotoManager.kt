/*
 * Keeps one profile photo per user key as a JPEG in the app's files/profiles directory, together
 * with a SharedPreferences record of its absolute path and an in-memory path cache. getSafeKey
 * builds the key used in file names, preference keys and cache keys, and getPhotoPath reads
 * through the cache to a lookup on disk and in preferences. Save, delete and Base64 restore write
 * or remove the file, rewrite the same preference keys, clear the whole cache and then set
 * photoUpdateTrigger to the current time so StateFlow observers see a new value. Remote state goes
 * through AuthRepository: saving uploads a downsized Base64 JPEG, deleting sends an empty string,
 * and syncRemoteAvatarIfNeeded pulls a remote string only when no usable local file resolves.
 */
package com.example.util

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import com.example.data.AuthRepository
import com.example.data.UserSessionManager
import com.example.data.updateRemoteAvatar as updateRemoteAvatarChecked
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Disk-backed profile photo manager.
 * Clears the path cache on updates and emits an update trigger,
 * saves photos locally and to the remote user metadata (compressed Base64),
 * and restores/resolves local file paths.
 */
object UserProfilePhotoManager {
    private const val TAG = "UserProfilePhotoMgr"
    private const val PREFS_NAME = "user_profile_prefs"
    /**
     * Stored in the cache in place of null, because ConcurrentHashMap cannot hold null values, so
     * a path that was not found is remembered and later lookups skip the disk.
     */
    private const val NO_PHOTO_SENTINEL = "__NO_PHOTO__"

    /**
     * Keyed by "safeKey_userId" and read by getPhotoPath. Every write path clears all entries
     * rather than one, so stale paths or sentinels under other key combinations cannot survive a
     * change.
     */
    private val photoPathCache = ConcurrentHashMap<String, String>()

    /**
     * Starts at creation time and is replaced with the current time after each save, delete or
     * restore. Only the fact that it changed matters.
     */
    private val _photoUpdateTrigger = MutableStateFlow(System.currentTimeMillis())
    val photoUpdateTrigger: StateFlow<Long> = _photoUpdateTrigger.asStateFlow()

    /**
     * Matches every character that is not an ASCII letter or digit, so dots, @, dashes and
     * non-ASCII letters all become underscores.
     */
    private val SAFE_KEY_REGEX = "[^a-zA-Z0-9]".toRegex()

    fun getSafeKey(email: String?, userId: String? = null): String {
        val cleanEmail = email?.trim()?.lowercase() ?: ""
        if (cleanEmail.isNotEmpty()) {
            return cleanEmail.replace(SAFE_KEY_REGEX, "_")
        }
        val cleanId = userId?.trim() ?: ""
        if (cleanId.isNotEmpty()) {
            return cleanId.replace(SAFE_KEY_REGEX, "_")
        }
        return "current_user"
    }

    fun getPhotoPath(context: Context, email: String?, userId: String? = null): String? {
        val safeKey = getSafeKey(email, userId)
        val cacheKey = "${safeKey}_${userId ?: ""}"

        val cached = photoPathCache[cacheKey]
        if (cached != null) {
            // A cached miss returns null without touching disk until some write clears the cache.
            // A file created by other means stays invisible until then.
            return if (cached == NO_PHOTO_SENTINEL) null else cached
        }

        val resolvedPath = resolvePhotoPathFromDisk(context, safeKey, userId)
        photoPathCache[cacheKey] = resolvedPath ?: NO_PHOTO_SENTINEL
        return resolvedPath
    }

    /**
     * Tries four sources in order and returns the first existing, non-empty file:
     * avatar_safeKey.jpg, avatar_userId.jpg, then paths stored in preferences. Zero-length files
     * count as absent.
     */
    private fun resolvePhotoPathFromDisk(context: Context, safeKey: String, userId: String?): String? {
        // 1. Direct clean file path match
        val dir = File(context.filesDir, "profiles")
        val directFile = File(dir, "avatar_$safeKey.jpg")
        if (directFile.exists() && directFile.length() > 0) {
            return directFile.absolutePath
        }

        // 2. Fallback: match by user ID if provided
        if (!userId.isNullOrBlank()) {
            // Uses the userId as given, not the sanitized key, so it only matches a file named
            // with the untreated ID.
            val idFile = File(dir, "avatar_$userId.jpg")
            if (idFile.exists() && idFile.length() > 0) {
                return idFile.absolutePath
            }
        }

        // 3. Stored path in SharedPreferences
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Three preference keys are tried in turn, and a later one is read only when the earlier
        // ones hold nothing. A non-null but blank value stops the chain.
        var storedPath = prefs.getString("photo_$safeKey", null)
        
        // Also check the "profile_photo_" key style
        if (storedPath == null) {
            storedPath = prefs.getString("profile_photo_$safeKey", null)
        }
        
        // Fallback checking by user ID
        if (storedPath == null && !userId.isNullOrBlank()) {
            storedPath = prefs.getString("profile_photo_$userId", null)
        }

        if (!storedPath.isNullOrBlank()) {
            val storedFile = File(storedPath)
            // A stored path can point anywhere, so the file is still checked for existence and
            // non-zero length before it is returned.
            if (storedFile.exists() && storedFile.length() > 0) {
                return storedFile.absolutePath
            }
        }

        return null
    }

    /**
     * Runs on the IO dispatcher and overwrites the local avatar, updates preferences, session,
     * cache and trigger, then uploads. The returned path does not depend on whether the upload
     * succeeded.
     */
    suspend fun saveCroppedBitmap(
        context: Context,
        email: String?,
        userId: String?,
        bitmap: Bitmap,
        authRepository: AuthRepository? = null,
        sessionManager: UserSessionManager? = null
    ): String = withContext(Dispatchers.IO) {
        val safeKey = getSafeKey(email, userId)
        val dir = File(context.filesDir, "profiles")
        dir.mkdirs()

        // 1. Save to local storage
        val file = File(dir, "avatar_$safeKey.jpg")
        // Opening the stream truncates any existing file. An exception here propagates to the
        // caller before preferences, session or cache are touched.
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
            out.flush()
        }
        val absolutePath = file.absolutePath

        // 2. Update SharedPreferences registry
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() commits to the in-memory preferences at once and writes to disk in the
        // background, so an immediate getPhotoPath already sees the new path.
        prefs.edit().apply {
            putString("photo_$safeKey", absolutePath)
            putString("profile_photo_$safeKey", absolutePath)
            if (!userId.isNullOrBlank()) {
                putString("profile_photo_$userId", absolutePath)
            }
            apply()
        }

        // 3. Update UserSessionManager immediately
        try {
            // A session failure is only logged and does not stop the remaining steps.
            sessionManager?.updateProfilePhoto(absolutePath)
        } catch (e: Exception) {
            Log.w(TAG, "Error saving to session manager", e)
        }

        // 4. Invalidate & update cache
        photoPathCache.clear()
        // The cache is emptied first so entries for other userId combinations cannot keep an old
        // path or a no-photo sentinel, then it is seeded with the new path.
        photoPathCache["${safeKey}_${userId ?: ""}"] = absolutePath

        // 5. Broadcast update trigger
        _photoUpdateTrigger.value = System.currentTimeMillis()

        // 6. Save to remote user metadata (compressed base64)
        if (authRepository != null) {
            try {
                // The remote copy is a separate encoding: scaled to at most 280 px and starting at
                // quality 80, while the local file uses quality 92 at full size.
                val base64Str = bitmapToBase64(bitmap, maxDimension = 280, quality = 80)
                // The upload result is only logged. Exceptions are caught, so a failed upload
                // never fails the save.
                val success = authRepository.updateRemoteAvatarChecked(base64Str)
                Log.d(TAG, "Uploaded crisp avatar to Supabase account (size=${base64Str.length} chars, success=$success)")
            } catch (e: Exception) {
                Log.w(TAG, "Could not upload avatar to Supabase: ${e.message}", e)
            }
        }

        return@withContext absolutePath
    }

    /**
     * Removes local files, preference entries, the session photo and the remote avatar, each step
     * isolated by its own try where shown. With no authRepository the result is true.
     */
    suspend fun deleteProfilePhoto(
        context: Context,
        email: String?,
        userId: String?,
        authRepository: AuthRepository? = null,
        sessionManager: UserSessionManager? = null
    ): Boolean = withContext(Dispatchers.IO) {
        val safeKey = getSafeKey(email, userId)
        val dir = File(context.filesDir, "profiles")
        
        // 1. Delete matching files
        try {
            // Both file-name forms used by resolvePhotoPathFromDisk are removed, so neither
            // fallback can find a photo afterwards.
            val directFile = File(dir, "avatar_$safeKey.jpg")
            if (directFile.exists()) {
                directFile.delete()
            }
            if (!userId.isNullOrBlank()) {
                val userFile = File(dir, "avatar_$userId.jpg")
                if (userFile.exists()) {
                    userFile.delete()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error deleting avatar file from disk", e)
        }

        // 2. Clear SharedPreferences entries
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // Get the stored path before deleting registry entries to delete its file too
        val storedPath = prefs.getString("photo_$safeKey", null) ?: prefs.getString("profile_photo_$safeKey", null)
        // The stored path is read before its keys are removed below, so a file outside the two
        // default names is deleted too.
        if (!storedPath.isNullOrBlank()) {
            try {
                val storedFile = File(storedPath)
                if (storedFile.exists()) {
                    storedFile.delete()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error deleting stored path file", e)
            }
        }

        prefs.edit().apply {
            remove("photo_$safeKey")
            remove("profile_photo_$safeKey")
            if (!userId.isNullOrBlank()) {
                remove("profile_photo_$userId")
            }
            apply()
        }

        // 3. Clear from UserSessionManager
        try {
            // An empty string is passed as the session's "no photo" value.
            sessionManager?.updateProfilePhoto("")
        } catch (e: Exception) {
            Log.w(TAG, "Error clearing session manager photo", e)
        }

        // 4. Clear the remote avatar
        var remoteCleared = true
        if (authRepository != null) {
            try {
                // Comparing with true treats any result other than true as a failed wipe.
                remoteCleared = authRepository.updateRemoteAvatarChecked("") == true
                Log.d(TAG, "Wiped remote avatar from Supabase metadata (success=$remoteCleared)")
            } catch (e: Exception) {
                remoteCleared = false
                Log.e(TAG, "Error wiping remote avatar from Supabase", e)
            }
        }

        // 5. Clear cache and trigger update flows
        photoPathCache.clear()
        // Clearing after all removals makes the next getPhotoPath check the disk again instead of
        // returning an old path.
        _photoUpdateTrigger.value = System.currentTimeMillis()

        // This returns false when the remote wipe fails or reports no success. File and session
        // failures are logged but do not change the result.
        return@withContext remoteCleared
    }

    /**
     * Decodes a Base64 string and saves it to local storage, registering the resulting file path
     */
    suspend fun saveBase64AvatarLocally(
        context: Context,
        email: String?,
        base64Str: String,
        userId: String? = null
    ): String? = withContext(Dispatchers.IO) {
        try {
            // Blank input returns null without touching the file, preferences or cache.
            if (base64Str.isBlank()) return@withContext null
            // Keeps only the text after the first comma, which removes a data-URI header such as
            // "data:image/jpeg;base64,".
            val safeBase64 = if (base64Str.contains(",")) base64Str.substringAfter(",") else base64Str
            // Invalid Base64 throws here and is caught below, so the method returns null.
            val decodedBytes = Base64.decode(safeBase64, Base64.DEFAULT)
            if (decodedBytes.isEmpty()) return@withContext null

            val safeKey = getSafeKey(email, userId)
            val dir = File(context.filesDir, "profiles")
            dir.mkdirs()

            val file = File(dir, "avatar_$safeKey.jpg")
            
            // Keep an existing local file that is at least as large as the decoded data
            if (file.exists() && file.length() > 0 && file.length() >= decodedBytes.size) {
                // For example, a 12000-byte local file against 6500 decoded bytes keeps the local
                // file, while a 5000-byte local file would be overwritten. Either way the path is
                // re-registered and the trigger fires.
                Log.d(TAG, "Local avatar file exists and has higher or equal size (${file.length()} >= ${decodedBytes.size} bytes). Preserving local file.")
                val absolutePath = file.absolutePath
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prefs.edit().apply {
                    putString("photo_$safeKey", absolutePath)
                    putString("profile_photo_$safeKey", absolutePath)
                    if (!userId.isNullOrBlank()) {
                        putString("profile_photo_$userId", absolutePath)
                    }
                    apply()
                }
                photoPathCache.clear()
                photoPathCache["${safeKey}_${userId ?: ""}"] = absolutePath
                _photoUpdateTrigger.value = System.currentTimeMillis()
                return@withContext absolutePath
            }

            // The decoded bytes are written as they are, without checking that they form a JPEG.
            FileOutputStream(file).use { out ->
                out.write(decodedBytes)
                out.flush()
            }
            val absolutePath = file.absolutePath

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().apply {
                putString("photo_$safeKey", absolutePath)
                putString("profile_photo_$safeKey", absolutePath)
                if (!userId.isNullOrBlank()) {
                    putString("profile_photo_$userId", absolutePath)
                }
                apply()
            }

            photoPathCache.clear()
            photoPathCache["${safeKey}_${userId ?: ""}"] = absolutePath
            _photoUpdateTrigger.value = System.currentTimeMillis()

            Log.d(TAG, "Successfully restored remote avatar to $absolutePath")
            return@withContext absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "Error decoding and saving Base64 avatar", e)
            return@withContext null
        }
    }

    /**
     * Restores the remote profile avatar locally when no local photo is present.
     */
    suspend fun syncRemoteAvatarIfNeeded(
        context: Context,
        email: String?,
        authRepository: AuthRepository?,
        userId: String? = null,
        remoteBase64String: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // Check if local file exists and has size > 0
        val existingPath = getPhotoPath(context, email, userId)
        // The path may come from the cache, so the file is checked again before sync is skipped.
        if (existingPath != null) {
            val localFile = File(existingPath)
            if (localFile.exists() && localFile.length() > 0) {
                return@withContext true // already exists locally, no need to sync
            }
        }

        try {
            // Fetch remote avatar if not locally present
            val remoteBase64 = if (!remoteBase64String.isNullOrBlank()) {
                // A string supplied by the caller is used in preference to a network fetch.
                remoteBase64String
            } else {
                authRepository?.fetchRemoteAvatarBase64()
            }
            
            if (!remoteBase64.isNullOrBlank()) {
                // Returns true also when saveBase64AvatarLocally keeps an existing larger file,
                // because that still yields a path.
                val savedPath = saveBase64AvatarLocally(context, email, remoteBase64, userId)
                return@withContext savedPath != null
            }

        } catch (e: Exception) {
            Log.w(TAG, "Could not sync remote avatar", e)
        }
        // Reached when no remote string exists or when fetching or saving threw.
        return@withContext false
    }

    /**
     * Resizes and compresses bitmap to a JPEG Base64 string without line wraps
     */
    fun bitmapToBase64(bitmap: Bitmap, maxDimension: Int = 280, quality: Int = 80): String {
        return run {
            var currentBitmap = bitmap
            var currentQuality = quality
            val width = currentBitmap.width
            val height = currentBitmap.height

            // Resize the image so the longest dimension is at most maxDimension while preserving aspect ratio
            if (width > maxDimension || height > maxDimension) {
                // The longer side becomes maxDimension. For example, 1000x500 has a ratio of 2 and
                // becomes 280x140, while 500x1000 becomes 140x280. A square takes the else branch
                // and becomes 280x280. Bitmaps within the limit are never upscaled.
                val ratio = width.toFloat() / height.toFloat()
                val newWidth: Int
                val newHeight: Int
                if (ratio > 1) {
                    newWidth = maxDimension
                    // Extreme shapes could round to zero. For example, 5000x10 gives 280/500 =
                    // 0.56, which truncates to 0 and is raised to 1.
                    newHeight = (maxDimension / ratio).toInt().coerceAtLeast(1)
                } else {
                    newWidth = (maxDimension * ratio).toInt().coerceAtLeast(1)
                    newHeight = maxDimension
                }
                // This produces a new bitmap, so the caller's bitmap is not resized.
                currentBitmap = Bitmap.createScaledBitmap(currentBitmap, newWidth, newHeight, true)
            }

            val outputStream = ByteArrayOutputStream()
            currentBitmap.compress(Bitmap.CompressFormat.JPEG, currentQuality, outputStream)
            var byteArray = outputStream.toByteArray()

            // Lower the quality in steps of 8 while the JPEG exceeds 7000 bytes,
            // stopping once quality reaches 40 or below
            while (byteArray.size > 7000 && currentQuality > 40) {
                // Starting at 80, quality steps through 72, 64, 56, 48 and 40, which is at most
                // five re-encodes. The result can still exceed 7000 bytes when the loop stops.
                currentQuality -= 8
                val qualityOutputStream = ByteArrayOutputStream()
                currentBitmap.compress(Bitmap.CompressFormat.JPEG, currentQuality, qualityOutputStream)
                byteArray = qualityOutputStream.toByteArray()
            }
            // NO_WRAP yields a single line with no newline characters.
            Base64.encodeToString(byteArray, Base64.NO_WRAP)
        }
    }
}
