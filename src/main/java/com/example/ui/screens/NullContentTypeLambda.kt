/*
 * Content-type function that ignores its argument and returns null for every item.
 */
package com.example.ui.screens

internal val nullContentType: (Any?) -> Any? = { null }
