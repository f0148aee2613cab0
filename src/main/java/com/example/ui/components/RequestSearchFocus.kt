/*
 * Requests focus through the given FocusRequester, inlined at each call site.
 */
package com.example.ui.components

import androidx.compose.ui.focus.FocusRequester

inline fun requestSearchFocus(searchFocusRequester: FocusRequester) = searchFocusRequester.requestFocus()
