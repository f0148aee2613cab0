/*
 * Hashes a new password with SecurityUtils, returning null when the input is null or blank.
 */
package com.example.data

import com.example.util.SecurityUtils

private suspend fun precomputedPasswordHashDeferred(newPasswordRaw: String?): String? {
    return if (!newPasswordRaw.isNullOrBlank()) {
        SecurityUtils.hashPassword(newPasswordRaw)
    } else null
}
