/*
 * Gives the tabs package a single call that clears the saved search history for a Context.
 */
package com.galvevan.mobile.ui.tabs

import android.content.Context

import com.galvevan.mobile.data.SearchHistory

/**
 * Suspends until SearchHistory.clear returns, so it must be called from a coroutine.
 */
internal suspend fun clearSearchHistory(context: Context) {
    SearchHistory.clear(context)
}
