/*
 * Collects one user's subscription records from several sources into one list: the SDK query, or a
 * test override in its place, with a direct REST call as fallback, and then the account purchase
 * fetch. The purchase record from that fetch is handed back to the caller through the shared
 * reference. The method can return null only when its final direct REST fallback returns null.
 */
package com.example.data

import android.util.Log
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

internal class SupabaseSubscriptionQuery(
    private val manager: SubscriptionManager,
    private val targetUserId: Ref.ObjectRef<String>,
    private val freshToken: String,
    private val supabaseAccountPurchaseRecord: Ref.ObjectRef<SupabaseUserPurchaseRecord?>
) {
    suspend fun run(): List<SubscriptionDto>? {
        val combinedResults = mutableListOf<SubscriptionDto>()

        // 1. Supabase query check
        val override = manager.testSupabaseQueryOverride
        // With no override, the real lookup runs only for ids that pass isValidUuid; any other id
        // adds nothing in this stage.
        if (override == null) {
            if (manager.isValidUuid(targetUserId.element)) {
                val sdkResults = try {
                    // Caps the SDK call at six seconds; a timeout and a caught exception both give
                    // null, which leads to the direct REST call below.
                    withTimeoutOrNull(6000L) {
                        SupabaseSdkSubscriptionQuery(targetUserId).run()
                    }
                } catch (e: Exception) {
                    Log.w("SubscriptionManager", "Notice: Supabase SDK subscription query deferred (${e.message}).")
                    null
                }
                // An empty SDK list is handled like a failure, so direct REST is tried as well.
                if (!sdkResults.isNullOrEmpty()) {
                    combinedResults.addAll(sdkResults)
                } else {
                    val directRestResults = manager.fetchSubscriptionsDirectRest(targetUserId.element, freshToken)
                    if (directRestResults != null) {
                        combinedResults.addAll(directRestResults)
                    }
                }
            }
        } else {
            try {
                // The override replaces both the SDK and direct REST calls; a null or thrown
                // result just leaves the list unchanged.
                val overrideResults = override(targetUserId.element)
                if (overrideResults != null) {
                    combinedResults.addAll(overrideResults)
                }
            } catch (e: Exception) {
                Log.w("SubscriptionManager", "Notice: Supabase override query failed (${e.message}).")
            }
        }

        // 2. Supabase Account database fetch
        val supabaseAccountPurchase = manager.fetchSubscriptionFromSupabaseAccount(targetUserId.element, freshToken)
        if (supabaseAccountPurchase != null) {
            combinedResults.add(supabaseAccountPurchase.first)
            // The reference is written only when the fetch succeeds, so a null fetch leaves its
            // earlier value in place.
            supabaseAccountPurchaseRecord.element = supabaseAccountPurchase.second
        }

        // Example: a valid id, SDK and REST both empty, and no account purchase give an empty
        // list, so direct REST is called a second time and its result, even null, is returned.
        val fallbackResults = if (combinedResults.isEmpty() && override == null && manager.testSupabaseAccountFetchOverride == null) {
            manager.fetchSubscriptionsDirectRest(targetUserId.element, freshToken)
        } else {
            combinedResults
        }
        return fallbackResults
    }
}
