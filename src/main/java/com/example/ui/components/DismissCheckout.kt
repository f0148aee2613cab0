/*
 * Invokes the supplied dismiss callback once, from a suspending context.
 */
package com.example.ui.components

suspend fun dismissCheckout(onDismiss: () -> Unit) {
    onDismiss()
}
