/*
 * Turns one picked image URI into a pair: a locally copied original and a compressed version,
 * either possibly null.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import com.example.data.GroqClient

suspend fun processImageUriPair(
            context: Context,
            currentImageUri: Uri
        ): Pair<String?, String?> {
            // The copy finishes before compression starts, and both read the same source URI.
            val permanentUri = GroqClient.copyOriginalChatImageLocally(context, currentImageUri)
            val compressed = GroqClient.processAndCompressImageUri(context, currentImageUri, 1600, 88)
            return Pair(permanentUri, compressed)
        }
