/*
 * Preloads the AI response cache from the local chat database on the IO dispatcher, doing nothing
 * in previews or without a DAO.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.AiResponseCacheManager
import com.example.data.ChatDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun warmUpFromDatabase(isPreview: Boolean, chatDao: ChatDao?, context: Context) {
    if (isPreview || chatDao == null) return
    withContext(Dispatchers.IO) {
        AiResponseCacheManager.warmUpFromLocalDatabase(context, chatDao)
    }
}
