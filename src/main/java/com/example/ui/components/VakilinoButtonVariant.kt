/*
 * Names the four visual styles a button can take.
 */
package com.example.ui.components

enum class VakilinoButtonVariant {
    GOLD,
    BLACK_GOLD,
    RUBY_RED,
    CANCEL
}
