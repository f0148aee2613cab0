/*
 * Lists the six top-level screens that a tab value can select, in declaration order.
 */
package com.example.ui.components

enum class ScreenTab {
    HOME, ADLIRAN, LIBRARY, CASES, CHATBOT, SCANNER
}
