/*
 * Builds the app's navigation drawer sheet from a user record and a set of callbacks, always laid
 * out right to left. DrawerMenu gets the profile photo path from UserProfilePhotoManager, keyed on
 * the user's email and a shared update-trigger flow, so a change in that flow makes the path be
 * looked up again. The header shows the avatar, name and contact line. Each entry is a private
 * DrawerMenuItem row that only forwards its click to the lambda it was given. A preview composable
 * renders the menu inside AppTheme.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.example.data.RestrictedFeature
import com.example.data.User
import com.example.ui.theme.AppTheme
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.SlateMedium
import com.example.util.UserProfilePhotoManager
import java.io.File

/**
 * The side menu: the signed-in user, then profile, settings, the subscription plans, the
 * qavanin.ir portal and log out. Each entry only reports the choice; the caller closes the drawer.
 */
@Composable
fun DrawerMenu(
    user: User,
    onClose: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToSubscription: () -> Unit,
    onOpenQavaninPortal: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The trigger's value is only used as a remember key below; collecting it is what makes this
    // composable recompose when the manager emits a new value.
    val photoTrigger by UserProfilePhotoManager.photoUpdateTrigger.collectAsState()
    // getPhotoPath runs again only when the email or the trigger value changes, not on every
    // recomposition; a null result gives the image a null model instead of a file.
    val photoPath = remember(user.email, photoTrigger) { UserProfilePhotoManager.getPhotoPath(context, user.email) }

    // The direction is forced to Rtl whatever the device locale is, so Arrangement.End in the
    // header row puts the close button at the left edge, and each item's icon sits to the right of
    // its text.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        ModalDrawerSheet(
            modifier = modifier.width(300.dp).fillMaxHeight().testTag("drawer_menu"),
            drawerContainerColor = SlateMedium
        ) {
            // The column scrolls so the lower entries stay reachable on short screens, and
            // statusBarsPadding keeps the close button below the status bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier.testTag("drawer_close_button"),
                        content = ComposableSingletonsDrawerMenu.closeIcon
                    )
                }
                // clip comes before background and clickable, so the fill and the touch ripple
                // stay inside the 96dp circle; tapping the avatar fires the same profile callback
                // as the first menu entry.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(96.dp)
                        .clip(CircleShape)
                        .border(2.dp, GoldAccent.copy(alpha = 0.7f), CircleShape)
                        .background(Color(0xFF1E1E24))
                        .clickable(onClick = onNavigateToProfile),
                    contentAlignment = Alignment.Center
                ) {
                    SubcomposeAsyncImage(
                        model = photoPath?.let { File(it) },
                        contentDescription = "تصویر پروفایل",
                        modifier = Modifier.size(96.dp),
                        contentScale = ContentScale.Crop,
                        loading = ComposableSingletonsDrawerMenu.profilePhotoLoading,
                        error = ComposableSingletonsDrawerMenu.profilePhotoError
                    )
                }
                Spacer(Modifier.height(12.dp))
                // A blank full name falls back to a fixed Persian label, so the header never shows
                // an empty line.
                Text(
                    text = user.fullName.ifBlank { "کاربر وکیلینو" },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The email is preferred, and the phone number is used only when the email is
                // blank; when both are blank, the whole contact line is left out.
                val contact = user.email.ifBlank { user.phoneNumber }
                if (contact.isNotBlank()) {
                    Text(
                        text = contact,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(16.dp))
                HorizontalDivider(color = GoldAccent.copy(alpha = 0.2f))
                Spacer(Modifier.height(8.dp))

                // Entries appear in call order, and each gets its own test tag so UI tests can
                // find it.
                DrawerMenuItem(Icons.Default.Person, "پروفایل کاربری", "drawer_item_profile", onNavigateToProfile)
                DrawerMenuItem(Icons.Default.Settings, "تنظیمات", "drawer_item_settings", onNavigateToSettings)
                DrawerMenuItem(Icons.Default.WorkspacePremium, "خرید اشتراک ویژه", "drawer_item_subscription", onNavigateToSubscription)
                // The label comes from the RestrictedFeature entry, so it stays the same as the
                // title used for that feature elsewhere.
                DrawerMenuItem(Icons.Default.Gavel, RestrictedFeature.QAVANIN_PORTAL.titleFa, "drawer_item_qavanin", onOpenQavaninPortal)

                Spacer(Modifier.height(8.dp))
                HorizontalDivider(color = GoldAccent.copy(alpha = 0.2f))
                Spacer(Modifier.height(8.dp))
                // Log out sits below its own divider and uses a red tint instead of the default
                // GoldAccent.
                DrawerMenuItem(
                    Icons.AutoMirrored.Filled.Logout, "خروج از حساب کاربری", "drawer_item_logout", onLogout,
                    tint = Color(0xFFFF6B6B)
                )
            }
        }
    }
}

/**
 * One full-width tappable row: the outer 3dp padding spaces rows outside the clickable area, the
 * rounded clip bounds the ripple, and the inner padding sits inside the touch target, so the whole
 * padded row reacts to taps.
 */
@Composable
private fun DrawerMenuItem(
    icon: ImageVector,
    title: String,
    tag: String,
    onClick: () -> Unit,
    tint: Color = GoldAccent
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 13.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the text beside it already names the entry.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        Text(text = title, color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * The preview only wraps shared preview content in AppTheme on a near-black background; it takes
 * no live user.
 */
@Preview(showBackground = true, backgroundColor = 0xFF060608)
@Composable
fun DrawerMenuPreview() {
    AppTheme(content = ComposableSingletonsDrawerMenu.drawerMenuPreview)
}
