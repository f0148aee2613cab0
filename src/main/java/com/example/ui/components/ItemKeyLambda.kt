/*
 * Turns an (index, item) key function into one that takes only an index.
 */
package com.example.ui.components

private class ItemKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])
}
