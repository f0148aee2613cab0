/*
 * Suspend lookup by email, insert, and updates to a User chosen by its id.
 */
package com.example.data

interface UserDao {
    suspend fun getUserByEmail(email: String): User?

    suspend fun insertUser(user: User): Long

    suspend fun updatePassword(userId: Long, newPasswordHash: String): Int

    /**
     * The email cannot be changed here.
     */
    suspend fun updateUser(id: Long, fullName: String, phoneNumber: String, passwordHash: String): Int
}
