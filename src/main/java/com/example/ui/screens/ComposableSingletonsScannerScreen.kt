/*
 * Holds ready-made composable lambdas (labels, icons, dialog titles, a badge and a flash overlay)
 * that the scanner screen can pass into composable slots instead of building new lambdas inline.
 * Each value is an object property, so every read returns the same lambda instance. The receiver
 * type of each lambda decides which slot it fits: RowScope for row-shaped content,
 * AnimatedVisibilityScope for animated content, and no receiver for plain slots. Two properties
 * wrap title lambdas in a right-to-left layout direction. GoldAccent from the theme is the shared
 * highlight colour.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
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
import com.example.ui.theme.GoldAccent

/* Stateless composable pieces shared by the scanner screen. */
internal object ComposableSingletonsScannerScreen {

    // White flash shown over the preview while a photo is taken.
    internal val captureFlashOverlay: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.85f)))
    }

    /**
     * The RowScope receiver lets this text go straight into slots whose content is a RowScope
     * lambda, such as Material 3 button content.
     */
    internal val backToCameraKeepPagesText: @Composable RowScope.() -> Unit = {
        Text("بازگشت به دوربین (حفظ برگه ها)", color = Color.Black, fontWeight = FontWeight.Bold)
    }

    internal val deleteAllPagesText: @Composable RowScope.() -> Unit = {
        Text("حذف تمام برگه ها", color = Color.Red)
    }

    internal val exitBatchScanTitle: @Composable () -> Unit = {
        Text(
            "خروج از اسکن دسته\u200cای؟",
            modifier = Modifier.fillMaxWidth(),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Right
        )
    }

    internal val switchCameraIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Cameraswitch,
            contentDescription = "چرخش دوربین",
            modifier = Modifier.size(22.dp),
            tint = Color.White
        )
    }

    internal val galleryIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.PhotoLibrary,
            contentDescription = "گالری",
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }

    /**
     * The AutoMirrored variant of the icon flips horizontally when the layout direction is
     * right-to-left, so the arrow points the way that fits the current direction.
     */
    internal val backArrowIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت", tint = Color.White)
    }

    /**
     * The size is 20.dp, smaller than the 24.dp gallery and add-page icons, and the red is
     * slightly transparent.
     */
    internal val deletePageIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline,
            contentDescription = "حذف این برگه",
            modifier = Modifier.size(20.dp),
            tint = Color.Red.copy(alpha = 0.9f)
        )
    }

    /**
     * The horizontal and vertical padding sit inside the badge row, so the badge's total size
     * comes from its padding plus its content. spacedBy puts a fixed 5.dp gap between the icon and
     * the text.
     */
    internal val autoEdgeDetectionBadge: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // contentDescription is null because the icon only decorates the text beside it, so
            // accessibility services skip the icon.
            Icon(
                Icons.Default.AutoFixHigh,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = GoldAccent
            )
            // softWrap set to false together with maxLines set to 1 keeps the badge on a single
            // line. With Text's default overflow, any text that doesn't fit is clipped instead of
            // wrapping and making the badge taller.
            Text(
                "تشخیص خودکار لبه\u200cهای کاغذ",
                color = GoldAccent,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1
            )
        }
    }

    internal val cropAllPagesText: @Composable () -> Unit = {
        Text(
            "برش همه صفحات",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1
        )
    }

    /**
     * The padding and typography match cropAllPagesText, but this text uses a lower alpha (0.8
     * against 0.9), so it reads as slightly dimmer.
     */
    internal val fullPageText: @Composable () -> Unit = {
        Text(
            "تمام صفحه",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1
        )
    }

    internal val addPageIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.AddPhotoAlternate,
            contentDescription = "افزودن برگه دیگر",
            modifier = Modifier.size(24.dp),
            tint = GoldAccent
        )
    }

    internal val confirmDeleteText: @Composable RowScope.() -> Unit = {
        Text("بله، حذف شود", color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val cancelDeleteText: @Composable RowScope.() -> Unit = {
        Text("انصراف", color = GoldAccent, fontWeight = FontWeight.SemiBold)
    }

    internal val deletePhotoTitle: @Composable () -> Unit = {
        Text(
            "حذف عکس",
            modifier = Modifier.fillMaxWidth(),
            color = GoldAccent,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Right
        )
    }

    /**
     * No colour is set here, so the text takes the current content colour and text style from its
     * surroundings. The message's colour therefore depends on where it is placed.
     */
    internal val deletePhotoMessage: @Composable () -> Unit = {
        Text(
            "آیا مطمئن هستید که می\u200cخواهید این عکس را حذف کنید؟",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 13.5.sp,
            textAlign = TextAlign.Right
        )
    }

    internal val savePdfText: @Composable RowScope.() -> Unit = {
        Text("ذخیره به صورت PDF چند صفحه\u200cای", color = Color.Black, fontWeight = FontWeight.Bold)
    }

    /**
     * This text has no colour or weight of its own, unlike savePdfText, so the PDF label stands
     * out more than the gallery label.
     */
    internal val saveToGalleryText: @Composable RowScope.() -> Unit = {
        Text("ذخیره به صورت عکس در گالری")
    }

    internal val saveDocumentTitle: @Composable () -> Unit = {
        Text(
            "ذخیره\u200cسازی سند نهایی",
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Right
        )
    }

    /**
     * The provider changes the layout direction to right-to-left only for the content it receives.
     * That content is the saveDocumentTitle lambda itself, so the title's styling is defined in
     * one place and used both with and without the wrapper.
     */
    internal val saveDocumentTitleRtl: @Composable () -> Unit = {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = saveDocumentTitle)
    }

    internal val confirmRenameText: @Composable RowScope.() -> Unit = {
        Text("تایید", color = Color.Black, fontWeight = FontWeight.Bold)
    }

    internal val cancelRenameText: @Composable RowScope.() -> Unit = {
        Text("انصراف", color = Color.Gray)
    }

    internal val renameDocumentTitle: @Composable () -> Unit = {
        Text(
            "تغییر نام سند اسکن شده",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Right
        )
    }

    /**
     * This applies the same right-to-left wrapping as saveDocumentTitleRtl, here around
     * renameDocumentTitle.
     */
    internal val renameDocumentTitleRtl: @Composable () -> Unit = {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = renameDocumentTitle)
    }

    /**
     * This label is unstyled, so its size and colour come from the slot it is placed in.
     */
    internal val fileNameLabel: @Composable () -> Unit = {
        Text("نام فایل اسکن")
    }
}
