package com.example.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.AuthRepository
import com.example.data.AuthResult
import com.example.data.SubscriptionManager
import com.example.data.SupabaseClient
import com.example.data.User
import com.example.data.UserSessionManager
import com.example.util.NetworkUtils
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getDatabase(application)
    private val sessionManager = UserSessionManager(application)
    private val repository = AuthRepository(application, db.userDao(), sessionManager)

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _authSuccessUser = MutableStateFlow<User?>(null)
    val authSuccessUser: StateFlow<User?> = _authSuccessUser.asStateFlow()

    fun register(fullName: String, email: String, phoneNumber: String, passwordRaw: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                when (val result = repository.register(fullName, email, phoneNumber, passwordRaw)) {
                    is AuthResult.Success -> {
                        _authSuccessUser.value = result.user
                    }
                    is AuthResult.Error -> {
                        _error.value = result.message
                    }
                }
            } catch (e: Throwable) {
                val msg = e.localizedMessage ?: e.message ?: ""
                // No connectivity or a connection-level failure gets the offline message
                if (!NetworkUtils.isNetworkAvailable(getApplication()) || 
                    msg.contains("Unable to resolve host", ignoreCase = true) ||
                    msg.contains("ConnectException", ignoreCase = true) ||
                    msg.contains("SocketTimeoutException", ignoreCase = true) ||
                    msg.contains("UnknownHostException", ignoreCase = true) ||
                    msg.contains("Failed to connect", ignoreCase = true) ||
                    msg.contains("Network request failed", ignoreCase = true)) {
                    _error.value = "اتصال اینترنت برقرار نیست. لطفاً اتصال اینترنت گوشی خود را بررسی کنید."
                } else {
                    _error.value = "خطای غیرمنتظره: $msg"
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun login(email: String, passwordRaw: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                when (val result = repository.login(email, passwordRaw)) {
                    is AuthResult.Success -> {
                        _authSuccessUser.value = result.user
                    }
                    is AuthResult.Error -> {
                        _error.value = result.message
                    }
                }
            } catch (e: Throwable) {
                val msg = e.localizedMessage ?: e.message ?: ""
                // No connectivity or a connection-level failure gets the offline message
                if (!NetworkUtils.isNetworkAvailable(getApplication()) || 
                    msg.contains("Unable to resolve host", ignoreCase = true) ||
                    msg.contains("ConnectException", ignoreCase = true) ||
                    msg.contains("SocketTimeoutException", ignoreCase = true) ||
                    msg.contains("UnknownHostException", ignoreCase = true) ||
                    msg.contains("Failed to connect", ignoreCase = true) ||
                    msg.contains("Network request failed", ignoreCase = true)) {
                    _error.value = "اتصال اینترنت برقرار نیست. لطفاً اتصال اینترنت گوشی خود را بررسی کنید."
                } else {
                    _error.value = "خطای غیرمنتظره: $msg"
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun clearError() {
        _error.value = null
    }

    fun clearAuthSuccess() {
        _authSuccessUser.value = null
    }

    fun logout() {
        viewModelScope.launch {
            try {
                SupabaseClient.client.auth.signOut()
            } catch (e: Exception) {
                Log.w("AuthViewModel", "Error signing out of Supabase: ${e.message}")
            }
            sessionManager.clearSession()
            SubscriptionManager.getInstance().clearCache(true)
            _authSuccessUser.value = null
        }
    }
}
