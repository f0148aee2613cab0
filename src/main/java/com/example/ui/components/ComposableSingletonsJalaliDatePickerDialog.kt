/*
 * Provides the date picker dialog's cancel button label as one reusable composable lambda.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Alpha 0.6 dims the label as a secondary action.
 */
internal val datePickerCancelText: @Composable (RowScope.() -> Unit) = { Text("انصراف", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)) }
