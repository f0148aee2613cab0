/*
 * Serializable plan record with snake_case fields; type re-parses plan_type into a plan kind on
 * every read.
 */
package com.example.data

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionPlanDto(
    val id: String? = null,
    val plan_type: String,
    val duration_months: Int,
    val price: Long = 0L,
    val is_active: Boolean = true,
    val created_at: String? = null
) {
    val type: SubscriptionPlanType
        get() = SubscriptionPlanType.fromRawValue(plan_type)
}
