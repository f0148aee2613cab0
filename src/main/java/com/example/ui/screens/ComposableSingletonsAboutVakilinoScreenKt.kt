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
 * Each content block is stored once in this object, so every caller gets the same lambda instance
 * rather than a new one on each composition.
 */
object `ComposableSingletons$AboutVakilinoScreenKt` {
    /**
     * The 12.dp padding on a white, full-size box leaves a white frame, and the logo fills only
     * the area inside that padding.
     */
    private val lambda1941594696: @Composable() (() -> Unit) =
        @Composable() {
            Box(
                Modifier.fillMaxSize()
                    .background(Color.White)
                    .padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                // ContentScale.Fit keeps the logo's aspect ratio, so when the box shape differs,
                // the leftover space shows the white background instead of cropping the mark.
                Image(
                    painter = painterResource(R.drawable.enamad_logo),
                    contentDescription = "نماد اعتماد الکترونیکی وکیلینو",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }

    /**
     * The backing vals stay private. These internal getters are the only way in, and they return
     * the stored instance unchanged.
     */
    internal val `lambda$1941594696`: @Composable() (() -> Unit) 
        get() = lambda1941594696

    private val lambda325035572: @Composable() (() -> Unit) =
        @Composable() {
            // The icon has no visible label, so accessibility services announce its
            // contentDescription instead.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "بستن پنجره اینماد",
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
        }

    internal val `lambda$325035572`: @Composable() (() -> Unit) 
        get() = lambda325035572

    /**
     * A ColumnScope receiver means this block can only be passed where column-scoped content is
     * expected.
     */
    private val lambdaMinus425545012: @Composable() (ColumnScope.() -> Unit) =
        @Composable() { AboutCapabilitiesMatrixSection() }

    internal val `lambda$_425545012`: @Composable() (ColumnScope.() -> Unit) 
        get() = lambdaMinus425545012

    private val lambda96160035: @Composable() (ColumnScope.() -> Unit) =
        @Composable() { AboutProductNarrativeSection() }

    internal val `lambda$96160035`: @Composable() (ColumnScope.() -> Unit) 
        get() = lambda96160035

    private val lambdaMinus1365321045: @Composable() (() -> Unit) =
        @Composable() {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "بارگذاری مجدد",
                modifier = Modifier.size(20.dp),
                tint = AboutChampagneGold
            )
        }

    internal val `lambda$_1365321045`: @Composable() (() -> Unit) 
        get() = lambdaMinus1365321045

    /**
     * The RowScope blocks fit row-scoped content slots, such as the content of a Material3 button.
     */
    private val lambda1799810334: @Composable() (RowScope.() -> Unit) =
        @Composable() {
            Text(
                text = "ادامه و باز کردن",
                fontWeight = FontWeight.Bold
            )
        }

    internal val `lambda$1799810334`: @Composable() (RowScope.() -> Unit) 
        get() = lambda1799810334

    private val lambdaMinus418911671: @Composable() (RowScope.() -> Unit) =
        @Composable() {
            Text(
                text = "باز کردن در مرورگر",
                color = AboutChampagneGold
            )
        }

    internal val `lambda$_418911671`: @Composable() (RowScope.() -> Unit) 
        get() = lambdaMinus418911671

    private val lambda645305248: @Composable() (RowScope.() -> Unit) =
        @Composable() {
            Text(
                text = "انصراف",
                color = Color.White
            )
        }

    internal val `lambda$645305248`: @Composable() (RowScope.() -> Unit) 
        get() = lambda645305248

    private val lambda958913607: @Composable() (RowScope.() -> Unit) =
        @Composable() {
            Text(
                text = "تلاش مجدد",
                fontWeight = FontWeight.Bold
            )
        }

    internal val `lambda$958913607`: @Composable() (RowScope.() -> Unit) 
        get() = lambda958913607

    private val lambda59091819: @Composable() (ColumnScope.() -> Unit) =
        @Composable() { AboutTeamMembers3DSection() }

    internal val `lambda$59091819`: @Composable() (ColumnScope.() -> Unit) 
        get() = lambda59091819
}
