/*
 * Outcome of an auth call: the signed-in User or an error message.
 */
package com.example.data

sealed class AuthResult {
    data class Success(val user: User) : AuthResult()
    data class Error(val message: String) : AuthResult()
}
