/*
 * Describes one plan with its title, duration in months, price and active flag.
 */
package com.example.data

data class WpPlanItem(
    val id: String,
    val title: String,
    val durationMonths: Int,
    val price: Long,
    val isActive: Boolean
)
