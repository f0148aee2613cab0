/*
 * Creates a checkout session with the given token and passes the service's Result back unchanged.
 */
package com.example.ui.screens

import com.example.data.VakilinoWordpressPaymentService
import com.example.data.WpCheckoutSessionCreateResult

private suspend fun createCheckoutSessionResult(service: VakilinoWordpressPaymentService, currentToken: String): Result<WpCheckoutSessionCreateResult> = service.createCheckoutSession(currentToken)
