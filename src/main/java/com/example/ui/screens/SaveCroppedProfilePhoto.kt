/*
 * Saves a cropped bitmap as the user's profile photo through UserProfilePhotoManager, stores the
 * returned path in the Compose state and shows a toast for success or failure.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.AuthRepository
import com.example.data.User
import com.example.util.UserProfilePhotoManager
import java.util.concurrent.CancellationException

internal suspend fun saveCroppedProfilePhoto(
    context: Context,
    currentUser: User,
    croppedBitmap: Bitmap,
    authRepository: AuthRepository,
    profilePhotoPath: MutableState<String?>
) {
    try {
        val savedPath = UserProfilePhotoManager.saveCroppedBitmap(
            context = context,
            email = currentUser.email,
            userId = currentUser.id.toString(),
            bitmap = croppedBitmap,
            authRepository = authRepository
        )
        // Set only when saving returns normally, so on any failure the previous path stays in the
        // state.
        profilePhotoPath.value = savedPath
        Toast.makeText(context, "عکس پروفایل با موفقیت برش و در حساب شما ذخیره شد", Toast.LENGTH_SHORT).show()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Other exceptions are logged and shown as a toast rather than rethrown, so the caller
        // does not receive them.
        Log.e("ProfileScreen", "Error saving cropped profile photo", e)
        Toast.makeText(context, "خطا در ذخیره تصویر پروفایل", Toast.LENGTH_SHORT).show()
    }
}
