/*
 * Turns a list index into a content type by applying the given function to that item.
 */
package com.example.ui.screens

private class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
