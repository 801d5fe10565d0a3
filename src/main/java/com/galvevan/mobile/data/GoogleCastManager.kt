package com.galvevan.mobile.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaItemMetadata
import androidx.mediarouter.media.MediaItemStatus
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Cast a Chromecast / Google TV sobre androidx MediaRouter: descubre las rutas con reproducción
 * remota y las controla con pedidos MediaControlIntent (play, pausa, reanudar, seek, stop y
 * estado). Todas las llamadas van en el hilo principal, como pide MediaRouter.
 */
object GoogleCastManager {

    data class Route(val id: String, val name: String)

    enum class Phase { Idle, Connecting, Playing, Error }

    data class State(
        val routes: List<Route> = emptyList(),
        val phase: Phase = Phase.Idle,
        val isPaused: Boolean = false,
        val positionSec: Int = 0,
        val durationSec: Int = 0,
        val connectedName: String? = null,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val selector = MediaRouteSelector.Builder()
        .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
        .build()

    private var router: MediaRouter? = null
    private var discovering = false
    private var route: MediaRouter.RouteInfo? = null
    private var sessionId: String? = null
    private var itemId: String? = null
    private var live = false
    private var pollJob: Job? = null

    private val callback = object : MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) = publishRoutes()
        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) = publishRoutes()
        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) = publishRoutes()
    }

    /** Empieza a buscar rutas de reproducción remota; las encontradas van a [state]. */
    fun startDiscovery(context: Context) {
        val r = MediaRouter.getInstance(context.applicationContext)
        if (r !== router) {
            // Another application context (a new process state): the old registration is gone.
            router = r
            discovering = false
        }
        if (!discovering) {
            r.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
            discovering = true
        }
        publishRoutes()
    }

    fun stopDiscovery() {
        if (discovering) router?.removeCallback(callback)
        discovering = false
    }

    /** El diálogo se cerró: deja de leer el estado del Chromecast (el cast sigue). */
    fun detachUi() {
        pollJob?.cancel()
        pollJob = null
    }

    /** Selecciona la ruta y le pide reproducir [url]. */
    fun castTo(routeId: String, url: String, title: String, contentType: String, isLive: Boolean = false) {
        val r = router ?: return fail("Chromecast no disponible")
        val target = r.routes.firstOrNull { it.id == routeId } ?: return fail("El Chromecast ya no está disponible")
        pollJob?.cancel()
        live = isLive
        sessionId = null
        itemId = null
        _state.value = _state.value.copy(
            phase = Phase.Connecting, isPaused = false, positionSec = 0, durationSec = 0,
            connectedName = target.name, error = null,
        )
        scope.launch {
            if (r.selectedRoute != target) target.select()
            // La selección se completa en el hilo principal; se espera a que la ruta quede elegida.
            var waited = 0
            while (r.selectedRoute != target && waited < 3_000) { delay(50); waited += 50 }
            if (r.selectedRoute != target) return@launch fail("No se pudo conectar con ${target.name}")
            route = target
            val metadata = Bundle().apply { putString(MediaItemMetadata.KEY_TITLE, title) }
            val play = Intent(MediaControlIntent.ACTION_PLAY)
                .addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .setDataAndType(Uri.parse(url), contentType)
                .putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, metadata)
            val result = request(play) ?: return@launch fail("El Chromecast no aceptó la reproducción")
            sessionId = result.getString(MediaControlIntent.EXTRA_SESSION_ID)
            itemId = result.getString(MediaControlIntent.EXTRA_ITEM_ID)
            applyStatus(result)
            _state.value = _state.value.copy(phase = Phase.Playing)
            startPolling()
        }
    }

    fun playPause() {
        val paused = _state.value.isPaused
        scope.launch {
            val action = if (paused) MediaControlIntent.ACTION_RESUME else MediaControlIntent.ACTION_PAUSE
            if (request(sessionIntent(action)) != null) _state.value = _state.value.copy(isPaused = !paused)
        }
    }

    /** Adelanta/retrocede [deltaSec]; en vivo no hay a dónde moverse. */
    fun seekBy(deltaSec: Int) {
        if (live) return
        val s = _state.value
        val target = (s.positionSec + deltaSec)
            .coerceIn(0, if (s.durationSec > 0) s.durationSec else Int.MAX_VALUE)
        scope.launch {
            val seek = sessionIntent(MediaControlIntent.ACTION_SEEK)
                .putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId)
                .putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, target * 1000L)
            if (request(seek) != null) _state.value = _state.value.copy(positionSec = target)
        }
    }

    /** Corta la reproducción y suelta la ruta. */
    fun stop() {
        pollJob?.cancel()
        val r = router
        val selected = route
        scope.launch {
            if (selected != null) request(sessionIntent(MediaControlIntent.ACTION_STOP))
            if (r != null && selected != null && r.selectedRoute == selected) {
                r.unselect(MediaRouter.UNSELECT_REASON_STOPPED)
            }
            route = null
            sessionId = null
            itemId = null
            _state.value = State(routes = _state.value.routes)
        }
    }

    // ---- private ----

    private fun publishRoutes() {
        val r = router ?: return
        val routes = r.routes
            .filter { !it.isDefault && it.isEnabled && it.matchesSelector(selector) }
            .map { Route(it.id, it.name) }
        _state.value = _state.value.copy(routes = routes)
    }

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (true) {
                delay(1_000)
                val status = sessionIntent(MediaControlIntent.ACTION_GET_STATUS)
                    .putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId)
                request(status)?.let { applyStatus(it) }
            }
        }
    }

    private fun applyStatus(result: Bundle) {
        val bundle = result.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS) ?: return
        val status = MediaItemStatus.fromBundle(bundle) ?: return
        _state.value = _state.value.copy(
            isPaused = status.playbackState == MediaItemStatus.PLAYBACK_STATE_PAUSED,
            positionSec = (status.contentPosition / 1000L).toInt().coerceAtLeast(0),
            durationSec = if (live) 0 else (status.contentDuration / 1000L).toInt().coerceAtLeast(0),
        )
    }

    private fun sessionIntent(action: String): Intent =
        Intent(action)
            .addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
            .putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId)

    /** Manda el pedido a la ruta elegida; null si no hay ruta o lo rechaza. */
    private suspend fun request(intent: Intent): Bundle? {
        val target = route ?: return null
        return suspendCancellableCoroutine { cont ->
            target.sendControlRequest(intent, object : MediaRouter.ControlRequestCallback() {
                override fun onResult(data: Bundle?) {
                    if (cont.isActive) cont.resume(data ?: Bundle())
                }

                override fun onError(error: String?, data: Bundle?) {
                    if (cont.isActive) cont.resume(null)
                }
            })
        }
    }

    private fun fail(message: String) {
        _state.value = _state.value.copy(phase = Phase.Error, error = message)
    }
}
