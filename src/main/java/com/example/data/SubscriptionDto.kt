/*
 * Serializable record of one subscription whose snake_case fields match the wire names, with only
 * user, plan and dates required.
 */
package com.example.data

import kotlinx.serialization.Serializable

// DTO with snake_case field names
@Serializable
data class SubscriptionDto(
    val id: String? = null,
    val user_id: String,
    val plan_type: String,
    val start_date: String,
    val end_date: String,
    val is_active: Boolean = true,
    val payment_ref: String? = null,
    val created_at: String? = null
) {
    /**
     * Recomputed from plan_type on each read; it has no backing field, so serialization skips it.
     */
    val type: SubscriptionPlanType get() = SubscriptionPlanType.fromRawValue(plan_type)
}
