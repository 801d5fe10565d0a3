/*
 * Keeps Live TV favorites, recents, the last channel and a quality tier in a private
 * SharedPreferences file, storing each channel list as a Gson JSON string. Every mutator reads the
 * current list, changes it in memory and writes the whole list back with apply(), so the write
 * happens asynchronously. Channels are matched by id, not by comparing the whole object.
 */
package com.galvevan.mobile.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Preferencias locales de Live TV: favoritos, recientes, último canal
 * y el `tier` elegido por el usuario.
 */
class LiveTvPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("livetv_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val listType = object : TypeToken<List<LiveChannel>>() {}.type

    /**
     * A missing key gives a null string, which Gson turns into null, and malformed JSON throws
     * inside runCatching; both cases end up as an empty list.
     */
    private fun readList(key: String): List<LiveChannel> =
        runCatching { gson.fromJson<List<LiveChannel>>(prefs.getString(key, null), listType) }
            .getOrNull() ?: emptyList()

    private fun writeList(key: String, list: List<LiveChannel>) {
        prefs.edit().putString(key, gson.toJson(list)).apply()
    }

    fun favorites(): List<LiveChannel> = readList(KEY_FAV)

    /** Alterna favorito; devuelve la lista actualizada. */
    fun toggleFavorite(channel: LiveChannel): List<LiveChannel> {
        val list = favorites().toMutableList()
        val idx = list.indexOfFirst { it.id == channel.id }
        // A favorite that is already present is removed; a new one goes to the front, so the
        // newest favorite is listed first.
        if (idx >= 0) list.removeAt(idx) else list.add(0, channel)
        writeList(KEY_FAV, list)
        return list
    }

    /** Reemplaza la lista completa. */
    fun setFavorites(list: List<LiveChannel>) = writeList(KEY_FAV, list)

    /** ¿Ya se marcaron los favoritos como sembrados? */
    fun favoritesSeeded(): Boolean = prefs.getBoolean(KEY_FAV_SEEDED, false)

    fun markFavoritesSeeded() = prefs.edit().putBoolean(KEY_FAV_SEEDED, true).apply()

    fun recents(): List<LiveChannel> = readList(KEY_RECENT)

    fun addRecent(channel: LiveChannel): List<LiveChannel> {
        val list = recents().toMutableList()
        list.removeAll { it.id == channel.id }
        list.add(0, channel)
        // Caps recents at 15: with 15 stored and a new channel added, the list reaches 16 and the
        // oldest entry at the end is dropped.
        while (list.size > 15) list.removeAt(list.size - 1)
        writeList(KEY_RECENT, list)
        return list
    }

    fun lastChannel(): LiveChannel? =
        runCatching { gson.fromJson(prefs.getString(KEY_LAST, null), LiveChannel::class.java) }.getOrNull()

    fun setLastChannel(channel: LiveChannel) =
        prefs.edit().putString(KEY_LAST, gson.toJson(channel)).apply()

    /** Tier elegido por el usuario ("premium" | "baja"). Default Premium. */
    fun tier(): String = prefs.getString(KEY_TIER, TIER_PREMIUM)
        ?.takeIf { it == TIER_PREMIUM || it == TIER_BAJA } ?: TIER_PREMIUM

    /**
     * Stores the string unchecked; tier() reads back premium for anything other than the two known
     * values.
     */
    fun setTier(tier: String) = prefs.edit().putString(KEY_TIER, tier).apply()

    private companion object {
        const val TIER_PREMIUM = "premium"
        const val TIER_BAJA = "baja"
        const val KEY_FAV = "favorites"
        const val KEY_FAV_SEEDED = "fav_seeded"
        const val KEY_RECENT = "recents"
        const val KEY_LAST = "last_channel"
        const val KEY_TIER = "tier"
    }
}
