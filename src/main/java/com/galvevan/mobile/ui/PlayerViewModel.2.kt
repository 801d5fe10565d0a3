package com.galvevan.mobile.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.DeviceIdentity
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.PlaybackPreferences
import com.galvevan.mobile.data.PlaybackStreamStart
import com.galvevan.mobile.data.ProgressBus
import com.galvevan.mobile.data.SessionStore
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds player UI state. Overrides set here live in the ViewModel and apply to later loads.
 */
class PlayerViewModel(private val store: SessionStore, application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow<PlayerUiState>(PlayerUiState.Loading())
    val state: StateFlow<PlayerUiState> = _state
    // Backdrop del último detalle resuelto: se muestra también mientras se carga.
    private var lastBackdropPath: String? = null
    // "Reproducir desde el principio": no reusa el punto guardado. Se consume en cada carga.
    private var currentFromStart = false
    // Punto de entrada explícito. null ⇒ sin override (desde el principio o la posición
    // guardada). 0 ⇒ desde el principio.
    private var currentStartOverrideSec: Double? = null
    // Idioma de audio activo en esta sesión. null = se usa la preferencia guardada.
    private var activeAudioLanguage: String? = null

    /** Clave de idioma base (sin sufijo regional) para comparar pistas de audio. */
    private fun langKey(lang: String?): String? =
        lang?.lowercase(Locale.ROOT)?.substringBefore('-')?.takeIf { it.isNotBlank() }

    /**
     * Resolves playback for itemId and publishes Ready. keepCurrentVisible keeps an existing Ready
     * on screen during the load and after a failure.
     */
    private fun loadInternal(itemId: Long, targetHeight: Int?, audioStreamIndex: Int?, keepCurrentVisible: Boolean) {
        // Recarga in-session: mantiene el Ready actual visible (no 'Cargando…'). Si falla, se
        // queda como está en vez de mostrar un error.
        val hadReady = _state.value is PlayerUiState.Ready
        viewModelScope.launch {
            // Loading keeps the last backdrop so the screen does not go blank between items.
            if (!keepCurrentVisible || !hadReady) _state.value = PlayerUiState.Loading(backdropPath = lastBackdropPath)
            // A missing session shows Error even during an in-session reload.
            val s = store.load() ?: run { _state.value = PlayerUiState.Error("Sesión no disponible"); return@launch }
            try {
                val client = GalvevanClient.create(s.serverUrl, s.token)
                // Posición guardada: la del bus en memoria tiene prioridad sobre la del server.
                val serverPos = runCatching { client.progress(itemId).position }.getOrDefault(0.0)
                val busPos = ProgressBus.positionFor(itemId)
                // Any bus value wins, even 0.0. The server value falls back to 0.0 when its
                // request fails.
                val savedPos = busPos ?: serverPos
                // The flag is read once and reset at once, so it applies only to this load.
                val fromEnd = currentFromStart
                currentFromStart = false
                // Punto de entrada: override explícito; si no, desde el principio; si no, la
                // posición guardada (savedPos).
                val startFrom = when {
                    // A zero override yields null, meaning start from the beginning. A negative
                    // override skips this branch and falls through to the rules below.
                    currentStartOverrideSec != null && currentStartOverrideSec!! >= 0.0 -> currentStartOverrideSec?.takeIf { it > 0.0 }
                    fromEnd -> null
                    // Saved positions of 5 s or less count as not started. For example, 4.0 starts
                    // from the beginning and 5.5 resumes at 5.5.
                    savedPos > 5.0 -> savedPos
                    else -> null
                }
                android.util.Log.i("GalvevanPlayer", "loadInternal itemId=$itemId savedPos=$savedPos (bus=$busPos server=$serverPos) fromStart=$currentFromStart override=$currentStartOverrideSec → startTime=$startFrom")
                // Tope de calidad: el explícito manda; si no, el de Ajustes.
                val appCtx = getApplication<Application>().applicationContext
                // An explicit height turns off the Settings cap, so line 89 sends either the cap
                // or the explicit height.
                val capHeight = if (targetHeight != null) null else runCatching { PlaybackPreferences.currentTargetHeightCap(appCtx) }.getOrNull()
                // Pista de audio pedida:
                //   · audioStreamIndex explícito → su posición entre las pistas del Ready actual;
                //     si no está o no hay pistas, el índice crudo.
                //   · si no, el idioma activo en esta sesión o la preferencia guardada.
                val readyResp = (_state.value as? PlayerUiState.Ready)?.response
                val readyTracks = readyResp?.audioTracks
                val reqAudioIndex: Int? = if (audioStreamIndex != null) {
                    // Turns a stream index into its position in the current track list. For
                    // example, streamIndex values [1, 3, 4] with 3 requested send 1.
                    readyTracks?.let { ts -> ts.indexOfFirst { it.streamIndex == audioStreamIndex }.takeIf { it >= 0 } }
                        ?: audioStreamIndex
                } else {
                    val prefLang = activeAudioLanguage
                        ?: runCatching { PlaybackPreferences.preferredAudioLang(appCtx) }.getOrNull()
                    val targetLang = langKey(prefLang)
                    val tracksList = readyTracks
                    if (targetLang != null && tracksList != null && tracksList.isNotEmpty()) {
                        val base = tracksList.indexOfFirst { langKey(it.language) == targetLang }
                        // Español: se prefiere una pista marcada 'latino'/'latin'; si no hay, cualquier 'es'.
                        if (base >= 0 && targetLang == "es") {
                            val latino = tracksList.indexOfFirst {
                                val t = it.title?.lowercase().orEmpty()
                                langKey(it.language) == "es" && (t.contains("latino") || t.contains("latin"))
                            }
                            // The Spanish preference only takes effect when some 'es' track
                            // exists. Otherwise, line 86 decides.
                            if (latino >= 0) latino else base
                        } else if (base >= 0) base else null
                    } else null
                }
                val resolved = client.resolvePlayback(itemId, startFrom?.toDouble(), capHeight ?: targetHeight, reqAudioIndex)
                android.util.Log.i("GalvevanPlayer", "resolve audio: default=${resolved.audioStreamIndex} activeLang=$activeAudioLanguage reqIdx=$reqAudioIndex tracks=[${resolved.audioTracks.joinToString { "${it.streamIndex}:${it.language}" }}]")
                var url = resolved.url
                // A relative URL is joined to the server with exactly one slash. For example,
                // server "S/" with "a/b" gives "S/a/b".
                if (!url.startsWith("http", ignoreCase = true)) url = s.serverUrl.trimEnd('/') + (if (url.startsWith("/")) url else "/$url")
                val isHls = resolved.url.contains(".m3u8", ignoreCase = true)
                // Seconds become milliseconds, so 12.5 gives 12500. No start point gives 0.
                val offsetMs = ((startFrom ?: 0.0) * 1000.0).toLong()
                // HLS: se precalienta la sesión antes de que el player se conecte.
                if (isHls) warmUpHlsSession(url, s.token)
                // Reportar el arranque de la sesión de reproducción al server.
                val appCtx2 = getApplication<Application>().applicationContext
                val dId = runCatching { DeviceIdentity.deviceId(appCtx2) }.getOrNull()
                val dName = runCatching { DeviceIdentity.deviceName(appCtx2) }.getOrNull()
                // The start position is truncated to whole seconds. A failed report or a blank id
                // leaves sId null and does not stop playback.
                val sId = runCatching { client.startPlaybackStream(PlaybackStreamStart(itemId, resolved.method, resolved.sessionId, (startFrom ?: 0.0).toLong(), dId, dName)).id }.getOrNull().takeIf { !it.isNullOrBlank() }

                // Detalle del ítem: fondo y título.
                val prevItem = runCatching { client.item(itemId) }.getOrNull()
                val heroBackdrop = prevItem?.backdropPath ?: prevItem?.stillPath
                // Kept only when non-null, so a missing backdrop does not clear the previous one.
                if (heroBackdrop != null) lastBackdropPath = heroBackdrop
                val heroTitle = prevItem?.displayTitle ?: ""
                // Marcadores intro/créditos y episodio siguiente (pueden ser null).
                val segments = runCatching { client.markers(itemId) }.getOrNull()
                val nextEp = runCatching { client.nextEpisode(itemId) }.getOrNull()
                // Temporadas de la serie y nombre del episodio actual (solo para series).
                val seasonsData = if (prevItem?.isSeries() == true)
                    // Items that are not series, or a failed lookup, give an empty list.
                    runCatching { client.seriesEpisodes(itemId) }.getOrNull()?.seasons
                        ?: emptyList() else emptyList()
                val episodeName = seasonsData.asSequence().flatMap { it.episodes.asSequence() }
                    .firstOrNull { it.id == itemId }?.title?.takeIf { it.isNotBlank() }

                // Metadatos del ítem actual: rating vía /hero-media (null = sin rating).
                val hero = runCatching { client.heroMedia(itemId) }.getOrNull()

                // Rangos de intro/créditos en ms; solo si ambos extremos existen y el final va tras el inicio.
                val introRange = segments?.let { m ->
                    val start = m.introStart
                    val end = m.introEnd
                    // For example, intro 30.2–95.0 s becomes 30200..95000 ms. If end ≤ start, the
                    // result is null.
                    if (start != null && end != null && end > start) LongRange((start * 1000.0).toLong(), (end * 1000.0).toLong()) else null
                }
                val creditsRange = segments?.let { m ->
                    val start = m.creditsStart
                    val end = m.creditsEnd
                    if (start != null && end != null && end > start) LongRange((start * 1000.0).toLong(), (end * 1000.0).toLong()) else null
                }

                val autoLang = pickAutoSubtitleLanguage(resolved)
                _state.value = PlayerUiState.Ready(
                    url, s.token, resolved, offsetMs, isHls, sId, autoLang,
                    heroTitle,
                    introEnd = introRange,
                    creditsStart = creditsRange,
                    nextEpisode = nextEp,
                    heroOverview = prevItem?.overview?.takeIf { it.isNotBlank() },
                    heroStars = hero?.rating?.takeIf { it.isNotBlank() },
                    heroBadge = prevItem?.year?.takeIf { it.isNotBlank() },
                    seriesSeasonNumber = prevItem?.seasonNumber,
                    seriesEpisodeNumber = prevItem?.episodeNumber,
                    episodeName = episodeName,
                    seasons = seasonsData,
                )
            } catch (e: Exception) {
                // Only calls outside runCatching reach here, such as client creation or
                // resolvePlayback. The optional lookups fall back to null instead.
                if (keepCurrentVisible && _state.value is PlayerUiState.Ready) {
                    // Recarga in-session fallida: se queda el stream actual.
                    android.util.Log.w("GalvevanPlayer", "recarga in-session falló (${e.message}) — mantengo el stream actual")
                } else {
                    _state.value = PlayerUiState.Error("No se pudo iniciar la reproducción")
                }
            }
        }
    }
}
