/*
 * Runs the WordPress subscription check: the test override if one is set, otherwise the lookup
 * when a Context exists. A null result means there was no context, the lookup timed out, or an
 * exception was caught.
 */
package com.example.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

internal class WordpressSubscriptionCheck(
    private val manager: SubscriptionManager,
    private val targetUserId: Ref.ObjectRef<String>,
    private val freshToken: String,
    private val ctx: Context?
) {
    suspend fun run(): Result<WpSubscriptionResult>? {
        return try {
            val override = manager.testWpQueryOverride
            if (override != null) {
                override(targetUserId.element, freshToken)
            } else if (ctx != null) {
                // Caps the lookup at fourteen seconds; when time runs out, withTimeoutOrNull
                // returns null instead of throwing.
                withTimeoutOrNull(14000L) {
                    WordpressSubscriptionLookup(ctx, targetUserId, freshToken).run()
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w("SubscriptionManager", "Notice: WordPress subscription check deferred: ${e.message}")
            null
        }
    }
}
