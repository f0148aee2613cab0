/*
 * Key function that returns null for every item, supplying no explicit key.
 */
package com.example.ui.screens

internal object PdfBooksListNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
