/*
 * Asks the payment service instance for this Context for the subscription of the id now held in
 * the reference, passing the token along.
 */
package com.example.data

import android.content.Context
import kotlin.jvm.internal.Ref

internal class WordpressSubscriptionLookup(
    private val ctx: Context,
    private val targetUserId: Ref.ObjectRef<String>,
    private val freshToken: String
) {
    suspend fun run(): Result<WpSubscriptionResult> {
        return VakilinoWordpressPaymentService.getInstance(ctx).getSubscription(targetUserId.element, freshToken)
    }
}
