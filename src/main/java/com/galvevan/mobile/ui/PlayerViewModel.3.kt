package com.galvevan.mobile.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.AppScope
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.PlaybackPreferences
import com.galvevan.mobile.data.PlaybackStreamBeat
import com.galvevan.mobile.data.ProgressBody
import com.galvevan.mobile.data.ProgressBus
import com.galvevan.mobile.data.QualitySelection
import com.galvevan.mobile.data.SessionStore
import java.net.MalformedURLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SessionStore(app)
    private val _state = MutableStateFlow<PlayerUiState>(PlayerUiState.Loading())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    /**
     * Stays 0 until load(), and saveProgress ignores ids of 0 or below.
     */
    private var currentItemId: Long = 0L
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
        val stream = (_state.value as? PlayerUiState.Ready)?.absoluteUrl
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
        loadInternal(currentItemId, null, targetHeight, keepCurrentVisible = true)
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

    private fun loadInternal(
        itemId: Long,
        audioStreamIndex: Int?,
        targetHeight: Int?,
        keepCurrentVisible: Boolean = false,
    ) {
        // Read before the launch, so the state at call time decides whether the Ready screen stays
        // visible.
        val wasReady = _state.value is PlayerUiState.Ready
        // Cancelar el load anterior para no acumular cargas paralelas.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Un reload interno sobre un estado Ready lo deja visible mientras carga.
            if (!(keepCurrentVisible && wasReady)) {
                _state.value = PlayerUiState.Loading()
            }
            // Without a stored session the job ends silently, leaving whatever state was already
            // shown.
            val session = store.load() ?: return@launch
            val client = GalvevanClient.create(session.serverUrl, session.token)
            // The start position is chosen in order: the override, then 0.0 when the load came
            // from the start, else null so the server picks. An override of 83.5 wins even if
            // currentFromStart is true.
            val startSec = currentStartOverrideSec ?: if (currentFromStart) 0.0 else null
            val response = runCatching {
                client.playback(
                    itemId,
                    startSec,
                    audioStreamIndex,
                    langKey(activeAudioLanguage),
                    targetHeight,
                )
            }.getOrElse {
                // Any failure of the playback call becomes an Error state. A null message shows as
                // "Error".
                _state.value = PlayerUiState.Error(it.message ?: "Error")
                return@launch
            }
            val absoluteUrl = resolveUrl(session.serverUrl, response.url)
            // Counts as HLS if ".m3u8" appears anywhere in the URL, including the query.
            val isHls = absoluteUrl.contains(".m3u8", ignoreCase = true)
            // Ready is published only after the warm-up ends, either because a segment answered or
            // because 9 s passed. The warm-up never fails the load.
            if (isHls) warmUpHlsSession(absoluteUrl, session.token)
            // A response without a backdrop keeps the previous one.
            response.backdropPath?.let { lastBackdropPath = it }
            _state.value = PlayerUiState.Ready(
                response = response,
                absoluteUrl = absoluteUrl,
                mime = if (isHls) "application/x-mpegURL" else "video/mp4",
                sessionStreamId = response.streamId,
                serverToken = session.token,
                backdropUrl = lastBackdropPath,
            )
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
                val ok = runCatching {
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
                if (ok == "ready") {
                    status = "ready"
                    break
                }
                status = ok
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
