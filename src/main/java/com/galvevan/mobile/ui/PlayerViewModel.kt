package com.galvevan.mobile.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.AppScope
import com.galvevan.mobile.data.DeviceIdentity
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.PlaybackPreferences
import com.galvevan.mobile.data.PlaybackResponse
import com.galvevan.mobile.data.PlaybackStreamBeat
import com.galvevan.mobile.data.PlaybackStreamStart
import com.galvevan.mobile.data.ProgressBody
import com.galvevan.mobile.data.ProgressBus
import com.galvevan.mobile.data.QualitySelection
import com.galvevan.mobile.data.SessionStore
import java.net.MalformedURLException
import kotlin.collections.getOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Si el audio en reproducción no está en español y existe una pista de
 * subtítulos en español (lang 'spa'/'es'), devuelve "spa" para activarla
 * por defecto.
 *
 * Retorna null si el audio ya es español o si no hay subs en español.
 */
private fun pickAutoSubtitleLanguage(response: PlaybackResponse): String? {
    // getOrNull turns an out-of-range audioStreamIndex into null, which counts as non-Spanish
    // audio.
    val audio = response.audioTracks.getOrNull(response.audioStreamIndex)
    val audioIsSpanish = (audio?.language?.lowercase() ?: "").let {
        it.startsWith("spa") || it.substringBefore('-') == "es"
    }
    if (audioIsSpanish) return null
    // Regional codes like 'es-419' match too (Estonian 'est' doesn't), yet any match still
    // returns "spa".
    return response.subtitleTracks.firstOrNull {
        val lang = it.language?.lowercase() ?: ""
        lang.startsWith("spa") || lang.substringBefore('-') == "es"
    }?.let { "spa" }
}

/**
 * Holds player UI state. Overrides set here live in the ViewModel and apply to later loads.
 */
class PlayerViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SessionStore(app)
    private val _state = MutableStateFlow<PlayerUiState>(PlayerUiState.Loading())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    /**
     * Stays 0 until load(), and saveProgress ignores ids of 0 or below.
     */
    internal var currentItemId: Long = 0L
    // Elección manual del usuario + alto actual que usa el ABR en modo AUTO.
    private var qualitySelection: QualitySelection = QualitySelection.AUTO
    private var abrCurrentHeight: Int? = null

    /** Audio activo actual por código de idioma (ej. "es", "en").
     *  null = todavía no hay elección. */
    private var activeAudioLanguage: String? = null
    /** Último backdrop path visto. null = ninguno todavía. */
    private var lastBackdropPath: String? = null

    fun load(itemId: Long, fromStart: Boolean = false) {
        // Drops a pending quality reload so it can't hit the new item with the old choice.
        qualityDebounceJob?.cancel()
        currentItemId = itemId
        currentFromStart = fromStart
        // Carga fresca = sin override de arranque ni nivel ABR previo.
        currentStartOverrideSec = null
        abrCurrentHeight = null
        loadInternal(itemId, audioStreamIndex = null, targetHeight = null)
    }

    /** true ⇒ la carga arranca desde el inicio (botón Reiniciar). Se setea en
     *  load() y persiste a través de los reloads internos. */
    private var currentFromStart: Boolean = false

    /** Override de posición de arranque (seg) para un reload que debe RESUMIR
     *  la posición real del usuario. null = usar currentFromStart. Se limpia
     *  en load(). */
    private var currentStartOverrideSec: Double? = null

    /** Elección manual de calidad (AUTO o un alto fijo). */
    fun getQualitySelection(): QualitySelection = qualitySelection

    /** El Screen reporta acá el código de idioma del audio activo. Solo guarda
     *  valores no vacíos para no pisar una elección buena. */
    fun setActiveAudioLanguage(lang: String?) {
        Log.i("GalvevanPlayer", "setActiveAudioLanguage($lang) [prev=$activeAudioLanguage]")
        // Null or blank values keep the previous language.
        if (!lang.isNullOrBlank()) activeAudioLanguage = lang
    }

    /** Debounce del cambio de calidad: solo se aplica la última selección
     *  tras ~700 ms de silencio. */
    private var qualityDebounceJob: Job? = null
    fun selectQuality(selection: QualitySelection) {
        // Early-return si ya está en esa calidad (evita load pesado).
        if (selection == qualitySelection) return
        qualitySelection = selection
        // The ABR height changes at once, before the debounce, so ABR calls in the meantime see
        // the new level.
        abrCurrentHeight = selection.fixedHeight
        val target = selection.fixedHeight
        qualityDebounceJob?.cancel()
        qualityDebounceJob = viewModelScope.launch {
            delay(QUALITY_DEBOUNCE_MS)
            // After 700 ms only the latest selection reloads. Rapid taps collapse into one load.
            if (selection != qualitySelection) return@launch
            loadInternal(currentItemId, audioStreamIndex = null, targetHeight = target, keepCurrentVisible = true)
        }
    }

    internal suspend fun selectQualityDebounced(
        selection: QualitySelection,
        target: Int?,
    ) {
        // Pequeño debounce antes de recargar con la nueva calidad.
        delay(QUALITY_DEBOUNCE_MS)
        Log.i(
            "GalvevanPlayer",
            "selectQuality (debounced) → ${selection.name} targetHeight=$target",
        )
        // delay is cancellable, so cancelling this coroutine during the 700 ms wait skips the reload
        // entirely.
        loadInternal(currentItemId, audioStreamIndex = null, targetHeight = target, keepCurrentVisible = true)
    }

    companion object {
        private const val QUALITY_DEBOUNCE_MS = 700L
    }

    /** Baja al siguiente peldaño menor de la escalera (solo en AUTO). */
    fun abrStepDown(): Boolean {
        if (qualitySelection != QualitySelection.AUTO) return false
        // Falls back to 1080 when not Ready or when the source height is unknown.
        val nativeH = (_state.value as? PlayerUiState.Ready)?.response?.sourceVideoHeight ?: 1080
        val steps = QualitySelection.ladderFor(nativeH)
        // With no ABR height yet, the ladder's first entry counts as current.
        val cur = abrCurrentHeight ?: steps.firstOrNull() ?: return false
        // Takes the first entry, in ladder order, that is below current. If there is none, the
        // method returns false and nothing reloads.
        steps.firstOrNull { it < cur }?.let {
            abrCurrentHeight = it
            Log.i("GalvevanPlayer", "ABR step-down → ${it}p (red lenta)")
            loadInternal(currentItemId, audioStreamIndex = null, targetHeight = it, keepCurrentVisible = true)
            return true
        }
        return false
    }

    /** Alto ABR actual, o null si todavía no hay. No muta estado. */
    fun getAbrHeightOrNull(): Int? = abrCurrentHeight

    /**
     * Aplica el alto que el player calculó según el ancho de banda. Solo en
     * AUTO y solo si el alto es un peldaño de la escalera del original.
     */
    fun abrApplyHeight(target: Int): Boolean {
        if (qualitySelection != QualitySelection.AUTO) return false
        val nativeH = (_state.value as? PlayerUiState.Ready)?.response?.sourceVideoHeight ?: 1080
        val steps = QualitySelection.ladderFor(nativeH)
        // Heights outside this source's ladder are rejected.
        if (target !in steps) return false
        val current = abrCurrentHeight ?: steps.firstOrNull() ?: return false
        // Same height means no reload.
        if (target == current) return false
        val isStepUp = target > current
        abrCurrentHeight = target
        Log.i("GalvevanPlayer", "ABR ${if (isStepUp) "step-up" else "step-down"} → ${target}p (por ancho de banda)")
        loadInternal(currentItemId, audioStreamIndex = null, targetHeight = target, keepCurrentVisible = true)
        return true
    }

    /** Reload del MISMO contenido en la posición REAL del usuario (para cambios
     *  de pista de audio / subtítulo): pisa currentStartOverrideSec con la
     *  posición pedida. Nivel se conserva (abrCurrentHeight/qualitySelection).
     */
    fun seekViaReload(startAtMs: Long) {
        // Milliseconds become seconds, with negatives clamped: 2500 gives 2.5, -500 gives 0.0. The
        // override stays until the next load(), so later quality or ABR reloads also start here.
        currentStartOverrideSec = (startAtMs / 1000.0).coerceAtLeast(0.0)
        // Keeps the level: the ABR height if set, otherwise the fixed selection's height.
        loadInternal(currentItemId, audioStreamIndex = null, targetHeight = abrCurrentHeight ?: qualitySelection.fixedHeight, keepCurrentVisible = true)
    }

    /** Cambia SOLO la pista de audio. El nivel actual (AUTO/alto fijo) se
     *  PRESERVA para que un cambio de audio no salte a Original. */
    fun switchAudio(audioStreamIndex: Int) {
        // Cuando el usuario elige un audio del player, se registra como su
        // idioma de audio preferido.
        val state = _state.value as? PlayerUiState.Ready
        val activeTrack = state?.response?.audioTracks?.firstOrNull { it.streamIndex == audioStreamIndex }
        // A blank language is not saved. The preference write runs beside the reload and its
        // failure is swallowed.
        val langCode = activeTrack?.language?.takeIf { it.isNotBlank() }
        if (langCode != null) {
            viewModelScope.launch {
                runCatching {
                    PlaybackPreferences.setPreferredAudioLang(
                        getApplication<Application>().applicationContext,
                        langCode,
                    )
                }
            }
        }
        loadInternal(currentItemId, audioStreamIndex = audioStreamIndex, targetHeight = abrCurrentHeight ?: qualitySelection.fixedHeight, keepCurrentVisible = true)
    }

    /**
     * Recarga explícita ante un atasco reincidente, con el nivel actual.
     *
     * @param fallbackToOriginal true ⇒ pide sin alto objetivo (original).
     */
    fun retryStalledLoad(fallbackToOriginal: Boolean) {
        // With fallbackToOriginal the request carries no height.
        val targetHeight: Int? = if (fallbackToOriginal) null else (abrCurrentHeight ?: qualitySelection.fixedHeight)
        Log.w("GalvevanPlayer", "retryStalledLoad fallbackToOriginal=$fallbackToOriginal → targetHeight=$targetHeight")
        loadInternal(currentItemId, audioStreamIndex = null, targetHeight = targetHeight, keepCurrentVisible = true)
    }

    /** El PlayerScreen reporta acá un error real del player: se recarga con el
     *  peldaño que corresponde al alto del original. */
    fun reportPlaybackError() {
        // Does nothing unless Ready.
        val state = _state.value as? PlayerUiState.Ready ?: return
        val res = state.response
        val targetHeight: Int? = run {
            val srcH = res.sourceVideoHeight ?: 1080
            // Source heights are snapped to a rung: 1440 gives 1080, 800 gives 720, 300 gives 360,
            // and an unknown height gives 1080.
            when {
                srcH >= 2000 -> 2160
                srcH >= 1000 -> 1080
                srcH >= 700 -> 720
                srcH >= 400 -> 480
                else -> 360
            }
        }
        loadInternal(currentItemId, audioStreamIndex = null, targetHeight = targetHeight, keepCurrentVisible = true)
    }

    private var loadJob: Job? = null

    /**
     * Resolves playback for itemId and publishes Ready. keepCurrentVisible keeps an existing Ready
     * on screen during the load and after a failure.
     */
    internal fun loadInternal(itemId: Long, targetHeight: Int?, audioStreamIndex: Int?, keepCurrentVisible: Boolean = false) {
        // Recarga in-session: mantiene el Ready actual visible (no 'Cargando…'). Si falla, se
        // queda como está en vez de mostrar un error.
        val hadReady = _state.value is PlayerUiState.Ready
        // Cancelar el load anterior para no acumular cargas paralelas.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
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
                val fromStart = currentFromStart
                currentFromStart = false
                // Punto de entrada: override explícito; si no, desde el principio; si no, la
                // posición guardada (savedPos).
                val startFrom = when {
                    // A zero override yields null, meaning start from the beginning. A negative
                    // override skips this branch and falls through to the rules below.
                    currentStartOverrideSec != null && currentStartOverrideSec!! >= 0.0 -> currentStartOverrideSec?.takeIf { it > 0.0 }
                    fromStart -> null
                    // Saved positions of 5 s or less count as not started. For example, 4.0 starts
                    // from the beginning and 5.5 resumes at 5.5.
                    savedPos > 5.0 -> savedPos
                    else -> null
                }
                Log.i("GalvevanPlayer", "loadInternal itemId=$itemId savedPos=$savedPos (bus=$busPos server=$serverPos) fromStart=$currentFromStart override=$currentStartOverrideSec → startTime=$startFrom")
                // Tope de calidad: el explícito manda; si no, el de Ajustes.
                val appCtx = getApplication<Application>().applicationContext
                // An explicit height turns off the Settings cap, so resolvePlayback gets either the
                // cap or the explicit height.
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
                    if (targetLang != null && readyTracks != null && readyTracks.isNotEmpty()) {
                        val base = readyTracks.indexOfFirst { langKey(it.language) == targetLang }
                        // Español: se prefiere una pista marcada 'latino'/'latin'; si no hay, cualquier 'es'.
                        if (base >= 0 && targetLang == "es") {
                            val latino = readyTracks.indexOfFirst {
                                val t = it.title?.lowercase().orEmpty()
                                langKey(it.language) == "es" && (t.contains("latino") || t.contains("latin"))
                            }
                            // The Spanish preference only takes effect when some 'es' track
                            // exists. Without a latino track, the first 'es' match (base) is used.
                            if (latino >= 0) latino else base
                        } else if (base >= 0) base else null
                    } else null
                }
                val resolved = client.resolvePlayback(itemId, startFrom?.toDouble(), capHeight ?: targetHeight, reqAudioIndex)
                Log.i("GalvevanPlayer", "resolve audio: default=${resolved.audioStreamIndex} activeLang=$activeAudioLanguage reqIdx=$reqAudioIndex tracks=[${resolved.audioTracks.joinToString { "${it.streamIndex}:${it.language}" }}]")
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
                val dId = runCatching { DeviceIdentity.deviceId(appCtx) }.getOrNull()
                val dName = runCatching { DeviceIdentity.deviceName(appCtx) }.getOrNull()
                // The start position is truncated to whole seconds. A failed report or a blank id
                // leaves sId null and does not stop playback.
                val sId = runCatching { client.startPlaybackStream(PlaybackStreamStart(itemId, resolved.method, resolved.sessionId, (startFrom ?: 0.0).toLong(), dId, dName)).id }.getOrNull().takeIf { !it.isNullOrBlank() }

                // Detalle del ítem: fondo y título.
                val itemDetail = runCatching { client.item(itemId) }.getOrNull()
                val heroBackdrop = itemDetail?.backdropPath ?: itemDetail?.stillPath
                // Kept only when non-null, so a missing backdrop does not clear the previous one.
                if (heroBackdrop != null) lastBackdropPath = heroBackdrop
                val heroTitle = itemDetail?.displayTitle ?: ""
                // Marcadores intro/créditos y episodio siguiente (pueden ser null).
                val segments = runCatching { client.markers(itemId) }.getOrNull()
                val nextEp = runCatching { client.nextEpisode(itemId) }.getOrNull()
                // Temporadas de la serie y nombre del episodio actual (solo para series).
                val seasonsData = if (itemDetail?.isSeries == true)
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
                    introRangeMs = introRange,
                    creditsRangeMs = creditsRange,
                    nextEpisode = nextEp,
                    overview = itemDetail?.overview?.takeIf { it.isNotBlank() },
                    rating = hero?.rating?.takeIf { it.isNotBlank() },
                    year = itemDetail?.year?.takeIf { it.isNotBlank() },
                    episodeSeasonNumber = itemDetail?.seasonNumber,
                    episodeEpisodeNumber = itemDetail?.episodeNumber,
                    episodeTitle = episodeName,
                    seasons = seasonsData,
                )
            } catch (e: Exception) {
                // A load cancelled by a newer one leaves the state to the newer load.
                if (e is CancellationException) throw e
                // Only calls outside runCatching reach here, such as client creation or
                // resolvePlayback. The optional lookups fall back to null instead.
                if (keepCurrentVisible && _state.value is PlayerUiState.Ready) {
                    // Recarga in-session fallida: se queda el stream actual.
                    Log.w("GalvevanPlayer", "recarga in-session falló (${e.message}) — mantengo el stream actual")
                } else {
                    _state.value = PlayerUiState.Error("No se pudo iniciar la reproducción")
                }
            }
        }
    }

    /** Espera a que la sesión HLS esté lista pidiendo un SEGMENTO REAL de la
     *  variante del master.m3u8. */
    private suspend fun warmUpHlsSession(absoluteUrl: String, serverToken: String) {
        // Estrategia: GET del master → variante → GET del `#EXT-X-MAP` INIT
        // (si hay) → GET del primer segmento.
        withContext(Dispatchers.IO) {
            val t0 = System.currentTimeMillis()
            // Tiempo máximo de espera.
            val maxMs = 9000L
            var status = "timeout"
            // Polls every 250 ms for up to 9000 ms. status keeps the last outcome for the log
            // line.
            while (System.currentTimeMillis() - t0 < maxMs) {
                val outcome = runCatching {
                    val masterBody = httpGetText(absoluteUrl, serverToken)
                        ?: return@runCatching "no-master"
                    // Seguir hasta la variante (si el master apunta a sub-playlist).
                    // Solo usamos master-level si NO hay `#EXT-X-STREAM-INF`.
                    val targetUrl = if (masterBody.contains("#EXT-X-STREAM-INF", ignoreCase = true)) {
                        val firstVariant = firstUri(masterBody) ?: return@runCatching "no-variant"
                        resolveUrl(absoluteUrl, firstVariant)
                    } else absoluteUrl
                    val variantBody = if (targetUrl != absoluteUrl) {
                        httpGetText(targetUrl, serverToken) ?: return@runCatching "no-media"
                    } else masterBody
                    // Si la variante aún no tiene #EXTINF (el server sigue
                    // generando), no hay segmentos TODAVÍA → esperar.
                    if (!variantBody.contains("#EXTINF", ignoreCase = true)) {
                        return@runCatching "no-extinf-yet"
                    }
                    val firstSeg = firstUri(variantBody) ?: return@runCatching "no-seg-yet"
                    val mapUri = extractMapUri(variantBody)
                    if (mapUri != null) {
                        // The init result is ignored. Only the first segment decides readiness.
                        runCatching { httpGetText(resolveUrl(targetUrl, mapUri), serverToken) }
                    }
                    // GET (NO HEAD) de un segmento del body.
                    if (httpGetOk(resolveUrl(targetUrl, firstSeg), serverToken)) "ready" else "seg-fail"
                }.getOrElse { "err(${it.message})" }
                if (outcome == "ready") {
                    status = "ready"
                    break
                }
                status = outcome
                delay(250)
            }
            Log.i("GalvevanPlayer",
                "warmUpHlsSession → $status en ${System.currentTimeMillis() - t0}ms")
        }
    }

    /** GET crudo para descargar texto liviano (master / variante m3u8). */
    private fun httpGetText(url: String, serverToken: String?): String? {
        return runCatching {
            val c = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $serverToken")
                connectTimeout = 4000
                readTimeout = 15000
            }
            // The whole playlist is read into memory. Any failure returns null.
            val body = c.inputStream.use { it.readBytes().decodeToString() }
            c.disconnect()
            body
        }.getOrNull()
    }

    /** GET del binario (INIT/segmento) y devolver si fue 2xx. Lee solo los
     *  primeros 2 KB del body, sin bajar el segmento entero al device. */
    private fun httpGetOk(url: String, serverToken: String?): Boolean {
        return runCatching {
            val c = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $serverToken")
                connectTimeout = 4000
                readTimeout = 15000
            }
            // Reads at most 2048 bytes. A non-2xx reply makes inputStream throw, which yields
            // false.
            c.inputStream.use { it.read(ByteArray(2048)) }
            val code = c.responseCode
            c.disconnect()
            code in 200..299
        }.getOrDefault(false)
    }

    /**
     * Returns the first non-empty line that is not a tag, meaning the first URI in the playlist.
     */
    private fun firstUri(playlist: String): String? {
        return playlist.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
    }

    /** Extrae la URI del `#EXT-X-MAP` si la variante tiene INIT separado.
     *  Formato típico: `#EXT-X-MAP:URI="media_init.mp4"`. */
    private fun extractMapUri(playlist: String): String? {
        val line = playlist.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("#EXT-X-MAP", ignoreCase = true) } ?: return null
        // For `#EXT-X-MAP:URI="init.mp4",BYTERANGE="..."` this gives init.mp4. A tag without URI
        // gives "", which becomes null.
        val uriPart = line.substringAfter("URI=\"", "").substringBefore("\"")
        return if (uriPart.isNotBlank()) uriPart else null
    }

    @Throws(MalformedURLException::class)
    private fun resolveUrl(base: String, ref: String): String {
        // Any ref starting with http, https included, is taken as absolute. Otherwise it resolves
        // against the base path, so /a/b.m3u8 with seg1.ts gives /a/seg1.ts.
        if (ref.startsWith("http", ignoreCase = true)) return ref
        val b = java.net.URL(base)
        return java.net.URL(b, ref).toString()
    }

    /** Minimal language canon para comparar labels/codes. */
    private fun langKey(code: String?): String? {
        if (code == null) return null
        val l = code.lowercase().trim()
        if (l.isBlank()) return null
        return when {
            l.startsWith("es") || l.startsWith("spa") || l.startsWith("esl") || l == "lat" -> "es"
            l.startsWith("en") || l.startsWith("eng") -> "en"
            l.startsWith("pt") || l.startsWith("por") -> "pt"
            l.startsWith("fr") || l.startsWith("fre") || l.startsWith("fra") -> "fr"
            l.startsWith("de") || l.startsWith("ger") || l.startsWith("deu") -> "de"
            l.startsWith("it") || l.startsWith("ita") -> "it"
            l.startsWith("ja") || l.startsWith("jpn") -> "ja"
            l.startsWith("zh") || l.startsWith("chi") || l.startsWith("zho") -> "zh"
            else -> l.take(2)
        }
    }

    /** Heartbeat de la sesión de streaming con la posición actual. */
    fun heartbeat(positionMs: Long) {
        val cur = _state.value as? PlayerUiState.Ready ?: return
        // Without a stream id there is nothing to beat.
        val sid = cur.sessionStreamId ?: return
        // Integer division truncates: 12999 ms is sent as 12 s.
        val posSec = positionMs / 1000
        Log.i("GalvevanPlayer", "heartbeat itemId=$currentItemId positionMs=$positionMs (${posSec}s) sessionStreamId=$sid")
        viewModelScope.launch {
            val session = store.load() ?: return@launch
            val client = GalvevanClient.create(session.serverUrl, session.token)
            runCatching {
                client.playbackHeartbeat(
                    sid,
                    PlaybackStreamBeat(
                        posSec,
                        cur.response.method,
                        cur.response.sessionId,
                    ),
                )
            }
        }
    }

    /** Guardar progreso al cerrar / pausar — best-effort, fire-and-forget. */
    fun saveProgress(positionMs: Long) {
        val id = currentItemId
        Log.i("GalvevanPlayer", "saveProgress itemId=$id positionMs=${positionMs} (${positionMs/1000}s)")
        // Skips id 0, which is the value before any load(), and positions under 5 s.
        if (id <= 0 || positionMs < 5_000) {
            Log.i("GalvevanPlayer", "saveProgress SKIP (itemId or positionMs too low)")
            return
        }
        // App-wide bus → la app ve el progreso al toque.
        ProgressBus.publish(id, positionMs / 1000.0)
        // AppScope (no viewModelScope): sobrevive al cierre del player.
        AppScope.io.launch {
            val session = store.load() ?: return@launch
            val client = GalvevanClient.create(session.serverUrl, session.token)
            // Sent as fractional seconds: 12999 ms becomes 12.999.
            val pos = positionMs / 1000.0
            val r = runCatching { client.saveProgress(id, ProgressBody(pos)) }
            Log.i("GalvevanPlayer", "saveProgress api call posSec=$pos success=${r.isSuccess} error=${r.exceptionOrNull()?.message}")
        }
    }

    /** Stop explícito de una sesión de streaming. Fire-and-forget en
     *  AppScope; best-effort: si el servidor tarda o falla, el flujo no se
     *  traba. */
    fun endStream(streamId: String?) {
        // Null or blank ids send nothing.
        if (streamId.isNullOrBlank()) return
        // AppScope (no viewModelScope): el ViewModel puede morir justo al salir
        // del player y la llamada de cierre NO se debe perder. Fire-and-forget.
        AppScope.io.launch {
            val session = store.load() ?: return@launch
            val client = GalvevanClient.create(session.serverUrl, session.token)
            Log.i("GalvevanPlayer", "endStream $streamId")
            runCatching { client.endPlaybackStream(streamId) }
        }
    }
}
