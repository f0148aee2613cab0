/*
 * Renders an upgrade dialog driven by SubscriptionLimitManager's activeLimitPrompt state. The
 * dialog appears while that state holds a RestrictedFeature, and nothing is drawn while it is
 * null. Every way out (outside tap, close button, buy button) calls dismissUpgradePrompt before
 * anything else. The message wording depends on whether the feature has any free uses.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.SlateMedium

/**
 * The upgrade prompt: shown while SubscriptionLimitManager.activeLimitPrompt names a blocked feature. Closing it
 * dismisses the prompt; the buy button dismisses it too and hands over to [onUpgrade] (the plans route).
 */
@Composable
fun SubscriptionRequiredDialog(onUpgrade: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one manager reference across recompositions.
    val limitManager = remember { SubscriptionLimitManager.getInstance(context) }
    // Collecting here keeps the composable subscribed even while nothing is drawn, so a later
    // prompt shows the dialog on the next recomposition.
    val feature by limitManager.activeLimitPrompt.collectAsState()
    // The early return draws nothing when no feature is blocked.
    val blocked: RestrictedFeature = feature ?: return
    // The title and message above are built inline, while the note and button labels come from
    // getters on this holder.
    val singletons = `ComposableSingletons$SubscriptionRequiredDialogKt`

    AlertDialog(
        onDismissRequest = { limitManager.dismissUpgradePrompt() },
        containerColor = SlateMedium,
        title = {
            Text(
                text = "نیاز به اشتراک ویژه",
                color = GoldAccent,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        },
        text = {
            Column {
                // A maxFreeUses of zero or less marks a feature open only to subscribers. Any
                // positive value puts the limit and its unit into the message instead.
                Text(
                    text = if (blocked.maxFreeUses <= 0) {
                        "بخش «${blocked.titleFa}» فقط برای مشترکین ویژه فعال است."
                    } else {
                        "سقف استفاده رایگان از بخش «${blocked.titleFa}» (${blocked.maxFreeUses} ${blocked.unitFa}) به پایان رسیده است."
                    },
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
                // The getter returns a composable lambda, and the second pair of parentheses calls
                // it inside this Column.
                singletons.getUnlimitedAccessNote()()
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    limitManager.dismissUpgradePrompt()
                    onUpgrade()
                },
                colors = ButtonDefaults.buttonColors(containerColor = GoldAccent, contentColor = Color.Black),
                content = singletons.getUpgradeButtonLabel()
            )
        },
        dismissButton = {
            TextButton(
                onClick = { limitManager.dismissUpgradePrompt() },
                colors = ButtonDefaults.textButtonColors(contentColor = Color.Gray),
                content = singletons.getCloseButtonLabel()
            )
        }
    )
}
