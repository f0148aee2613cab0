/*
 * Turns an item-keying lambda into index lookup; an out-of-range index throws.
 */
package com.example.ui.components

public fun ItemKeyFunction(
    key: (item: Any?) -> Any,
    items: List<Any?>
): (index: Int) -> Any? = { idx: Int -> key(items[idx]) }
