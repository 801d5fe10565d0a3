/*
 * Stores the trailer autoplay Wi-Fi-only setting in a DataStore named trailer_prefs and checks
 * whether the current network counts as unmetered. wifiOnlyFlow and setWifiOnly read and write a
 * single boolean key, while isOnWifi inspects the active network, so callers combine both to
 * decide whether autoplay may start.
 */
package com.galvevan.mobile.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal val Context.trailerPrefStore: DataStore<Preferences> by preferencesDataStore(name = "trailer_prefs")

/**
 * 预告片偏好 + 网络类型判定。
 * - wifiOnly:只在 Wi-Fi / 以太网 / 非计费网络下进行预告自动播放。默认 true。
 * - 网络判定:NET_CAPABILITY_NOT_METERED、TRANSPORT_WIFI 或 TRANSPORT_ETHERNET 任一满足即可。
 */
object TrailerPreference {
    private val KEY_WIFI_ONLY = booleanPreferencesKey("hero_autoplay_wifi_only")

    // A missing key reads as true, so autoplay stays Wi-Fi-only until setWifiOnly stores false.
    fun wifiOnlyFlow(context: Context): Flow<Boolean> =
        context.trailerPrefStore.data.map { it[KEY_WIFI_ONLY] ?: true }

    suspend fun setWifiOnly(context: Context, value: Boolean) {
        context.trailerPrefStore.edit { it[KEY_WIFI_ONLY] = value }
    }

    /** 当前网络是否为 Wi-Fi / 以太网 / 非计费网络。 */
    fun isOnWifi(context: Context): Boolean {
        // A missing service, active network or capabilities object returns false, treating an
        // unknown network as metered.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val active = cm.activeNetwork ?: return false
        val caps: NetworkCapabilities = cm.getNetworkCapabilities(active) ?: return false
        // Any one check suffices, so a metered Wi-Fi hotspot still passes via TRANSPORT_WIFI.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
