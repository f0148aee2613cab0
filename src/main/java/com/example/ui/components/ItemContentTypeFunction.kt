/*
 * Turns an item-based content-type lambda into an index-based one over a list.
 */
package com.example.ui.components

public fun ItemContentTypeFunction(
    contentType: (item: Any?) -> Any?,
    items: List<Any?>
): (index: Int) -> Any? = { idx: Int -> contentType(items[idx]) }
