/*
 * Holds three composable lambdas, each built once when the object is first initialized and handed
 * out through getters, so callers reuse the same instance rather than creating a new lambda on
 * every use. The two button labels take a RowScope receiver, so they must run inside a Row-based
 * slot such as a button's content. The note has no receiver and fits any slot.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.ChampagneGold

internal object `ComposableSingletons$SubscriptionRequiredDialogKt` {
    /**
     * The 20dp icon and the 8dp spacer sit before the text. A null contentDescription leaves the
     * icon unannounced, so the text carries the meaning.
     */
    private var upgradeButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.WorkspacePremium,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "خرید اشتراک ویژه",
            fontSize = 14.5.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * Smaller and lighter than the upgrade label (13.5sp Medium against 14.5sp ExtraBold).
     */
    private var closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "بستن",
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Medium
        )
    }

    private var unlimitedAccessNote: @Composable () -> Unit = {
        Text(
            text = "با خرید اشتراک ویژه وکیلینو، تمامی محدودیت\u200Cها برداشته شده و دسترسی نامحدود به تمام بخش\u200Cها و هوش مصنوعی فعال می\u200Cشود.",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = ChampagneGold.copy(alpha = 0.9f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 19.sp
        )
    }

    /**
     * Each getter returns the stored field as is, so repeated calls yield the same lambda.
     */
    fun getUpgradeButtonLabel(): @Composable RowScope.() -> Unit {
        return upgradeButtonLabel
    }

    fun getCloseButtonLabel(): @Composable RowScope.() -> Unit {
        return closeButtonLabel
    }

    fun getUnlimitedAccessNote(): @Composable () -> Unit {
        return unlimitedAccessNote
    }
}
