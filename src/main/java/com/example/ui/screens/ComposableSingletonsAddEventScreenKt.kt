/*
 * Holds fixed composable lambdas (icons, placeholder and label texts, and a preview) for
 * AddEventScreen to pass as slot content. Each lambda is stored once as a property of a single
 * object, so every composition reuses the same instance. None of them captures state. Theme colors
 * are read from MaterialTheme when each lambda is composed, so they follow the current light or
 * dark scheme.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.example.ui.theme.GoldAccent
import com.example.ui.theme.TealAccent

/**
 * Shared composable lambdas used by AddEventScreen.
 */
internal object `ComposableSingletons$AddEventScreenKt` {
  /**
   * The auto-mirrored arrow flips with the layout direction, so it points the right way in a
   * right-to-left layout; its content description is what accessibility services announce.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت", tint = MaterialTheme.colorScheme.onBackground)
  }

  internal val titlePlaceholder: @Composable () -> Unit = {
    Text("مثال: جلسه مشاوره با موکل / دادگاه تجدیدنظر")
  }

  internal val courtPlaceholder: @Composable () -> Unit = {
    Text("مثال: شعبه ۱۰۱ دادگاه عمومی حقوقی")
  }

  /**
   * A null content description marks this icon as decorative, so accessibility services skip it;
   * the other icons with null descriptions behave the same way.
   */
  internal val locationIcon: @Composable () -> Unit = {
    Icon(Icons.Default.LocationOn, contentDescription = null, tint = TealAccent)
  }

  internal val caseDropdownIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = TealAccent)
  }

  internal val caseFolderIcon: @Composable () -> Unit = {
    Icon(Icons.Default.FolderOpen, contentDescription = null, tint = GoldAccent)
  }

  internal val noRelatedCaseText: @Composable () -> Unit = {
    Text("هیچ\u200Cکدام (بدون پرونده مرتبط)")
  }

  internal val noCasesFoundText: @Composable () -> Unit = {
    Text("هیچ پرونده\u200Cای یافت نشد", color = Color.Gray, fontStyle = FontStyle.Italic)
  }

  internal val notesPlaceholder: @Composable () -> Unit = {
    Text("یادداشت\u200Cهای اضافی خود را اینجا بنویسید...")
  }

  /**
   * The lambda expression for the content of TextButton.
   */
  internal val confirmDateText: @Composable RowScope.() -> Unit = {
    Text("تایید", color = TealAccent, fontWeight = FontWeight.Bold)
  }

  /**
   * The lambda expression for the content of TextButton.
   */
  internal val cancelDateText: @Composable RowScope.() -> Unit = {
    Text("انصراف", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
  }

  /**
   * fillMaxWidth is what lets TextAlign.Center take effect, because without it the Text is only as
   * wide as its content.
   */
  internal val datePickerTitle: @Composable () -> Unit = {
    Text(
      "انتخاب تاریخ رویداد",
      modifier = Modifier.fillMaxWidth(),
      color = TealAccent,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.titleMedium
    )
  }

  /**
   * The right-pointing chevron steps to the previous year and the left-pointing one to the next,
   * so earlier years lie to the right.
   */
  internal val previousYearIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ChevronRight, contentDescription = "سال قبل", tint = TealAccent)
  }

  internal val nextYearIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ChevronLeft, contentDescription = "سال بعد", tint = TealAccent)
  }

  /**
   * Renders AddEventScreen for the date 1403/1/1 with no-op callbacks.
   */
  internal val addEventScreenPreview: @Composable () -> Unit = {
    AddEventScreen(1403, 1, 1, {}, {})
  }
}
