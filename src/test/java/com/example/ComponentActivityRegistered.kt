package com.example

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Declares ComponentActivity, which createAndroidComposeRule<ComponentActivity>() launches: the app's manifest, the
 * only one used here, does not list it. Put it in front of the compose rule.
 */
class ComponentActivityRegistered(private val context: Context) : ExternalResource() {
    override fun before() {
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}
