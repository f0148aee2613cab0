/*
 * Orders subscription plans by duration_months, shortest first.
 */
package com.example.data

import kotlin.comparisons.compareValues

internal class PlanDurationComparator : Comparator<SubscriptionPlanDto> {
    override fun compare(o1: SubscriptionPlanDto, o2: SubscriptionPlanDto): Int {
        // Equal durations return zero, leaving their order to the sort.
        return compareValues(o1.duration_months, o2.duration_months)
    }
}
