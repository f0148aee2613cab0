/*
 * Key function that gives null for any item it is passed.
 */
package com.example.ui.screens

internal object CaseItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
