/*
 * Keeps recent queries in a preferences DataStore as one newline-joined string. Reads split that
 * string and drop blank entries, add rewrites it with the new query first, and clear removes the
 * key outright.
 */
package com.galvevan.mobile.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal val Context.searchHistoryStore by preferencesDataStore(name = "search_history")

/**
 * Recent search queries, kept in DataStore so they survive app restarts.
 * Newest first, no duplicates, capped at [MAX].
 */
object SearchHistory {
    private const val MAX = 8
    private val KEY_RECENT = stringPreferencesKey("recent_queries")

    fun recentFlow(context: Context): Flow<List<String>> =
        context.searchHistoryStore.data.map { prefs ->
            prefs[KEY_RECENT]?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
        }

    suspend fun add(context: Context, query: String) {
        val clean = query.trim()
        // Queries shorter than two characters after trimming are never stored.
        if (clean.length < 2) return
        context.searchHistoryStore.edit { prefs ->
            val current = prefs[KEY_RECENT]?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
            // Case-insensitive matches are dropped before prepending, so adding "Dune" after
            // "dune" moves it to the front; take keeps the newest eight.
            val updated = (listOf(clean) + current.filter { !it.equals(clean, ignoreCase = true) }).take(MAX)
            prefs[KEY_RECENT] = updated.joinToString("\n")
        }
    }

    suspend fun clear(context: Context) {
        context.searchHistoryStore.edit { it.remove(KEY_RECENT) }
    }
}
