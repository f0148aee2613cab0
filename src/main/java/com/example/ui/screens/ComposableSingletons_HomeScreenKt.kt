/*
 * Holds reusable composable lambdas that the home screen plugs into its slots: icons for the menu,
 * edit and delete actions, labels for the event form fields, an empty-day message, button
 * contents, and a loading spinner for remote images. Each is a val on one object, so it is built
 * once when the object is first accessed, and every caller that reads it gets that same instance.
 * The RowScope-receiver lambdas suit row-based slots such as button content, which is why each
 * lays out its icon, Spacer and Text side by side. The loading indicator's
 * SubcomposeAsyncImageScope receiver and Loading state parameter match the shape of Coil's loading
 * slot. The preview lambda builds a sample User and renders HomeScreen with empty callbacks, so it
 * opens no real screens and logs no one out.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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

import com.example.data.User
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.TealAccent

/**
 * No lambda takes input beyond its receiver, so every text, size and tint shown is fixed here;
 * changing one changes it for every slot that uses that val. The Icons inside the mic and edit
 * button contents pass a null contentDescription, so accessibility services skip them and announce
 * only the Text placed beside them. The standalone edit and delete icons do carry descriptions,
 * because they appear with no Text of their own.
 */
object ComposableSingletons_HomeScreenKt {

    // lambda-1 — آیکن منوی سه خطی
    val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, contentDescription = "منو همبرگری", tint = MaterialTheme.colorScheme.onBackground)
    }

    // lambda-2 — نشانگر لود AsyncImage
    val loadingIndicator: @Composable SubcomposeAsyncImageScope.(
        AsyncImagePainter.State.Loading
    ) -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The Box fills whatever area the image slot gives and centers the spinner, while the
            // spinner keeps a fixed 20dp size and a 2dp stroke. In a 48dp image slot, for example,
            // this leaves (48 - 20) / 2 = 14dp of empty space on each side.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp), color = GoldAccent, strokeWidth = 2.dp
            )
        }
    }

    // lambda-3 — متن نبودِ رویداد برای روز انتخاب‌شده
    val bodySmallText: @Composable () -> Unit = {
        Text(
            text = "هیچ قرار ملاقات یا پرونده قضایی برای این روز ثبت نشده است.",
            modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onBackground.copy(
                alpha = 0.5f
            ), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall
        )
    }

    // lambda-4 — آیکن ویرایش (مداد)
    val editIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Edit,
            contentDescription = "ویرایش قرار ملاقات",
            modifier = Modifier.size(17.dp),
            tint = TealAccent
        )
    }

    // lambda-5 — آیکن حذف (سطل زباله)
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "حذف رویداد",
            modifier = Modifier.size(16.dp),
            tint = Color.Red.copy(alpha = 0.6f)
        )
    }

    // lambda-6 — متن تیتر بالای فرم ثبت رویداد
    val headerText: @Composable () -> Unit = {
        Text("ثبت قرار ملاقات / یادآوری جدید", modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.Bold, textAlign = TextAlign.Right)
    }

    // lambda-7 — برچسب عنوان (Label) در فرم ثبت قرار
    val eventTitleLabel: @Composable () -> Unit = {
        Text("عنوان رویداد")
    }

    // lambda-8 — برچسب محل (Label) در فرم ثبت قرار
    val locationLabel: @Composable () -> Unit = {
        Text("مکان ملاقات / دادگاه")
    }

    // lambda-9 — برچسب توضیحات (Label) در فرم ثبت قرار
    val extraNoteLabel: @Composable () -> Unit = {
        Text("یادداشت اضافی")
    }

    // lambda-10 — برچسب ساعت شروع
    val startTimeLabel: @Composable () -> Unit = {
        Text("ساعت شروع")
    }

    // lambda-11 — برچسب ساعت پایان
    val endTimeLabel: @Composable () -> Unit = {
        Text("ساعت پایان")
    }

    // lambda-12 — محتوای داخلی دکمه میکروفون (Content Slot)
    val micButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("شروع ضبط یادداشت صوتی", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    // lambda-13 — متن دکمه بستن جزئیات
    val closeDetailsText: @Composable RowScope.() -> Unit = {
        Text("بستن جزئیات", color = Color.White)
    }

    // lambda-14 — محتوای داخلی دکمه ویرایش قرار
    val editButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(16.dp), tint = GoldAccent)
        Spacer(Modifier.width(4.dp))
        Text("ویرایش قرار ملاقات", color = GoldAccent, fontWeight = FontWeight.Bold)
    }

    // lambda-15 — پیش‌نمایش صفحه اصلی با کاربر آزمایشی
    val homeScreenPreview: @Composable () -> Unit = {
        val dummyUser = com.example.data.User(
            fullName = "کاربر تستی",
            phoneNumber = "09123456789",
            email = "test@example.com",
            passwordHash = ""
        )
        HomeScreen(
            currentUser = dummyUser,
            onOpenProfile = {},
            onOpenCases = {},
            onLogout = {},
            onOpenAdminPanel = {},
            onSchedulesChanged = {}
        )
    }
}
