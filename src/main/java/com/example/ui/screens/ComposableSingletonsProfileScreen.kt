/*
 * Defines the fixed pieces of the profile screen's UI as composable lambdas: button labels, dialog
 * icons, titles and messages, photo-action rows and chips, image loading and error placeholders,
 * subscription badges and field icons. Each lambda is stored once in a single object, so every
 * read returns the same instance. Callers plug each one into a slot whose receiver type it
 * matches: RowScope for button contents, ColumnScope for card contents, and
 * SubcomposeAsyncImageScope with a Loading or Error state for Coil's image placeholders. None of
 * them reads state or takes parameters, so their output depends only on their literals and the
 * theme colors GoldAccent and GoldAccentDark.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.GoldAccentDark

/**
 * Every member is an internal val that is set up when the object is first accessed, so each lambda
 * is built once and shared by all uses. To change a label or color, edit the lambda here rather
 * than at the call site. Lambdas without a receiver fit icon, title and text slots. The back icon
 * uses an auto-mirrored arrow, so it flips with the layout direction.
 */
object `ComposableSingletons$ProfileScreenKt` {
  // Content of the permanent-delete button
  internal val confirmDeleteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("حذف قطعی", fontWeight = FontWeight.Bold)
  }

  // Content of the cancel button in the delete dialog
  internal val cancelDeleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("انصراف", color = GoldAccent)
  }

  // Icon of the delete dialog
  internal val deletePhotoDialogIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.DeleteForever,
      contentDescription = null,
      modifier = Modifier.size(36.dp),
      tint = Color(0xFFEF5350)
    )
  }

  // Title of the delete dialog
  internal val deletePhotoDialogTitle: @Composable () -> Unit = {
    Text(
      "حذف عکس پروفایل",
      color = Color.White,
      fontSize = 17.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center
    )
  }

  // Confirmation message of the delete dialog
  internal val deletePhotoDialogMessage: @Composable () -> Unit = {
    Text(
      "آیا مطمئن هستید که می\u200cخواهید عکس پروفایل خود را حذف کنید؟ این عکس از حافظه دستگاه و حساب کاربری ابری شما نیز پاک خواهد شد.",
      color = Color.White.copy(alpha = 0.8f),
      fontSize = 13.sp,
      textAlign = TextAlign.Center,
      lineHeight = 20.sp
    )
  }

  // Content of the close button in the photo dialog
  internal val closePhotoDialogButtonLabel: @Composable RowScope.() -> Unit = {
    Text("بستن", color = Color.Gray)
  }

  // Title of the photo management dialog
  internal val photoDialogTitle: @Composable () -> Unit = {
    Text(
      "مدیریت تصویر پروفایل",
      color = GoldAccent,
      fontSize = 17.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center
    )
  }

  // Card row for picking a new photo
  internal val pickPhotoRow: @Composable ColumnScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth().padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      // The icon has a null content description because the Text beside it already labels the row,
      // so accessibility services read only the text.
      Icon(
        Icons.Default.AddPhotoAlternate,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = GoldAccent
      )
      // The row's 14dp padding and 12dp spacing set the gap around and between the icon and this
      // label. The fractional 13.5.sp works because sp accepts non-integer values.
      Text(
        "تغییر یا انتخاب تصویر جدید",
        color = Color.White,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.SemiBold
      )
    }
  }

  // Card row for deleting the current photo
  internal val deletePhotoRow: @Composable ColumnScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth().padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      // Same layout as the pick-photo row. Only the icon and the Color(0xFFEF5350) tint differ,
      // and that tint is shared by the label below, the delete chip and the delete dialog icon.
      Icon(
        Icons.Default.DeleteOutline,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = Color(0xFFEF5350)
      )
      Text(
        "حذف عکس پروفایل فعلی",
        color = Color(0xFFEF5350),
        fontSize = 13.5.sp,
        fontWeight = FontWeight.SemiBold
      )
    }
  }

  // Back navigation icon
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "بازگشت", tint = GoldAccent)
  }

  // Shown while the profile image loads
  internal val photoLoadingIndicator: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      // The Box fills whatever size the image slot gives it and centers the 36dp spinner, so the
      // indicator stays centered whatever the image's bounds are.
      CircularProgressIndicator(
        modifier = Modifier.size(36.dp),
        color = GoldAccent,
        strokeWidth = 2.5.dp
      )
    }
  }

  // Shown when the profile image fails to load
  internal val photoErrorPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      // Unlike the decorative icons, this one has a content description because it appears alone
      // in place of the image, with no text beside it.
      Icon(
        Icons.Default.CameraAlt,
        contentDescription = "افزودن عکس",
        modifier = Modifier.size(44.dp),
        tint = GoldAccent
      )
    }
  }

  // Change-photo chip
  internal val changePhotoChip: @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
      // The chip content is only this padded Row, so any background, border or click handling must
      // come from the container that receives the lambda.
      Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(15.dp), tint = GoldAccent)
      Text("تغییر عکس", color = GoldAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
  }

  // Delete-photo chip
  internal val deletePhotoChip: @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
      // Uses the same padding, spacing and sizes as the change-photo chip, so the two chips get
      // matching inner layout.
      Icon(
        Icons.Default.DeleteOutline,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
        tint = Color(0xFFEF5350)
      )
      // The label reuses the icon's tint, so the whole chip reads in a single color.
      Text("حذف عکس", color = Color(0xFFEF5350), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
  }

  // Subscription refresh icon
  internal val refreshSubscriptionIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Refresh,
      contentDescription = "بروزرسانی اشتراک",
      modifier = Modifier.size(20.dp),
      tint = GoldAccentDark
    )
  }

  // Active subscription badge
  internal val activeSubscriptionBadge: @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
      // An empty Box sized to 6dp with a CircleShape background draws a filled dot. Size comes
      // before background, so the background covers exactly that 6dp area.
      Box(Modifier.size(6.dp).background(Color(0xFF4CAF50), CircleShape))
      // The label's color, Color(0xFF81C784), is set separately from the dot's Color(0xFF4CAF50),
      // so changing one does not change the other.
      Text("وضعیت: فعال", color = Color(0xFF81C784), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
  }

  // Expired subscription badge
  internal val expiredSubscriptionBadge: @Composable () -> Unit = {
    Text(
      "منقضی شده",
      modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
      color = Color(0xFFEF5350),
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold
    )
  }

  // Leading icons of the profile fields
  internal val nameFieldIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Person, contentDescription = null, tint = GoldAccent)
  }

  /**
   * Phone, lock and key icons follow the person icon's pattern. Each is its own val, so every
   * field can take its own leading icon while reusing the same lambda instance.
   */
  internal val phoneFieldIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Phone, contentDescription = null, tint = GoldAccent)
  }

  /**
   * Same GoldAccent tint as the other field icons keeps the leading icons visually uniform.
   */
  internal val currentPasswordFieldIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Lock, contentDescription = null, tint = GoldAccent)
  }

  /**
   * Like the other field icons, this one has a null content description, so screen readers skip
   * it.
   */
  internal val newPasswordFieldIcon: @Composable () -> Unit = {
    Icon(Icons.Default.VpnKey, contentDescription = null, tint = GoldAccent)
  }
}
