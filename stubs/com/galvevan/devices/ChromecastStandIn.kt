/**
 * Stand-in for a Chromecast on the LAN: a MediaRouteProvider that publishes one remote-playback
 * route and answers its MediaControlIntent requests (play, pause, resume, seek, stop, status),
 * keeping the URL, play state and position it is told (no rendering). Add it with
 * `MediaRouter.getInstance(context).addProvider(ChromecastStandIn(context))` on the main thread.
 */
package com.galvevan.devices

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.SystemClock
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaItemMetadata
import androidx.mediarouter.media.MediaItemStatus
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter

class ChromecastStandIn(context: Context, val routeName: String = "Chromecast Sala") : MediaRouteProvider(context) {
    @Volatile var url: String? = null
    @Volatile var contentType: String? = null
    @Volatile var title: String? = null
    /** A MediaItemStatus.PLAYBACK_STATE_* value. */
    @Volatile var playbackState = MediaItemStatus.PLAYBACK_STATE_PENDING
    @Volatile var positionMs = 0L
    /** The media's length as the device would report it; 0 = unknown. */
    @Volatile var durationMs = 0L
    /** The control actions received, in order (without the MediaControlIntent prefix). */
    val actions = mutableListOf<String>()

    private var sessionId: String? = null
    private var itemId: String? = null
    private var plays = 0

    init {
        val play = IntentFilter(MediaControlIntent.ACTION_PLAY).apply {
            addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
            addDataScheme("http"); addDataScheme("https")
            addDataType("video/*"); addDataType("application/*")
        }
        val control = IntentFilter().apply {
            addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
            listOf(MediaControlIntent.ACTION_PAUSE, MediaControlIntent.ACTION_RESUME, MediaControlIntent.ACTION_SEEK,
                MediaControlIntent.ACTION_STOP, MediaControlIntent.ACTION_GET_STATUS).forEach(::addAction)
        }
        val route = MediaRouteDescriptor.Builder(ROUTE_ID, routeName)
            .setDescription("Stand-in")
            .addControlFilters(listOf(play, control))
            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
            .setPlaybackStream(android.media.AudioManager.STREAM_MUSIC)
            .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
            .build()
        descriptor = MediaRouteProviderDescriptor.Builder().addRoute(route).build()
    }

    override fun onCreateRouteController(routeId: String): RouteController? =
        if (routeId == ROUTE_ID) Controller() else null

    private inner class Controller : RouteController() {
        override fun onControlRequest(intent: Intent, callback: MediaRouter.ControlRequestCallback?): Boolean {
            val action = intent.action ?: return false
            actions += action.substringAfterLast('.')
            if (action != MediaControlIntent.ACTION_PLAY &&
                intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID) != sessionId) {
                callback?.onError("invalid session", null)
                return true
            }
            when (action) {
                MediaControlIntent.ACTION_PLAY -> {
                    plays++
                    sessionId = "session-$plays"; itemId = "item-$plays"
                    url = intent.dataString; contentType = intent.type
                    title = intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA)?.getString(MediaItemMetadata.KEY_TITLE)
                    positionMs = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0)
                    playbackState = MediaItemStatus.PLAYBACK_STATE_PLAYING
                }
                MediaControlIntent.ACTION_PAUSE -> playbackState = MediaItemStatus.PLAYBACK_STATE_PAUSED
                MediaControlIntent.ACTION_RESUME -> playbackState = MediaItemStatus.PLAYBACK_STATE_PLAYING
                MediaControlIntent.ACTION_SEEK ->
                    positionMs = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, positionMs)
                MediaControlIntent.ACTION_STOP -> { playbackState = MediaItemStatus.PLAYBACK_STATE_CANCELED; positionMs = 0 }
                MediaControlIntent.ACTION_GET_STATUS -> Unit
                else -> return false
            }
            // The position changes only on play, seek and stop and does not advance with time
            // while playing, as a real Chromecast's would; the timestamp is still the current
            // time.
            val status = MediaItemStatus.Builder(playbackState)
                .setContentPosition(positionMs)
                .setContentDuration(durationMs)
                .setTimestamp(SystemClock.elapsedRealtime())
                .build()
            callback?.onResult(Bundle().apply {
                putString(MediaControlIntent.EXTRA_SESSION_ID, sessionId)
                putString(MediaControlIntent.EXTRA_ITEM_ID, itemId)
                putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, status.asBundle())
            })
            return true
        }
    }

    private companion object {
        const val ROUTE_ID = "standin-chromecast"
    }
}
