package com.galvevan.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per process, since two instances on one file fail.
 */
private val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "galvevan_device")
