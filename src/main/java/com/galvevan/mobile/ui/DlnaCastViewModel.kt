/*
 * Casts a movie or live channel from the phone to one of three kinds of target: DLNA renderers
 * found on the LAN, other devices listed by the server's active-devices call, and Google Cast
 * routes. All UI-visible data lives in one immutable DlnaCastUiState inside a StateFlow, and every
 * action writes a copy with changed fields. DLNA casts ask the server for a cast URL, resolve it
 * against the server base, hand it to DlnaCaster and then poll the position every 2 seconds.
 * Google casts are driven by GoogleCastManager, whose own state flow is mirrored here only while
 * activeKind is Google, and that mirroring starts only once startDiscovery has run. The playback
 * controls branch on activeKind; the DLNA branches also need `active`, so one of the cast calls
 * must run before them.
 */
package com.galvevan.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.ActiveDeviceInfo
import com.galvevan.mobile.data.CastDispatchRequest
import com.galvevan.mobile.data.CastStartRequest
import com.galvevan.mobile.data.DeviceIdentity
import com.galvevan.mobile.data.DlnaCaster
import com.galvevan.mobile.data.GoogleCastManager
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.LiveCastStartRequest
import com.galvevan.mobile.data.SessionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel del cast por DLNA/UPnP.
 *
 * Flujo:
 *   1. [startDiscovery] → busca renderers DLNA, TVs Galvevan y Chromecasts.
 *   2. El usuario elige uno → [castTo] pide al server el castUrl de
 *      la peli y se lo manda al renderer.
 *   3. Un poll cada 2s lee la posición para el seek-bar.
 *   4. Controles: pause/resume, seek, stop.
 */
class DlnaCastViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Loaded again by every action; a null session makes discovery return an empty device list,
     * while each cast call ends in fail.
     */
    private val store = SessionStore(app)

    /**
     * Single source of UI state; startDiscovery, stopCast and dismiss replace it wholesale,
     * dropping the active target, error and lists.
     */
    private val _state = MutableStateFlow(DlnaCastUiState())
    val state: StateFlow<DlnaCastUiState> = _state.asStateFlow()

    /**
     * At most one DLNA position loop runs at a time; startPolling replaces it, and stopCast,
     * dismiss and onCleared cancel it.
     */
    private var pollJob: Job? = null
    /**
     * A non-null value makes observeGoogle a no-op, so the Google flow is collected once per
     * ViewModel.
     */
    private var googleCollector: Job? = null

    /** Arranca el descubrimiento → lista de DLNA + active-devices de Galvevan + Chromecasts. */
    fun startDiscovery() {
        // A fresh state clears any earlier cast, error and device lists before the lookups begin.
        _state.value = DlnaCastUiState(phase = DlnaPhase.Discovering)
        // Google Cast corre en paralelo.
        GoogleCastManager.startDiscovery(getApplication())
        observeGoogle()
        viewModelScope.launch {
            // 1. Active devices de Galvevan, sin contar este dispositivo.
            val galvevanTvs = runCatching {
                // The whole block sits inside runCatching, so a missing session or a failed
                // request both yield an empty list instead of an error.
                val s = store.load() ?: return@runCatching emptyList()
                val api = GalvevanClient.create(s.serverUrl, s.token)
                // If the device id can't be read, myId is null and this phone is not filtered out
                // of the list.
                val myId = runCatching {
                    DeviceIdentity.deviceId(getApplication<Application>().applicationContext)
                }.getOrNull()
                api.activeDevices().filter { it.deviceId != myId }
            }.getOrDefault(emptyList())
            // 2. Renderers DLNA en la LAN.
            val renderers = runCatching {
                // Runs only after the server lookup finishes; the two lookups are sequential, not
                // parallel.
                DlnaCaster.discover(getApplication())
            }.getOrDefault(emptyList())
            // 3. Chromecasts (rutas Google Cast).
            val googleRoutes = GoogleCastManager.state.value.routes
            // Empty only when all three sources came back empty; any single result leads to
            // Picking.
            val phase = if (galvevanTvs.isEmpty() && renderers.isEmpty() && googleRoutes.isEmpty()) {
                DlnaPhase.Empty
            } else {
                DlnaPhase.Picking
            }
            _state.value = _state.value.copy(
                phase = phase,
                galvevanDevices = galvevanTvs,
                renderers = renderers,
                castRoutes = googleRoutes,
            )
        }
    }

    /** Suscribe al flow del GoogleCastManager para reflejar Chromecasts y
     *  estado de reproducción. Idempotente. */
    private fun observeGoogle() {
        if (googleCollector != null) return
        googleCollector = viewModelScope.launch {
            // Each emission refreshes the routes, promotes Empty to Picking once a route exists,
            // and mirrors playback fields only while a Google cast is active.
            GoogleCastManager.state.collect { gs ->
                _state.value = _state.value.copy(castRoutes = gs.routes).let { s ->
                    if (s.phase == DlnaPhase.Empty && gs.routes.isNotEmpty())
                        s.copy(phase = DlnaPhase.Picking) else s
                }.let { s ->
                    // Si somos dueños de la sesión Google, reflejá estado.
                    if (_state.value.activeKind == CastKind.Google) {
                        var ns = s.copy(paused = gs.isPaused,
                            positionSec = gs.positionSec, durationSec = gs.durationSec,
                            activeName = gs.connectedName ?: s.activeName)
                        when (gs.phase) {
                            GoogleCastManager.Phase.Connecting -> ns = ns.copy(phase = DlnaPhase.Connecting)
                            GoogleCastManager.Phase.Playing -> ns = ns.copy(phase = DlnaPhase.Playing)
                            GoogleCastManager.Phase.Error -> ns = ns.copy(phase = DlnaPhase.Error,
                                error = gs.error ?: "Error del Chromecast")
                            // Idle leaves the phase as it was, for example still Connecting right
                            // after castToChromecast.
                            GoogleCastManager.Phase.Idle -> Unit
                        }
                        ns
                    } else s
                }
            }
        }
    }

    /** Cast local-HTTP a un Chromecast (Google Cast SDK). */
    fun castToChromecast(route: GoogleCastManager.Route, itemId: Long, title: String) {
        // activeKind becomes Google before the coroutine starts, so the collector begins mirroring
        // playback fields right away.
        _state.value = _state.value.copy(
            phase = DlnaPhase.Connecting, activeKind = CastKind.Google,
            activeTitle = title, activeName = route.name, error = null,
        )
        viewModelScope.launch {
            val s = store.load() ?: return@launch fail("Sesión no disponible")
            val api = GalvevanClient.create(s.serverUrl, s.token)
            val info = runCatching { api.castStart(CastStartRequest(itemId)) }.getOrNull()
                ?: return@launch fail("No pude contactar al server para castear")
            // A null or blank castUrl is the server's sign that the movie has no directly castable
            // URL, which gets the conversion message.
            val castUrl = info.castUrl.takeIf { !it.isNullOrBlank() }
                ?: return@launch fail("Esta peli necesita conversión y todavía no se puede castear al Chromecast. Reproducila en el celu.")
            // Absolute only when it starts with "http" in any case, which also covers https;
            // otherwise it is joined to the base with exactly one slash, e.g. base "srv/" plus
            // "/c/7" becomes "srv/c/7".
            val abs = if (castUrl.startsWith("http", true)) castUrl
                else s.serverUrl.trimEnd('/') + "/" + castUrl.trimStart('/')
            // GoogleCastManager se reflejará vía .state → _state. No hacemos más.
            GoogleCastManager.castTo(route.id, abs, title, contentType = "video/mp4")
        }
    }

    /** Dispara un cast DLNA a una TV registrada Galvevan. */
    fun dispatchTo(device: ActiveDeviceInfo, itemId: Long, positionMs: Long) {
        // The server forwards playback to the chosen device, so no active renderer or kind is
        // recorded and no polling follows; the flow ends at Sent.
        _state.value = _state.value.copy(phase = DlnaPhase.Connecting, error = null)
        viewModelScope.launch {
            val s = store.load() ?: return@launch fail("Sesión no disponible")
            val api = GalvevanClient.create(s.serverUrl, s.token)
            val ok = runCatching {
                api.castDispatch(
                    CastDispatchRequest(
                        targetDeviceId = device.deviceId,
                        itemId = itemId,
                        positionSeconds = positionMs / 1000L,
                    )
                )
            }.isSuccess
            if (ok) {
                _state.value = _state.value.copy(
                    phase = DlnaPhase.Sent,
                    sentDeviceName = device.deviceName.ifBlank { "el dispositivo" },
                )
            } else {
                fail("No se pudo enviar a ${device.deviceName.ifBlank { "el dispositivo" }}")
            }
        }
    }

    /**
     * Same full reset and lookup as startDiscovery.
     */
    fun rediscover() = startDiscovery()

    /** Objetivo: empezar a reproducir [itemId] en el [renderer]. */
    fun castTo(renderer: DlnaCaster.Renderer, itemId: Long, title: String) {
        // The renderer is stored first so pause, seek and stop can reach it once playback starts.
        _state.value = _state.value.copy(phase = DlnaPhase.Connecting, active = renderer, activeKind = CastKind.Dlna, activeTitle = title, activeName = renderer.friendlyName, error = null)
        viewModelScope.launch {
            val s = store.load() ?: return@launch fail("Sesión no disponible")
            val api = GalvevanClient.create(s.serverUrl, s.token)
            val info = runCatching { api.castStart(CastStartRequest(itemId)) }.getOrNull()
                ?: return@launch fail("No pude contactar al server para castear")
            val castUrl = info.castUrl.takeIf { !it.isNullOrBlank() }
                ?: return@launch fail("Esta peli necesita conversión y todavía no se puede castear a la TV por DLNA. Reproducila en el celu.")
            // Si castUrl es relativo → armarlo contra la base del server.
            val abs = if (castUrl.startsWith("http", true)) castUrl
                else s.serverUrl.trimEnd('/') + "/" + castUrl.trimStart('/')
            // The MIME type comes from the URL extension and the renderer name; a thrown exception
            // counts as a refused play.
            val ok = runCatching { DlnaCaster.playUrl(renderer, abs, title, mimeFor(abs, renderer.friendlyName)) }.getOrDefault(false)
            if (ok) {
                _state.value = _state.value.copy(phase = DlnaPhase.Playing, paused = false)
                // Polling starts only after the renderer accepted the URL.
                startPolling(renderer)
            } else {
                fail("La TV no aceptó la reproducción")
            }
        }
    }

    /** Cast local-HTTP de un canal en vivo a un Chromecast.
     *  Usa el playlist HLS que el server devuelve en castUrl. */
    fun castLiveToChromecast(route: GoogleCastManager.Route, channelId: Long, name: String) {
        _state.value = _state.value.copy(
            phase = DlnaPhase.Connecting, activeKind = CastKind.Google,
            activeTitle = name, activeName = route.name, error = null,
        )
        viewModelScope.launch {
            val s = store.load() ?: return@launch fail("Sesión no disponible")
            val api = GalvevanClient.create(s.serverUrl, s.token)
            val info = runCatching { api.liveCastStart(LiveCastStartRequest(channelId)) }.getOrNull()
            // A failed request and a missing URL end in the same message.
            val castUrl = info?.castUrl?.takeIf { !it.isNullOrBlank() }
                ?: return@launch fail("No se pudo preparar el cast del canal")
            val abs = if (castUrl.startsWith("http", true)) castUrl
                else s.serverUrl.trimEnd('/') + "/" + castUrl.trimStart('/')
            GoogleCastManager.castTo(
                route.id, abs, name,
                contentType = info?.mimeHls ?: "application/vnd.apple.mpegurl",
                isLive = true,
            )
        }
    }

    /** Cast local-HTTP de un canal en vivo a una TV DLNA, usando la URL
     *  MPEG-TS que devuelve el server. */
    fun castLiveTo(renderer: DlnaCaster.Renderer, channelId: Long, name: String) {
        _state.value = _state.value.copy(phase = DlnaPhase.Connecting, active = renderer, activeKind = CastKind.Dlna, activeTitle = name, activeName = renderer.friendlyName, error = null)
        viewModelScope.launch {
            val s = store.load() ?: return@launch fail("Sesión no disponible")
            val api = GalvevanClient.create(s.serverUrl, s.token)
            val info = runCatching { api.liveCastStart(LiveCastStartRequest(channelId)) }.getOrNull()
            // DLNA uses the separate MPEG-TS URL rather than the HLS castUrl used for Chromecast.
            val castUrl = info?.castUrlMpegTs?.takeIf { !it.isNullOrBlank() }
                ?: return@launch fail("No se pudo preparar el cast del canal")
            val abs = if (castUrl.startsWith("http", true)) castUrl
                else s.serverUrl.trimEnd('/') + "/" + castUrl.trimStart('/')
            val ok = runCatching { DlnaCaster.playUrl(renderer, abs, name, info?.mimeMpegTs ?: "video/mp2t") }.getOrDefault(false)
            if (ok) {
                _state.value = _state.value.copy(phase = DlnaPhase.Playing, paused = false)
                startPolling(renderer)
            } else fail("La TV no aceptó la reproducción")
        }
    }

    fun togglePlayPause() {
        // Google toggles are handed to the manager, and the new paused value comes back through
        // the collector.
        if (_state.value.activeKind == CastKind.Google) { GoogleCastManager.playPause(); return }
        val r = _state.value.active ?: return
        // Captured before launching so the flip is relative to the state at the tap; paused
        // changes only when the renderer confirms.
        val wasPaused = _state.value.paused
        viewModelScope.launch {
            val ok = if (wasPaused) DlnaCaster.resume(r) else DlnaCaster.pause(r)
            if (ok) _state.value = _state.value.copy(paused = !wasPaused)
        }
    }

    /** Adelanta/retrocede [deltaSec] segundos respecto a la posición actual. */
    fun seekBy(deltaSec: Int) {
        if (_state.value.activeKind == CastKind.Google) { GoogleCastManager.seekBy(deltaSec); return }
        val r = _state.value.active ?: return
        // Clamped to 0..duration, where an unknown duration of 0 means no upper bound: position
        // 100, duration 120, delta +30 gives 120; position 10, delta -30 gives 0.
        val target = (_state.value.positionSec + deltaSec)
            .coerceIn(0, if (_state.value.durationSec > 0) _state.value.durationSec else Int.MAX_VALUE)
        viewModelScope.launch {
            DlnaCaster.seek(r, target)
            // The position is updated without checking the seek result, and the next poll
            // overwrites it with the renderer's value.
            _state.value = _state.value.copy(positionSec = target)
        }
    }

    fun stopCast() {
        // Cancelled first so a poll still in flight cannot write into the state after the reset.
        pollJob?.cancel()
        if (_state.value.activeKind == CastKind.Google) {
            GoogleCastManager.stop()
            // The Google path resets at once; the DLNA path resets only after the stop call
            // returns.
            _state.value = DlnaCastUiState(phase = DlnaPhase.Idle)
            return
        }
        val r = _state.value.active
        viewModelScope.launch {
            // A stop error is swallowed and the state is reset anyway; with no active renderer,
            // only the reset happens.
            if (r != null) runCatching { DlnaCaster.stop(r) }
            _state.value = DlnaCastUiState(phase = DlnaPhase.Idle)
        }
    }

    /** Cierra el sheet: corta el poll y el discovery. */
    fun dismiss() {
        // Only the UI side is closed: nothing is stopped on the target device, and the Google
        // collector keeps running.
        pollJob?.cancel()
        GoogleCastManager.stopDiscovery()
        GoogleCastManager.detachUi()
        _state.value = DlnaCastUiState(phase = DlnaPhase.Idle)
    }

    // ---- private ----

    private fun startPolling(renderer: DlnaCaster.Renderer) {
        // Cancelling the previous loop keeps two renderers from writing positions at the same
        // time.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                val pos = runCatching { DlnaCaster.getPosition(renderer) }.getOrNull()
                // Failed reads and negative durations are skipped without ending the loop, so one
                // bad reply leaves the last position on screen.
                if (pos != null && pos.durationSec >= 0) {
                    _state.value = _state.value.copy(
                        positionSec = pos.relTimeSec,
                        durationSec = pos.durationSec,
                    )
                }
                // The loop never exits by itself; it ends when its job is cancelled, since delay
                // is a cancellation point.
                delay(2_000)
            }
        }
    }

    /**
     * Only phase and error change, so the active target and kind remain as they were.
     */
    private fun fail(msg: String) {
        _state.value = _state.value.copy(phase = DlnaPhase.Error, error = msg)
    }

    /** Mapea extensión → MIME para el renderer; los Samsung usan su propio
     *  MIME para MKV. */
    private fun mimeFor(url: String, rendererName: String): String {
        // Samsung is detected by a case-insensitive substring of the friendly name.
        val isSamsung = rendererName.contains("samsung", ignoreCase = true)
        return when {
            // Substring checks run in order anywhere in the URL, e.g. "film.mkv" on a Samsung
            // gives video/x-mkv, "live.ts" gives video/mp2t, and anything unmatched gives
            // video/mp4.
            url.contains(".mkv", ignoreCase = true) -> if (isSamsung) "video/x-mkv" else "video/x-matroska"
            url.contains(".ts", ignoreCase = true) -> "video/mp2t"
            url.contains(".avi", ignoreCase = true) -> "video/x-msvideo"
            else -> "video/mp4"
        }
    }

    /**
     * Cancels both jobs and Google discovery, but does not stop a cast already playing on a
     * device.
     */
    override fun onCleared() {
        pollJob?.cancel()
        googleCollector?.cancel()
        GoogleCastManager.stopDiscovery()
        super.onCleared()
    }
}
