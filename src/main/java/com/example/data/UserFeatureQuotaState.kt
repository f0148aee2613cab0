package com.example.data

/** One user scope's free-use counters: uses per feature key and the distinct items counted. */
class UserFeatureQuotaState(
    val counts: MutableMap<String, Int> = mutableMapOf(),
    val distinctKeys: MutableMap<String, MutableSet<String>> = mutableMapOf()
)
