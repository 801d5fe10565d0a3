package com.galvevan.mobile.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID

/**
 * Top-level delegate keeps one DataStore per process, since two instances on one file fail.
 */
private val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "galvevan_device")

/**
 * This install's device id: created once, kept in the `galvevan_device` DataStore and cached in
 * memory for GalvevanClient's X-Galvevan-Device-Id header.
 */
object DeviceIdentity {
    private val KEY_ID = stringPreferencesKey("device_id")

    @Volatile
    private var cachedId: String? = null

    /** The cached id, or null until [deviceId] has run once in this process. */
    fun cachedIdOrNull(): String? = cachedId

    suspend fun deviceId(context: Context): String {
        cachedId?.let { return it }
        var id = ""
        // Read and create in one edit, so two first calls can't store two ids.
        context.applicationContext.deviceDataStore.edit { prefs ->
            id = prefs[KEY_ID] ?: UUID.randomUUID().toString().also { prefs[KEY_ID] = it }
        }
        cachedId = id
        return id
    }

    /** The device's user-set name, else manufacturer and model. */
    fun deviceName(context: Context): String =
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
            ?.takeIf { it.isNotBlank() }
            ?: "${Build.MANUFACTURER} ${Build.MODEL}"
}
