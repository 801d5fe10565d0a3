@file:JvmName("TrailerPreferenceKt")

package com.galvevan.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one DataStore per process for the "trailer_prefs" file.
 */
internal val Context.trailerPrefStore: DataStore<Preferences> by preferencesDataStore(name = "trailer_prefs")
