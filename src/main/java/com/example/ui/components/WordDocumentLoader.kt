/*
 * Parses the file, stores the elements, then clears isLoading; a throwing parse changes neither
 * state.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

fun loadWordDocument(
    docFile: java.io.File,
    elements: MutableState<List<WordDocumentElement>>,
    isLoading: MutableState<Boolean>
) {
    val result = parseWordOrTextDocument(docFile)
    elements.value = result
    isLoading.value = false
}
