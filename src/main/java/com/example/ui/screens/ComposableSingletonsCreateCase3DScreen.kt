/*
 * Holds ready-made composable lambdas in one object so screens can pass the same instances as slot
 * content instead of building new lambdas. They cover a text label, paired chevron and arrow
 * icons, and a two-line title block. They share no state: every icon and the title's main line use
 * CaseChampagneGold. The right-to-left title variant wraps the plain title block.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsCreateCase3DScreen {
  /**
   * The padding is applied to the Text itself, adding 20dp of width and 8dp of height around the
   * glyphs, so any container hosting this slot sizes around that padded box.
   */
  internal val todayButtonLabel: @Composable () -> Unit = {
    Text(
        text = "ثبت تاریخ امروز",
        color = CaseChampagneGold,
        modifier =
            Modifier
                .padding(horizontal = 10.dp, vertical = 4.dp),
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Icons.Default chevrons are not auto-mirrored, so the right-pointing one stays right under
   * right-to-left layout; here it is paired with the earlier year and the left-pointing twin with
   * the later year.
   */
  internal val previousYearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = "سال قبل",
        tint = CaseChampagneGold,
    )
  }

  internal val nextYearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ChevronLeft,
        contentDescription = "سال بعد",
        tint = CaseChampagneGold,
    )
  }

  /**
   * The Column fills the width, so horizontal centring places both lines across the whole slot
   * rather than within the widest line; spacedBy adds 4dp only between the two lines.
   */
  internal val hearingTimeTitle: @Composable () -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
          text = "انتخاب ساعت جلسه رسیدگی",
          color = CaseChampagneGold,
          style = MaterialTheme.typography.titleMedium,
          fontWeight = FontWeight.ExtraBold,
          textAlign = TextAlign.Center,
      )
      // Its colour and 11sp size are set here rather than taken from MaterialTheme, so changes to
      // theme typography leave this line unchanged.
      Text("قالب ۲۴ ساعته رسمی", color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
    }
  }

  /**
   * Forces right-to-left direction for the title block whatever layout direction the caller
   * provides; calling hearingTimeTitle directly would follow the ambient direction instead.
   */
  internal val hearingTimeTitleRtl: @Composable () -> Unit = {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
      hearingTimeTitle()
    }
  }

  /**
   * The hour and minute arrows use the same images and differ only in contentDescription, which is
   * the text accessibility services announce.
   */
  internal val hourUpIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.KeyboardArrowUp,
        contentDescription = "افزایش ساعت",
        tint = CaseChampagneGold,
    )
  }

  internal val hourDownIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        contentDescription = "کاهش ساعت",
        tint = CaseChampagneGold,
    )
  }

  internal val minuteUpIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.KeyboardArrowUp,
        contentDescription = "افزایش دقیقه",
        tint = CaseChampagneGold,
    )
  }

  internal val minuteDownIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        contentDescription = "کاهش دقیقه",
        tint = CaseChampagneGold,
    )
  }
}
