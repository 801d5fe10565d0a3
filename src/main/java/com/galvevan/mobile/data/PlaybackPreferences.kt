package com.galvevan.mobile.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore backing the playback preferences: preferred audio language
 * and data-saver video quality.
 */
private val Context.playbackPrefStore by preferencesDataStore(name = "playback_prefs")

object PlaybackPreferences {

private val KEY_DATA_QUALITY = stringPreferencesKey("data_quality")
private val KEY_AUDIO_LANG = stringPreferencesKey("preferred_audio_lang")

// ── Data quality ──────────────────────────────────────────────────────────

fun dataQualityFlow(context: Context): Flow<DataQuality> =
    context.playbackPrefStore.data.map { prefs ->
        prefs[KEY_DATA_QUALITY]?.let { name ->
            runCatching { DataQuality.valueOf(name) }.getOrDefault(DataQuality.AUTO)
        } ?: DataQuality.AUTO
    }

suspend fun setDataQuality(context: Context, value: DataQuality) {
    // The enum name is stored, so renaming a constant makes old values unreadable, and the flow
    // then falls back to AUTO.
    context.playbackPrefStore.edit { prefs -> prefs[KEY_DATA_QUALITY] = value.name }
}

// ── Preferred audio language ───────────────────────────────────────────────

fun preferredAudioLangFlow(context: Context): Flow<String?> =
    context.playbackPrefStore.data.map { prefs -> prefs[KEY_AUDIO_LANG] }

// This reads one snapshot and does not keep observing.
suspend fun preferredAudioLang(context: Context): String? =
    preferredAudioLangFlow(context).first()

suspend fun setPreferredAudioLang(context: Context, lang: String?) {
    // A null or blank language clears the key, so readers get null. Otherwise the code stores it
    // lowercased, so comparisons against it should lowercase too.
    context.playbackPrefStore.edit { prefs ->
        if (lang.isNullOrBlank()) prefs.remove(KEY_AUDIO_LANG)
        else prefs[KEY_AUDIO_LANG] = lang.lowercase()
    }
}

/**
 * Resolves the effective height cap for the current network: returns null
 * (no cap) on Wi-Fi, otherwise the target height of the user-chosen tier.
 */
suspend fun currentTargetHeightCap(context: Context): Int? {
    // On Wi-Fi the stored tier is never read, whatever the user chose.
    if (TrailerPreference.isOnWifi(context)) return null
    return dataQualityFlow(context).first().targetHeight
}
}
