/*
 * Reads the subscriptions table through the SDK's PostgREST select, filtering on user_id, and
 * decodes every row into SubscriptionDto.
 */
package com.example.data

import io.github.jan.supabase.postgrest.postgrest
import kotlin.jvm.internal.Ref

/**
 * Queries subscriptions via the standard Supabase SDK (PostgREST).
 */
internal class SupabaseSdkSubscriptionQuery(
    private val targetUserId: Ref.ObjectRef<String>
) {
    suspend fun run(): List<SubscriptionDto> {
        return SupabaseClient.client.postgrest["subscriptions"].select {
            filter {
                // The id is read from the shared reference when the query runs, so it is the
                // reference's current value.
                eq("user_id", targetUserId.element)
            }
        }.decodeList<SubscriptionDto>()
    }
}
