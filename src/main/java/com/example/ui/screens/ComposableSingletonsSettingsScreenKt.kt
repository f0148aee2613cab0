/*
 * Defines reusable composable lambdas for the settings screen: two small status indicators, the
 * content of an about card, and a preview that renders the settings screen. Each value is created
 * once when the object is first accessed and can then be passed wherever a composable slot is
 * expected.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.User
import com.example.ui.theme.ChampagneGold

object `ComposableSingletons$SettingsScreenKt` {
  /**
   * The row puts a dot 5dp before the label and centres both vertically.
   */
  internal val connectedStatus: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
      // The fixed 7dp square, filled through CircleShape, draws as a circle.
      Box(modifier = Modifier.size(7.dp).background(color = EmeraldSuccess, shape = CircleShape))
      Text(text = "متصل", color = EmeraldSuccess, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
  }

  /**
   * This is a single padded label with no dot, so it needs no Row.
   */
  internal val inactiveStatus: @Composable () -> Unit = {
    Text(modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), text = "غیرفعال", color = ChampagneGold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * The ColumnScope receiver lets this be passed directly as a Column-style content slot.
   */
  internal val aboutCardContent: @Composable ColumnScope.() -> Unit = {
    AboutVakilino3DRow()
  }

  // Settings screen with a sample user and no-op callbacks.
  internal val settingsScreenPreview: @Composable () -> Unit = {
    SettingsScreen(user = User(0, "کاربر تستی", "09123456789", "test@example.com", ""), onNavigateBack = {
    }, onLogout = {
    }, onDeleteAccount = {
    })
  }
}
