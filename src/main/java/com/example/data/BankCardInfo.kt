/*
 * Holds a bank's display name, brand colour stored as a Long, and an icon description.
 */
package com.example.data

data class BankCardInfo(
    val bankName: String,
    val brandColorHex: Long,
    val iconDesc: String
)
