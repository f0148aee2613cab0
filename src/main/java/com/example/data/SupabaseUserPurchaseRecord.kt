/*
 * A purchase record that kotlinx.serialization encodes and decodes, with snake_case property names
 * used as its keys and defaults for optional fields.
 */
package com.example.data

import kotlinx.serialization.Serializable

/**
 * If purchased_at is omitted, it takes the value of start_date.
 */
@Serializable
data class SupabaseUserPurchaseRecord(
    val user_id: String,
    val order_id: String? = null,
    val plan_type: String,
    val plan_title: String = "",
    val duration_months: Int = 1,
    val amount: Long = 0L,
    val start_date: String,
    val end_date: String,
    val is_active: Boolean = true,
    val payment_ref: String? = null,
    val purchased_at: String = start_date
)
