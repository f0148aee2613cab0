/*
 * Ignores its argument and always returns null, fitting any (Any?) -> Any? lookup.
 */
package com.example.ui.screens

object NullLookup : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
