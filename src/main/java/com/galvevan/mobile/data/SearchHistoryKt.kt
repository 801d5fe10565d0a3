@file:JvmName("SearchHistoryKt")

package com.galvevan.mobile.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.searchHistoryStore by preferencesDataStore(name = "search_history")
