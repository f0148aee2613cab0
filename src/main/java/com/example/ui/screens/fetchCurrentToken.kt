/*
 * Gets a fresh Supabase access token from the payment service and returns it unchanged.
 */
package com.example.ui.screens

import com.example.data.VakilinoWordpressPaymentService

private suspend fun fetchCurrentToken(service: VakilinoWordpressPaymentService) = service.getFreshSupabaseAccessToken()
