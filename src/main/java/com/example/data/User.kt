package com.example.data

/**
 * Defaults id to 0, so a new User can be built before insertUser.
 */
data class User(
    val id: Long = 0,
    val fullName: String,
    val phoneNumber: String,
    val email: String,
    val passwordHash: String
)
