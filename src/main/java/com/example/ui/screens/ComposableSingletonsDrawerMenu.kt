/*
 * Holds the drawer menu's fixed composable content as shared lambda values: a close icon, the
 * loading and error slots for a Coil subcompose profile image, and preview content that renders
 * DrawerMenu. Because these are vals of an object, each lambda is created once and the same
 * instance is handed out wherever it is referenced.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

import com.example.data.User
import com.example.ui.theme.GoldAccent

object ComposableSingletonsDrawerMenu {
  internal val closeIcon: @Composable () -> Unit = @Composable {
    // Unlike the error icon, this one carries a content description, so accessibility services
    // announce it.
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "بستن",
      modifier = Modifier.size(32.dp),
      tint = GoldAccent,
    )
  }

  internal val profilePhotoLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = @Composable {
    // Filling the slot and centering keeps the 32dp spinner in the middle of whatever size the
    // image is given.
    Box(
      modifier = Modifier.fillMaxSize(),
      contentAlignment = Alignment.Center
    ) {
      CircularProgressIndicator(
        modifier = Modifier.size(32.dp),
        color = GoldAccent,
        strokeWidth = 2.5.dp
      )
    }
  }

  internal val profilePhotoError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = @Composable {
    // A null description marks this fallback as decorative for accessibility services.
    Icon(
      imageVector = Icons.Default.Person,
      contentDescription = null,
      modifier = Modifier.size(56.dp),
      tint = GoldAccent.copy(alpha = 0.8f),
    )
  }

  // Preview content: sample user with no-op callbacks; the remaining parameters keep their defaults
  internal val drawerMenuPreview: @Composable () -> Unit = @Composable {
    val user = User(fullName = "سارا رضایی", phoneNumber = "", email = "sample.user@mail.example", passwordHash = "")
    // Arguments are positional, so each empty lambda maps to DrawerMenu's parameters in
    // declaration order.
    DrawerMenu(
      user,
      {},
      {},
      {},
      {},
      {},
      {}
    )
  }
}
