/*
 * Forwards the Wi-Fi-only flag to TrailerPreference, suspending until that call completes.
 */
package com.galvevan.mobile.ui.tabs

import android.content.Context
import com.galvevan.mobile.data.TrailerPreference

internal suspend fun setTrailerWifiOnly(context: Context, enabled: Boolean) {
    TrailerPreference.setWifiOnly(context, enabled)
}
