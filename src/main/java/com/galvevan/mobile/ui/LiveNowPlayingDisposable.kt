/*
 * Stops live playback on the server from a disposal hook, building the API client from the saved
 * session inside a detached coroutine.
 */
package com.galvevan.mobile.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.SessionStore
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// On dispose, tells the server to stop the live playback session that was last started.
class LiveNowPlayingDisposable(
    private val sessionId: MutableState<String?>,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // The id is read before the coroutine starts, so later changes to the state do not change
        // which session is stopped.
        val id = sessionId.value ?: return
        // GlobalScope lets the request outlive the disposed composition, and runCatching discards
        // any failure, including a failed Application cast.
        GlobalScope.launch {
            runCatching {
                val app = context.applicationContext as Application
                val store = SessionStore(app)
                val session = store.load() ?: return@launch
                val api = GalvevanClient.create(session.serverUrl, session.token)
                api.livePlaybackStop(id)
            }
        }
    }
}
