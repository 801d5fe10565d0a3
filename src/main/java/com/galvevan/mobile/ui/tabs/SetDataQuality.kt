/*
 * Forwards the chosen data quality to PlaybackPreferences unchanged, suspending until that call
 * returns.
 */
package com.galvevan.mobile.ui.tabs

import android.content.Context
import com.galvevan.mobile.data.DataQuality
import com.galvevan.mobile.data.PlaybackPreferences

internal suspend fun setDataQuality(context: Context, quality: DataQuality) {
    PlaybackPreferences.setDataQuality(context, quality)
}
