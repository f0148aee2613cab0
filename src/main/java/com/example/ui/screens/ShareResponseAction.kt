/*
 * Callback that shares a chat response's text as plain text through the system share sheet.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent

import com.example.data.GroqClient

class ShareResponseAction(
                                                    private val context: Context,
                                                    private val msg: GroqClient.ChatMessage
                                                ) : () -> Unit {
            override fun invoke() {
                // An ACTION_SEND intent with EXTRA_TEXT and a text/plain type lets any app that
                // accepts shared text receive it.
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, msg.text)
                    type = "text/plain"
                }
                // createChooser wraps the intent so the user picks the target app each time.
                val shareIntent = Intent.createChooser(sendIntent, "اشتراک‌گذاری پاسخ وکیلینو")
                context.startActivity(shareIntent)
            }
        }
