package com.galvevan.mobile.ui

import android.util.Log
import com.galvevan.mobile.data.QualitySelection
import kotlinx.coroutines.delay

internal suspend fun PlayerViewModel.selectQualityDebounced(
    selection: QualitySelection,
    target: Int?,
) {
    // Pequeño debounce antes de recargar con la nueva calidad.
    delay(700)
    Log.i(
        "GalvevanPlayer",
        "selectQuality (debounced) → ${selection.name} targetHeight=$target",
    )
    // delay is cancellable, so cancelling this coroutine during the 700 ms wait skips the reload
    // entirely.
    loadInternal(currentItemId, audioStreamIndex = null, targetHeight = target, keepCurrentVisible = true)
}
