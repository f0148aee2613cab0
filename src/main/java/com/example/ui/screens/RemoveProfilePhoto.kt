/*
 * Deletes the user's profile photo through UserProfilePhotoManager, clears the path state and
 * reports the outcome with a short toast.
 */
package com.example.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.AuthRepository
import com.example.data.User
import com.example.util.UserProfilePhotoManager
import java.util.concurrent.CancellationException

internal suspend fun removeProfilePhoto(
    context: Context,
    currentUser: User,
    authRepository: AuthRepository,
    profilePhotoPath: MutableState<String?>
) {
    try {
        UserProfilePhotoManager.deleteProfilePhoto(
            context = context,
            email = currentUser.email,
            userId = currentUser.id.toString(),
            authRepository = authRepository
        )
        // Cleared only after the delete returns without throwing, so a failed delete keeps the old
        // path shown.
        profilePhotoPath.value = null
        Toast.makeText(context, "عکس پروفایل با موفقیت حذف شد", Toast.LENGTH_SHORT).show()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("ProfileScreen", "Error deleting profile photo", e)
        Toast.makeText(context, "خطا در حذف عکس پروفایل", Toast.LENGTH_SHORT).show()
    }
}
