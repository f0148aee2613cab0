/*
 * Keeps the pinned and archived chat session ids in memory as StateFlows and mirrors each change
 * into private SharedPreferences as string sets. init loads both sets once and must run before the
 * mutators, because each mutator starts from the in-memory set and writes that whole set back.
 * Each mutator copies the current set, edits the copy, queues the write with apply, then publishes
 * the copy. Archiving a session also unpins it, and removeSessionReferences clears an id from both
 * sets.
 */
package com.example.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ChatSessionPreferences {
    private const val PREFS_NAME = "vakilino_chat_session_prefs"
    private const val KEY_PINNED = "pinned_session_ids"
    private const val KEY_ARCHIVED = "archived_session_ids"

    private val _pinnedSessions = MutableStateFlow<Set<Long>>(emptySet())
    val pinnedSessions: StateFlow<Set<Long>> = _pinnedSessions.asStateFlow()

    private val _archivedSessions = MutableStateFlow<Set<Long>>(emptySet())
    val archivedSessions: StateFlow<Set<Long>> = _archivedSessions.asStateFlow()

    @Volatile
    private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        val pinnedStr = prefs.getStringSet(KEY_PINNED, emptySet()) ?: emptySet()
        // Entries that don't parse as Long are dropped, so a stored set {"5", "x"} loads as {5}.
        val pinnedSet = pinnedStr.mapNotNull { it.toLongOrNull() }.toSet()
        
        val archivedStr = prefs.getStringSet(KEY_ARCHIVED, emptySet()) ?: emptySet()
        val archivedSet = archivedStr.mapNotNull { it.toLongOrNull() }.toSet()
        
        _pinnedSessions.value = pinnedSet
        _archivedSessions.value = archivedSet
        initialized = true
    }

    fun isPinned(sessionId: Long): Boolean {
        return _pinnedSessions.value.contains(sessionId)
    }

    fun isArchived(sessionId: Long): Boolean {
        return _archivedSessions.value.contains(sessionId)
    }

    fun togglePin(context: Context, sessionId: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A copy is needed because StateFlow compares by equality, and reassigning the same
        // mutated instance would emit nothing.
        val current = _pinnedSessions.value.toMutableSet()
        if (current.contains(sessionId)) {
            current.remove(sessionId)
        } else {
            current.add(sessionId)
        }
        // apply queues the disk write asynchronously, so the flow below can update before the
        // write finishes.
        prefs.edit().putStringSet(KEY_PINNED, current.map { it.toString() }.toSet()).apply()
        _pinnedSessions.value = current
    }

    fun archiveSession(context: Context, sessionId: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val archivedCurrent = _archivedSessions.value.toMutableSet()
        archivedCurrent.add(sessionId)
        
        val pinnedCurrent = _pinnedSessions.value.toMutableSet()
        val wasPinned = pinnedCurrent.remove(sessionId)
        
        prefs.edit()
            .putStringSet(KEY_ARCHIVED, archivedCurrent.map { it.toString() }.toSet())
            .apply {
                // An archived session is no longer pinned
                if (wasPinned) {
                    putStringSet(KEY_PINNED, pinnedCurrent.map { it.toString() }.toSet())
                    _pinnedSessions.value = pinnedCurrent
                }
            }
            .apply()
            
        _archivedSessions.value = archivedCurrent
    }

    fun unarchiveSession(context: Context, sessionId: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val archivedCurrent = _archivedSessions.value.toMutableSet()
        archivedCurrent.remove(sessionId)
        // An id that was not archived still rewrites the unchanged set.
        prefs.edit().putStringSet(KEY_ARCHIVED, archivedCurrent.map { it.toString() }.toSet()).apply()
        _archivedSessions.value = archivedCurrent
    }

    fun removeSessionReferences(context: Context, sessionId: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var changedPinned = false
        var changedArchived = false

        val pinnedCurrent = _pinnedSessions.value.toMutableSet()
        if (pinnedCurrent.remove(sessionId)) {
            changedPinned = true
        }

        val archivedCurrent = _archivedSessions.value.toMutableSet()
        if (archivedCurrent.remove(sessionId)) {
            changedArchived = true
        }

        // Nothing is written or published when the id was in neither set; otherwise both keys are
        // rewritten in one edit.
        if (changedPinned || changedArchived) {
            prefs.edit()
                .putStringSet(KEY_PINNED, pinnedCurrent.map { it.toString() }.toSet())
                .putStringSet(KEY_ARCHIVED, archivedCurrent.map { it.toString() }.toSet())
                .apply()
            _pinnedSessions.value = pinnedCurrent
            _archivedSessions.value = archivedCurrent
        }
    }
}
