package com.example.ui.components

internal class WordTableItemContentTypeLambda(
    private val items: List<Any>
) : (Int) -> Any? {
    // Default content type: no distinct type for any item.
    override fun invoke(index: Int): Any? {
        // Indexing still bounds-checks; null gives every item one shared type.
        items[index]
        return null
    }
}
