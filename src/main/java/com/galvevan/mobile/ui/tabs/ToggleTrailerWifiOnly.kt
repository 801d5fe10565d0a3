package com.galvevan.mobile.ui.tabs

import android.content.Context
import androidx.compose.runtime.State
import com.galvevan.mobile.data.TrailerPreference

/** Stores the opposite of the current trailer Wi-Fi-only setting. */
internal suspend fun toggleTrailerWifiOnly(
    context: Context,
    wifiOnly: State<Boolean>,
) {
    // Inverts wifiOnly.value as read now, so the result depends on that state being current.
    TrailerPreference.setWifiOnly(context, !wifiOnly.value)
}
