/*
 * Maps any valid index to a null content type.
 */
package com.example.ui.components

private class ItemContentTypeLambda<T>(
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
