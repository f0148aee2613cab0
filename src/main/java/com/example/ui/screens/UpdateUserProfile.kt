/*
 * Handles a profile edit form: it checks for a session, works out whether the password and the
 * name or phone changed, and re-verifies the current password only when a new one was entered. It
 * then sends one remote update through updateProfileAndSync. On success it builds an updated copy
 * of the user, writes the resulting values back into the form state and calls the callbacks.
 * isLoadingRemote is set before the password check or the remote call, and cleared on each path
 * that returns after that point.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.updateProfileAndSync
import com.example.data.AuthRepository
import com.example.data.User
import com.example.data.UserDao
import com.example.util.SecurityUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Profile validation, current password re-verify, remote profile update and local user update
suspend fun updateUserProfile(
    authRepository: AuthRepository,
    context: Context,
    currentUser: User,
    onUpdateUser: (User) -> Unit,
    onBack: () -> Unit,
    newPassword: MutableState<String>,
    fullName: MutableState<String>,
    phoneNumber: MutableState<String>,
    currentPassword: MutableState<String>,
    isLoadingRemote: MutableState<Boolean>,
    emailRemote: MutableState<String>,
    userDao: UserDao?
) {
    // A null id means there is no session, so the function returns before the loading flag or any
    // form state is touched.
    val supaId = authRepository.getCurrentSupabaseUserId()
    if (supaId == null) {
        Toast.makeText(context, "کاربر لاگین نیست یا نشست منقضی شده است.", Toast.LENGTH_LONG).show()
        return
    }

    // A blank or whitespace-only new password counts as no password change.
    val isPasswordChangeRequest = newPassword.value.trim().isNotEmpty()
    // Both sides are trimmed, so "Ali " against "Ali" is not a change.
    val hasProfileChanges = fullName.value.trim() != currentUser.fullName.trim() ||
            phoneNumber.value.trim() != currentUser.phoneNumber.trim()

    if (isPasswordChangeRequest) {
        if (currentPassword.value.trim().isEmpty()) {
            Toast.makeText(context, "برای تغییر رمز عبور، وارد کردن رمز عبور فعلی الزامی است.", Toast.LENGTH_SHORT).show()
            return
        }
        // Verify current password BEFORE any remote/local update. On mismatch,
        // show error and stop without changing name, phone, or password.
        isLoadingRemote.value = true
        val verifyOk = authRepository.verifyCurrentPassword(
            emailRemote.value,
            currentPassword.value.trim(),
            currentUser.passwordHash
        )
        if (!verifyOk) {
            isLoadingRemote.value = false
            Toast.makeText(context, "رمز عبور فعلی صحیح نیست", Toast.LENGTH_LONG).show()
            return
        }
    } else {
        isLoadingRemote.value = true
    }

    // The last flag is true when the name or phone changed, or when no password change was asked
    // for. A password-only change passes false, and the new password is null unless a change was
    // requested.
    val result = authRepository.updateProfileAndSync(
        supaId,
        emailRemote.value,
        fullName.value.trim(),
        phoneNumber.value.trim(),
        if (isPasswordChangeRequest) newPassword.value.trim() else null,
        hasProfileChanges || !isPasswordChangeRequest
    )

    if (result.isSuccess) {
        val refreshedDto = result.getOrNull()
        // Values returned by the server win. A null result or a null field falls back to the
        // trimmed form input.
        val updatedFullName = refreshedDto?.full_name ?: fullName.value.trim()
        val updatedPhone = refreshedDto?.phone ?: phoneNumber.value.trim()
        
        // For a password change, prefer the hash stored locally for this email;
        // otherwise hash the new password.
        val finalHashedPassword = if (isPasswordChangeRequest) {
            // The local database lookup and the hashing run on the IO dispatcher, off the caller's
            // thread.
            withContext(Dispatchers.IO) {
                if (userDao == null) {
                    SecurityUtils.hashPassword(newPassword.value.trim())
                } else {
                    // Try to get user from local DB
                    val localUser = userDao.getUserByEmail(emailRemote.value)
                    localUser?.passwordHash ?: SecurityUtils.hashPassword(newPassword.value.trim())
                }
            }
        } else {
            currentUser.passwordHash
        }

        val updatedUser = currentUser.copy(
            fullName = updatedFullName,
            phoneNumber = updatedPhone,
            email = emailRemote.value,
            passwordHash = finalHashedPassword
        )
        
        // Stores the values that were actually saved back into the form and clears both password
        // fields.
        fullName.value = updatedFullName
        phoneNumber.value = updatedPhone
        currentPassword.value = ""
        newPassword.value = ""
        
        // The caller receives the updated user before the toast and before navigating back. The
        // loading flag is cleared only after onBack.
        onUpdateUser(updatedUser)
        Toast.makeText(context, "اطلاعات کاربری با موفقیت ویرایش شد", Toast.LENGTH_LONG).show()
        onBack()

        isLoadingRemote.value = false
    } else {
        val exception = result.exceptionOrNull()
        // Uses a fixed message when the exception is missing or has no localized message.
        val errMsg = exception?.localizedMessage ?: "خطای ناشناخته در ارتباط با سرور"
        Toast.makeText(context, "خطا: $errMsg", Toast.LENGTH_LONG).show()
        isLoadingRemote.value = false
    }
}
