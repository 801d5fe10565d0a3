package com.galvevan.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Separate DataStore file for new-release state.
private val Context.newReleasesStore by preferencesDataStore(name = "new_releases")
