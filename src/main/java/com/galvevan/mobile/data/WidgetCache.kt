package com.galvevan.mobile.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.widgetCacheStore by preferencesDataStore(name = "widget_cache")

/**
 * Persists "Continue Watching" items to a Preferences DataStore so the home-screen
 * widget can render them.
 *
 * Storage format: each item is one line of `id|progressPct|backdropPath|title` (title
 * last, so splitting with a limit keeps it whole). Capped at 4 entries.
 */
object WidgetCache {
    private val KEY_ITEMS = stringPreferencesKey("continue_items")

    suspend fun save(context: Context, items: List<MediaItem>) {
        val encoded = items.take(4).joinToString("\n") { item ->
            val progress = ((item.progressFraction ?: 0.0) * 100).toInt()
            val backdrop = item.backdropPath ?: item.artPath ?: ""
            // Replace the delimiter and line breaks so the title stays a single field on a single line.
            val safeTitle = item.displayTitle.replace('|', '/').replace('\n', ' ')
            "${item.id}|$progress|$backdrop|$safeTitle"
        }
        context.widgetCacheStore.edit { it[KEY_ITEMS] = encoded }
    }

    suspend fun clear(context: Context) {
        context.widgetCacheStore.edit { it.remove(KEY_ITEMS) }
    }

    suspend fun load(context: Context): List<WidgetItem> =
        context.widgetCacheStore.data.map { prefs ->
            val raw = prefs[KEY_ITEMS] ?: return@map emptyList()
            raw.split('\n').mapNotNull { line ->
                val parts = line.split('|', limit = 4)
                if (parts.size < 4) return@mapNotNull null
                val id = parts[0].toLongOrNull() ?: return@mapNotNull null
                WidgetItem(
                    id = id,
                    progressPct = parts[1].toIntOrNull() ?: 0,
                    backdropPath = parts[2].ifBlank { null },
                    title = parts[3],
                )
            }
        }.first()
}
