/*
 * Holds fixed composable lambdas for the about screen. Each lambda is built once when the object
 * initializes and is handed out through an internal getter, so callers pass the same instance on
 * every recomposition instead of making a new one. Three lambdas wrap section composables with a
 * ColumnScope receiver. Four are button labels with a RowScope receiver, and the rest are plain
 * icon or image slots. None of the lambdas keep state of their own.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R

/**
 * The name contains a dollar sign, so it must be written in backticks wherever the object is
 * referenced.
 */
object `ComposableSingletons$AboutVakilinoScreenKt` {
    /**
     * background comes before padding, so the white fill covers the whole box and the padding only
     * insets the image. For example, in a 100dp box the image gets a 76dp square and
     * ContentScale.Fit keeps its aspect ratio inside it.
     */
    private val _enamadSealBox: @Composable() (() -> Unit) =
        @Composable() {
            Box(
                Modifier.fillMaxSize()
                    .background(Color.White)
                    .padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.enamad_logo),
                    contentDescription = "نماد اعتماد الکترونیکی وکیلینو",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }

    /**
     * Every read returns the one stored instance, so repeated reads are reference-equal and do not
     * count as a changed parameter.
     */
    internal val enamadSealBox: @Composable() (() -> Unit) 
        get() = _enamadSealBox

    private val _closeDialogIcon: @Composable() (() -> Unit) =
        @Composable() {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "بستن پنجره اینماد",
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
        }

    internal val closeDialogIcon: @Composable() (() -> Unit) 
        get() = _closeDialogIcon

    /**
     * The ColumnScope receiver only fixes where this slot may be invoked; the body ignores the
     * receiver and just calls the section composable.
     */
    private val _capabilitiesSection: @Composable() (ColumnScope.() -> Unit) =
        @Composable() { AboutCapabilitiesMatrixSection() }

    internal val capabilitiesSection: @Composable() (ColumnScope.() -> Unit) 
        get() = _capabilitiesSection

    private val _productNarrativeSection: @Composable() (ColumnScope.() -> Unit) =
        @Composable() { AboutProductNarrativeSection() }

    internal val productNarrativeSection: @Composable() (ColumnScope.() -> Unit) 
        get() = _productNarrativeSection

    private val _reloadIcon: @Composable() (() -> Unit) =
        @Composable() {
            // The tint reads AboutChampagneGold each time the icon composes.
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "بارگذاری مجدد",
                modifier = Modifier.size(20.dp),
                tint = AboutChampagneGold
            )
        }

    internal val reloadIcon: @Composable() (() -> Unit) 
        get() = _reloadIcon

    /**
     * The RowScope receiver matches the content slot type of Material3 buttons, so this lambda can
     * be passed straight as a button's content.
     */
    private val _continueAndOpenButtonLabel: @Composable() (RowScope.() -> Unit) =
        @Composable() {
            Text(
                text = "ادامه و باز کردن",
                fontWeight = FontWeight.Bold
            )
        }

    internal val continueAndOpenButtonLabel: @Composable() (RowScope.() -> Unit) 
        get() = _continueAndOpenButtonLabel

    /**
     * The explicit color overrides the content color the enclosing button would otherwise provide.
     */
    private val _openInBrowserButtonLabel: @Composable() (RowScope.() -> Unit) =
        @Composable() {
            Text(
                text = "باز کردن در مرورگر",
                color = AboutChampagneGold
            )
        }

    internal val openInBrowserButtonLabel: @Composable() (RowScope.() -> Unit) 
        get() = _openInBrowserButtonLabel

    /**
     * The white color is also set explicitly, so it ignores the button's content color.
     */
    private val _cancelButtonLabel: @Composable() (RowScope.() -> Unit) =
        @Composable() {
            Text(
                text = "انصراف",
                color = Color.White
            )
        }

    internal val cancelButtonLabel: @Composable() (RowScope.() -> Unit) 
        get() = _cancelButtonLabel

    /**
     * No color is given, so the text falls back to the content color supplied by the surrounding
     * button.
     */
    private val _retryButtonLabel: @Composable() (RowScope.() -> Unit) =
        @Composable() {
            Text(
                text = "تلاش مجدد",
                fontWeight = FontWeight.Bold
            )
        }

    internal val retryButtonLabel: @Composable() (RowScope.() -> Unit) 
        get() = _retryButtonLabel

    /**
     * This slot works like the other two sections and has no receiver use of its own.
     */
    private val _teamMembersSection: @Composable() (ColumnScope.() -> Unit) =
        @Composable() { AboutTeamMembers3DSection() }

    internal val teamMembersSection: @Composable() (ColumnScope.() -> Unit) 
        get() = _teamMembersSection
}
