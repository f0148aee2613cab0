/*
 * Draws a bottom navigation bar as a dark, translucent rounded pill holding six icon tabs, and
 * passes taps back to the caller without keeping any selection state of its own.
 * LiquidGlassBottomBar builds the gradients and the layered container, then calls BottomBarItem
 * once per tab, handing every item the same currentTab. Each item compares its own tab with
 * currentTab to choose a filled or outlined icon and a gold or clear circle. The caller must feed
 * the chosen tab back in as currentTab, because onTabSelected only forwards the tap. A preview
 * renders the bar inside AppTheme with HOME selected.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTheme
import com.example.ui.theme.GoldAccent

/**
 * Liquid Glass Bottom Bar - Premium fixed glassmorphism navigation bar with Rounded-3xl.
 * Tabs: Home, Webgahe Adliran, Library, Manage Cases, Chatbot, Scanner.
 */
@Composable
fun LiquidGlassBottomBar(
    currentTab: ScreenTab,
    onTabSelected: (ScreenTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // Glassmorphism configurations
    val glassBackgroundBrush = Brush.verticalGradient(
        listOf(
            Color(0xD9161928),
            Color(0xCC0D0F18)
        )
    )

    // With no start or end given, linearGradient runs from the top-left to the bottom-right of the
    // bordered area. The stroke therefore fades from stronger gold, through faint white, to weaker
    // gold across the pill's diagonal.
    val strokeBrush = Brush.linearGradient(
        listOf(
            GoldAccent.copy(alpha = 0.6f),
            Color(0x40_FF_FF_FF),
            GoldAccent.copy(alpha = 0.25f)
        )
    )

    // Modifier order sets the spacing: the caller's modifier comes first, then the navigation-bar
    // inset, then the 20dp by 8dp margin. The pill therefore sits above the system navigation bar
    // with an extra gap, and the test tag covers that whole padded area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .testTag("liquid_glass_bottom_bar"),
        contentAlignment = Alignment.Center
    ) {
        // Glass pill background container
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 16.dp,
                    shape = RoundedCornerShape(32.dp),
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = 0.35f),
                    spotColor = Color.Black.copy(alpha = 0.5f)
                )
                .background(brush = glassBackgroundBrush, shape = RoundedCornerShape(32.dp))
                .border(
                    width = 1.2.dp,
                    brush = strokeBrush,
                    shape = RoundedCornerShape(32.dp)
                )
                .clip(RoundedCornerShape(32.dp))
                .padding(horizontal = 6.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Every item uses weight(1f), so the six tabs share the row width equally and
            // SpaceEvenly has no spare space to spread. On a 412dp-wide screen with no side
            // insets, the inner width is 412 - 40 - 12 = 360dp, which gives each slot 60dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 6 Navigation Tabs
                BottomBarItem(
                    tab = ScreenTab.HOME,
                    currentTab = currentTab,
                    onClick = { onTabSelected(ScreenTab.HOME) },
                    iconSelected = Icons.Filled.Home,
                    iconUnselected = Icons.Outlined.Home,
                    label = "اصلی"
                )
                
                // Each call's onClick passes a fixed ScreenTab, which must match its tab argument.
                // If they differed, one tab would light up while a different tab was reported as
                // selected.
                BottomBarItem(
                    tab = ScreenTab.ADLIRAN,
                    currentTab = currentTab,
                    onClick = { onTabSelected(ScreenTab.ADLIRAN) },
                    iconSelected = Icons.Filled.Language,
                    iconUnselected = Icons.Outlined.Language,
                    label = "عدل ایران"
                )
                
                BottomBarItem(
                    tab = ScreenTab.LIBRARY,
                    currentTab = currentTab,
                    onClick = { onTabSelected(ScreenTab.LIBRARY) },
                    iconSelected = Icons.AutoMirrored.Filled.MenuBook,
                    iconUnselected = Icons.AutoMirrored.Outlined.MenuBook,
                    label = "کتابخانه"
                )
                
                BottomBarItem(
                    tab = ScreenTab.CASES,
                    currentTab = currentTab,
                    onClick = { onTabSelected(ScreenTab.CASES) },
                    iconSelected = Icons.Filled.FolderOpen,
                    iconUnselected = Icons.Outlined.FolderOpen,
                    label = "مدیریت پرونده\u200cها"
                )
                
                BottomBarItem(
                    tab = ScreenTab.CHATBOT,
                    currentTab = currentTab,
                    onClick = { onTabSelected(ScreenTab.CHATBOT) },
                    iconSelected = Icons.Filled.SupportAgent,
                    iconUnselected = Icons.Outlined.SupportAgent,
                    label = "دستیار هوشمند"
                )
                
                BottomBarItem(
                    tab = ScreenTab.SCANNER,
                    currentTab = currentTab,
                    onClick = { onTabSelected(ScreenTab.SCANNER) },
                    iconSelected = Icons.Filled.PhotoCamera,
                    iconUnselected = Icons.Outlined.PhotoCamera,
                    label = "اسکنر"
                )
            }
        }
    }
}

/**
 * Being a RowScope extension gives the item access to weight, so it can only be called inside a
 * Row such as the one above.
 */
@Composable
fun RowScope.BottomBarItem(
    tab: ScreenTab,
    currentTab: ScreenTab,
    onClick: () -> Unit,
    iconSelected: ImageVector,
    iconUnselected: ImageVector,
    label: String
) {
    // Selection is plain equality. If currentTab is a value none of the six items carries, no tab
    // is highlighted.
    val isSelected = tab == currentTab
    // The source is remembered so that one instance survives recomposition. Together with
    // indication = null below, this turns off the press ripple.
    val interactionSource = remember { MutableInteractionSource() }
    
    // The 56dp-high slot centres a 48dp circle inside it. With the 60dp slot width from the
    // example above, that leaves 4dp above and below the circle and 6dp on each side.
    Box(
        modifier = Modifier
            .weight(1f)
            .height(56.dp),
        contentAlignment = Alignment.Center
    ) {
        // Clip comes before background and clickable, so the gold fill is circular and the click
        // target is the 48dp box rather than the whole weighted slot. For a tab whose name is
        // CASES, the tag becomes "bottom_nav_tab_cases".
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(if (isSelected) GoldAccent else Color.Transparent)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                )
                .testTag("bottom_nav_tab_${tab.name.lowercase()}"),
            contentAlignment = Alignment.Center
        ) {
            // The near-black tint keeps the selected icon visible on the gold circle, while
            // unselected icons use 85% white against the dark glass.
            Icon(
                imageVector = if (isSelected) iconSelected else iconUnselected,
                contentDescription = label,
                modifier = Modifier.size(24.dp),
                tint = if (isSelected) Color(0xFF060608) else Color.White.copy(alpha = 0.85f)
            )
        }
    }
}

// Previews
@Preview(showBackground = true, backgroundColor = 0xFF0D0B2B)
@Composable
fun LiquidGlassBottomBarPreview() {
    // The empty onTabSelected means taps in the preview change nothing, so HOME always stays
    // highlighted.
    AppTheme {
        LiquidGlassBottomBar(
            currentTab = ScreenTab.HOME,
            onTabSelected = {}
        )
    }
}
