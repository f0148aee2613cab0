/*
 * Supplies a content-type lambda that returns null for every item.
 */
package com.example.ui.components

public val DefaultItemContentType: (item: Any?) -> Any? = { null }
