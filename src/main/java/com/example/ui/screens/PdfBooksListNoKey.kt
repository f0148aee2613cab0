package com.example.ui.screens

/**
 * Returns null for every item, whatever it is given.
 */
private object PdfBooksListNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
