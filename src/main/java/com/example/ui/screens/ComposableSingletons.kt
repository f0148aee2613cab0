/*
 * Holds fixed composable lambdas, each created once as an object property, so every call site
 * passes the same instance instead of building a new lambda. Each lambda draws a Material3 Icon, a
 * Text, or a small row of both, with hardcoded Persian strings, sizes and tints. Plain () -> Unit
 * lambdas fit icon, label, placeholder and title slots. The RowScope-receiver lambdas fit content
 * slots whose receiver is RowScope, such as Material3 button content. No mutable state is shared,
 * so nothing depends on the order in which these properties are read.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free composable lambdas used by the cases screen.
internal object ComposableSingletons {
  /**
   * Calls CasesScreen with no arguments, so this only compiles while every CasesScreen parameter
   * keeps a default value.
   */
  internal val casesScreenPreview: (@Composable () -> Unit) = {
    CasesScreen()
  }

  
  internal val addEventIcon: (@Composable () -> Unit) = {
    Icon(imageVector = Icons.Default.Add, contentDescription = "افزودن اقدام")
  }

  
  internal val addEventDialogTitle: (@Composable () -> Unit) = {
    Text("ثبت اقدام جدید", fontWeight = FontWeight.Bold)
  }

  
  /**
   * The tint is read from MaterialTheme when this composes, so it follows the active theme's error
   * color at 0.8 alpha. The delete icons below instead use a fixed Color.Red at 0.7 alpha.
   */
  internal val deleteCaseIcon: (@Composable () -> Unit) = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "حذف پرونده",
        tint = MaterialTheme.colorScheme.error.copy(alpha = 0.8f),
        modifier = Modifier.size(18.dp)
    )
  }

  
  /**
   * Matches deleteEventIcon except for the explicit 20.dp size; deleteEventIcon keeps Icon's
   * default size.
   */
  internal val deleteAttachmentIcon: (@Composable () -> Unit) = {
    Icon(imageVector = Icons.Default.DeleteOutline, contentDescription = "حذف", tint = Color.Red.copy(alpha = 0.7f), modifier = Modifier.size(20.dp))
  }

  
  internal val deleteEventIcon: (@Composable () -> Unit) = {
    Icon(imageVector = Icons.Default.DeleteOutline, contentDescription = "حذف", tint = Color.Red.copy(alpha = 0.7f))
  }

  
  /**
   * The white tint is only visible when this is drawn on a dark or colored container.
   */
  internal val startRecordingIcon: (@Composable () -> Unit) = {
    Icon(
      imageVector = Icons.Default.Mic,
      contentDescription = "شروع ضبط",
      tint = Color.White,
      modifier = Modifier.size(32.dp)
    )
  }

  
  internal val stopRecordingIcon: (@Composable () -> Unit) = {
    Icon(
            imageVector = Icons.Default.Stop,
            contentDescription = "توقف کامل",
            tint = Color.White,
            modifier = Modifier.size(18.dp)
        )
  }

  
  internal val voiceNoteNameLabel: (@Composable () -> Unit) = {
    Text("نام فایل / یادداشت")
  }

  
  internal val voiceNoteNamePlaceholder: (@Composable () -> Unit) = {
    Text("مثلاً: اظهارات موکل یا نکات جلسه دادرسی")
  }

  
  internal val eventDescriptionLabel: (@Composable () -> Unit) = {
    Text("شرح اقدام / خلاصه جلسه")
  }

  
  /**
   * Its text is identical to voiceNameLabel but kept as a separate value, so editing one does not
   * change the other.
   */
  internal val voiceNameDialogTitle: (@Composable () -> Unit) = {
    Text("نام موضوع ضبط\u200cشده")
  }

  
  internal val voiceNameLabel: (@Composable () -> Unit) = {
    Text("نام موضوع ضبط\u200cشده")
  }

  
  internal val voiceNamePlaceholder: (@Composable () -> Unit) = {
    Text("مثلاً: توضیحات موکل درباره چک")
  }

  
  internal val eventDateLabel: (@Composable () -> Unit) = {
    Text("تاریخ اقدام")
  }

  
  internal val pickDateIcon: (@Composable () -> Unit) = {
    Icon(Icons.Default.DateRange, contentDescription = "انتخاب تاریخ")
  }

  
  /**
   * The RowScope receiver means this can only be passed where RowScope content is expected, for
   * example a button's content slot.
   */
  internal val saveAndAttachButtonLabel: (@Composable RowScope.() -> Unit) = {
    Text("ذخیره و پیوست", color = Color.Black)
  }

  
  internal val saveEventButtonLabel: (@Composable RowScope.() -> Unit) = {
    Text("ثبت اقدام", color = Color.Black)
  }

  
  internal val cancelButtonLabel: (@Composable RowScope.() -> Unit) = {
    Text("انصراف")
  }

  
  internal val closeRecorderIcon: (@Composable () -> Unit) = {
    Icon(Icons.Default.Close, contentDescription = "بستن", tint = Color.White, modifier = Modifier.size(20.dp))
  }

  
  internal val newCaseIcon: (@Composable () -> Unit) = {
    Icon(imageVector = Icons.Default.Add, contentDescription = "پرونده جدید", tint = MaterialTheme.colorScheme.onPrimary)
  }

  
  /**
   * These three children sit side by side in the caller's Row, with 6.dp between icon and text.
   * The icon's contentDescription is null because the adjacent text already names the action.
   */
  internal val recordVoiceButtonContent: (@Composable RowScope.() -> Unit) = {
    Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Black)
    Spacer(Modifier.width(6.dp))
    Text(text = "ضبط صدا", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color.Black)
  }

  
  internal val deleteAndRerecordButtonLabel: (@Composable RowScope.() -> Unit) = {
    Text("حذف و ضبط مجدد", color = Color.Red)
  }

  
  internal val saveVoiceNameButtonLabel: (@Composable RowScope.() -> Unit) = {
    Text("ذخیره", color = Color.Black, fontWeight = FontWeight.Bold)
  }

  
  /**
   * Same text and style as saveVoiceNameButtonLabel, kept as a separate instance.
   */
  internal val saveButtonLabel: (@Composable RowScope.() -> Unit) = {
    Text("ذخیره", color = Color.Black, fontWeight = FontWeight.Bold)
  }
}
