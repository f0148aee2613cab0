/*
 * Immutable record pairing an order id with its plan, user and timestamp.
 */
package com.example.data

data class PendingOrderInfo(
    val orderId: String,
    val planId: String,
    val userId: String,
    val timestamp: Long
)
