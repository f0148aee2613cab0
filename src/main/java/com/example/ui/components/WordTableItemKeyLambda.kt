/*
 * Turns a key function of index and item into a lookup by index alone.
 */
package com.example.ui.components

internal class WordTableItemKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
