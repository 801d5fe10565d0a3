/*
 * Plays one catalogue item full screen in landscape with the system bars hidden, driving a Media3
 * ExoPlayer from PlayerViewModel's PlayerUiState. PlayerScreen asks the view model to load the
 * item and then shows Loading, Error or Ready. PlayerReady builds one ExoPlayer for each Ready
 * value, sends positions back to the view model as heartbeats and saved progress, and turns
 * repeated rebuffering into a quality step-down or a reload. Positions that are shown, saved and
 * sought are absolute within the title, while ExoPlayer counts from the start of its stream, which
 * for server-side seeks already begins at an offset; absolutePositionMs converts between the two.
 * PlayerControls, SeasonsPanel and FeedbackBadge draw the overlay and call back into PlayerReady
 * to seek or to switch quality, audio or episode.
 */
package com.galvevan.mobile.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.galvevan.mobile.data.PlayerActiveBus
import com.galvevan.mobile.data.QualitySelection
import com.galvevan.mobile.data.tmdbImageUrl
import com.galvevan.mobile.player.CuesRepairingExtractorsFactory
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnDeepBlack
import com.galvevan.mobile.ui.theme.KnMutedGray
import com.galvevan.mobile.ui.theme.KnSoftGray
import kotlinx.coroutines.delay

/** Cada cuánto se informa la posición al servidor mientras se reproduce. */
private const val HEARTBEAT_INTERVAL_MS = 10_000L
/** Rebuffers seguidos que piden bajar de calidad (o recargar si no hay peldaño menor). */
private const val REBUFFERS_BEFORE_RELOAD = 3

/**
 * Reproductor a pantalla completa de [itemId]. Muestra el [PlayerUiState] del [PlayerViewModel]:
 * Cargando sobre el último fondo, el error, o el vídeo con sus controles.
 *
 * @param fromStart true ⇒ empieza desde el principio, sin reanudar.
 */
@Composable
fun PlayerScreen(itemId: Long, fromStart: Boolean, onBack: () -> Unit) {
    // viewModel() resolves against the nearest ViewModelStoreOwner, so each time the player opens
    // under the same owner it gets the same PlayerViewModel, still holding its last state.
    val viewModel: PlayerViewModel = viewModel()
    val state by viewModel.state.collectAsState()
    // The view model outlives the screen, so its last Ready is only shown once this load started.
    var loadStarted by remember(itemId, fromStart) { mutableStateOf(false) }
    // Ítem en pantalla: cambia con el episodio siguiente o el panel de temporadas.
    var currentItemId by remember(itemId) { mutableLongStateOf(itemId) }
    // Keyed on both arguments, so a different item or a different fromStart value triggers a new
    // load; loadStarted becomes true only after the load call.
    LaunchedEffect(itemId, fromStart) {
        viewModel.load(itemId, fromStart)
        loadStarted = true
    }
    // Back always closes the whole player, even while the seasons panel is open.
    BackHandler(onBack = onBack)

    // Pantalla completa en horizontal y sin barras del sistema mientras el player está abierto.
    val context = LocalContext.current
    // If no Activity is found in the context chain, the orientation and window changes below are
    // skipped.
    val activity = remember(context) { context.findActivity() }
    // The current orientation is read before it is changed so it can be passed to the disposal
    // result; SENSOR_LANDSCAPE allows either landscape direction.
    DisposableEffect(activity) {
        val prev = activity?.requestedOrientation
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        PlayerOrientationRestore(activity, prev)
    }
    // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE lets a swipe bring the bars back briefly without
    // leaving immersive mode; the window is passed to WindowInsetsRestore for disposal.
    DisposableEffect(activity) {
        val window = activity?.window
        window?.let { w ->
            WindowInsetsControllerCompat(w, w.decorView).apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        WindowInsetsRestore(window)
    }

    // The player takes every tap: none reaches the detail screen underneath.
    Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit, PlayerTapHandler)) {
        // While loadStarted is false a fresh Loading() is shown, so a Ready or Error left over
        // from an earlier item never appears. onOpenItem updates currentItemId before calling
        // load, so the seasons panel marks the new episode.
        when (val s = if (loadStarted) state else PlayerUiState.Loading()) {
            is PlayerUiState.Loading -> PlayerLoading(s.backdropPath)
            is PlayerUiState.Error -> PlayerError(s.message, onBack)
            is PlayerUiState.Ready -> PlayerReady(
                state = s,
                itemId = currentItemId,
                viewModel = viewModel,
                onBack = onBack,
                onOpenItem = { id ->
                    currentItemId = id
                    viewModel.load(id)
                },
            )
        }
    }
}

/** Fondo del último ítem con el indicador de carga encima. */
@Composable
private fun PlayerLoading(backdropPath: String?) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // When tmdbImageUrl returns null the image is skipped and only the spinner on black
        // remains; otherwise the backdrop is dimmed to 45% under the spinner.
        val url = tmdbImageUrl(backdropPath, "w1280")
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.45f,
            )
        }
        CircularProgressIndicator(color = KnBrandOrange)
    }
}

/**
 * Shows the view model's message with a single button that calls onBack; this screen offers no
 * retry.
 */
@Composable
private fun PlayerError(message: String, onBack: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = Color.White, fontSize = 16.sp)
        Spacer(Modifier.size(16.dp))
        TextButton(onClick = onBack, content = volverButton)
    }
}

/**
 * El vídeo de [state] en un ExoPlayer con sus controles. Cada Ready nuevo (recarga de calidad,
 * audio o episodio) arma un player nuevo; el anterior guarda su posición y cierra su stream.
 */
@Composable
private fun PlayerReady(
    state: PlayerUiState.Ready,
    itemId: Long,
    viewModel: PlayerViewModel,
    onBack: () -> Unit,
    onOpenItem: (Long) -> Unit,
) {
    val context = LocalContext.current
    // These flags and counters are keyed on state, so each new Ready starts them over together
    // with its new ExoPlayer; PlayerListener writes to them.
    val isPlaying = remember(state) { mutableStateOf(false) }
    val firstFrameShown = remember(state) { mutableStateOf(false) }
    val lastSeekAt = remember(state) { mutableLongStateOf(0L) }
    val rebufferCount = remember(state) { mutableIntStateOf(0) }
    val autoAudioApplied = remember(state) { mutableStateOf(false) }
    // feedback is not keyed on state, so a badge set just before a reload stays across it until
    // its 1.5 s timer clears it.
    var feedback by remember { mutableStateOf<FeedbackState?>(PlayerNullAction()) }

    // One player is built for each Ready value: a quality, audio or episode change that produces a
    // new Ready builds a new player, and the previous one reaches PlayerDisposeEffect when the key
    // changes. The same HTTP factory feeds both the media source and
    // CuesRepairingExtractorsFactory, so both send the bearer header, and redirects between
    // protocols are refused.
    val exoPlayer = remember(state) {
        // El token va en cada pedido del player (también en las lecturas de la reparación MKV).
        val httpFactory = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(mapOf("Authorization" to "Bearer ${state.authToken}"))
            .setAllowCrossProtocolRedirects(false)
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory, CuesRepairingExtractorsFactory(httpFactory)))
            .build()
            .apply {
                // A preferred subtitle language is set only when the Ready carries one; otherwise
                // track selection keeps its defaults.
                state.autoSubtitleLanguage?.let { lang ->
                    trackSelectionParameters = trackSelectionParameters.buildUpon()
                        .setPreferredTextLanguage(lang)
                        .build()
                }
                // Setting APPLICATION_M3U8 makes Media3 treat the stream as HLS whatever the URL
                // looks like; null leaves the type to be inferred from the URL.
                val media = androidx.media3.common.MediaItem.Builder()
                    .setUri(state.absoluteUrl)
                    .setMimeType(if (state.serverHandledSeek) MimeTypes.APPLICATION_M3U8 else null)
                    .build()
                // HLS already starts at the resume point on the server; a file is sought locally.
                if (state.serverHandledSeek) setMediaItem(media) else setMediaItem(media, state.resumeMs)
                prepare()
                // With playWhenReady set, playback starts by itself once enough media is buffered.
                playWhenReady = true
            }
    }
    // The listener is rebuilt with each player and gets the state holders above, so its rebuffer,
    // seek and first-frame records land in the values for the current Ready. A playback error
    // shows the Recovering badge and reports to the view model.
    val listener = remember(exoPlayer) {
        PlayerListener(
            onPlaybackError = {
                feedback = FeedbackState(FeedbackKind.Recovering, 0)
                viewModel.reportPlaybackError()
            },
            isPlayingState = isPlaying,
            firstFrameShownState = firstFrameShown,
            lastSeekAtState = lastSeekAt,
            exoPlayer = exoPlayer,
            rebufferCountState = rebufferCount,
            onActiveAudioLanguage = viewModel::setActiveAudioLanguage,
            state = state,
            autoAudioAppliedState = autoAudioApplied,
        )
    }
    // The listener is attached when the effect starts; PlayerDisposeEffect receives the player,
    // the listener, the state and the save and end callbacks, for when this player is replaced or
    // the screen leaves.
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(listener)
        PlayerDisposeEffect(exoPlayer, listener, state, viewModel::saveProgress, viewModel::endStream)
    }
    // Runs again whenever playback starts or stops: the bus is set active only while playing, and
    // PlayerActiveDisposeEffect is the disposal for the previous value.
    DisposableEffect(isPlaying.value) {
        if (isPlaying.value) PlayerActiveBus.setActive(true)
        PlayerActiveDisposeEffect()
    }
    // En segundo plano se pausa y se guarda la posición.
    val lifecycleOwner = LocalLifecycleOwner.current
    // On ON_STOP the player is paused and the absolute position is saved, so leaving the app does
    // not keep the video playing.
    DisposableEffect(lifecycleOwner, exoPlayer) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                exoPlayer.pause()
                viewModel.saveProgress(absolutePositionMs(state, exoPlayer.currentPosition))
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Posición absoluta en el título (el stream HLS arranca en el punto pedido).
    var positionMs by remember(state) { mutableLongStateOf(absolutePositionMs(state, 0L)) }
    // sourceDuration is in seconds, so 5400.5 becomes 5400500 ms. When it is null or zero, this
    // starts at 0 and the ticker below takes ExoPlayer's duration once it is positive, which rules
    // out ExoPlayer's negative unknown-duration value.
    var durationMs by remember(state) { mutableLongStateOf(((state.response.sourceDuration ?: 0.0) * 1000.0).toLong()) }
    // Ticks every 500 ms for the life of this player. sinceBeat reaches HEARTBEAT_INTERVAL_MS
    // after 20 ticks but is reset only while playing, so after a long pause the heartbeat and
    // progress save fire on the first tick after playback resumes.
    LaunchedEffect(exoPlayer) {
        var sinceBeat = 0L
        while (true) {
            delay(500)
            positionMs = absolutePositionMs(state, exoPlayer.currentPosition)
            if (durationMs <= 0L && exoPlayer.duration > 0L) durationMs = exoPlayer.duration
            sinceBeat += 500
            if (sinceBeat >= HEARTBEAT_INTERVAL_MS && exoPlayer.isPlaying) {
                sinceBeat = 0L
                viewModel.heartbeat(positionMs)
                viewModel.saveProgress(positionMs)
            }
        }
    }
    // Rebuffers reincidentes: un peldaño menos en AUTO; si no hay, recarga con el nivel actual.
    LaunchedEffect(rebufferCount.intValue) {
        // Runs each time the counter changes. The counter is reset before acting, which also makes
        // the effect run once more with 0 and do nothing. If abrStepDown returns true, the badge
        // shows the new height, or "Calidad automática" when getAbrHeightOrNull is null; if it
        // returns false, the badge shows Recovering and the item reloads at the current level.
        if (rebufferCount.intValue >= REBUFFERS_BEFORE_RELOAD) {
            rebufferCount.intValue = 0
            if (viewModel.abrStepDown()) {
                feedback = FeedbackState(FeedbackKind.QualityDown, viewModel.getAbrHeightOrNull() ?: 0)
            } else {
                feedback = FeedbackState(FeedbackKind.Recovering, 0)
                viewModel.retryStalledLoad(fallbackToOriginal = false)
            }
        }
    }
    // Any non-null badge is cleared after 1.5 s; setting a different badge changes the key and
    // restarts the timer, so the newest badge gets the full time.
    LaunchedEffect(feedback) {
        if (feedback != null) {
            delay(1_500)
            feedback = null
        }
    }

    // Takes an absolute target. streamStartMs is the larger of streamOffset in milliseconds and,
    // for server seeks, resumeMs: with an offset of 12.5 s and resumeMs of 60000 it is 60000. A
    // target of 50000 is then before the stream and goes through seekViaReload, while 70000
    // becomes exoPlayer.seekTo(10000).
    fun seekTo(targetMs: Long) {
        // A server-side stream starts at its offset: earlier points need a reload.
        val streamStartMs = absolutePositionMs(state, 0L)
        if (state.serverHandledSeek && targetMs < streamStartMs) viewModel.seekViaReload(targetMs)
        else exoPlayer.seekTo(targetMs - streamStartMs)
        // positionMs is updated at once, so the slider and the skip button follow the target
        // before the next 500 ms tick.
        positionMs = targetMs
    }

    // controlsVisible, seasonsOpen and castOpen are not keyed on state, so they survive a reload
    // to a new Ready.
    var controlsVisible by remember { mutableStateOf(true) }
    val seasonsOpen = remember { mutableStateOf(false) }
    var castOpen by remember { mutableStateOf(false) }
    // The auto-hide timer runs only while the controls are shown and the video plays; a change to
    // either value cancels the 4 s countdown, so pausing keeps the controls on screen.
    LaunchedEffect(controlsVisible, isPlaying.value) {
        if (controlsVisible && isPlaying.value) {
            delay(4_000)
            controlsVisible = false
        }
    }

    Box(Modifier.fillMaxSize()) {
        // The PlayerView's built-in controller is turned off because the Compose controls below
        // replace it; update binds the view to whichever ExoPlayer the current Ready built.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = false
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                }
            },
            update = { it.player = exoPlayer },
            modifier = Modifier.fillMaxSize(),
        )
        // Toque: muestra/oculta controles. Doble toque a los lados: ±10 s.
        Box(
            Modifier.fillMaxSize().pointerInput(exoPlayer) {
                // A double tap seeks forward when it lands right of half the overlay width and
                // back otherwise. From 5000 ms, a backward double tap gives -5000, which is
                // clamped to 0.
                detectTapGestures(
                    onTap = { controlsVisible = !controlsVisible },
                    onDoubleTap = { offset ->
                        val forward = offset.x > size.width / 2
                        seekTo((positionMs + if (forward) 10_000L else -10_000L).coerceAtLeast(0L))
                        feedback = FeedbackState(if (forward) FeedbackKind.SeekForward else FeedbackKind.SeekBackward, 10)
                    },
                )
            },
        )
        // The scrim and the controls are separate AnimatedVisibility blocks driven by the same
        // flag, so they fade in and out together.
        AnimatedVisibility(visible = controlsVisible, enter = fadeIn(), exit = fadeOut(), content = controlesScrim)
        AnimatedVisibility(visible = controlsVisible, enter = fadeIn(), exit = fadeOut()) {
            // In onQuality, before is the ABR height, then the source height, then 0, and after is
            // the option's fixed height, or the source height when it has none. With a 1080
            // source, choosing a 720 option gives 720 < 1080, so a QualityDown badge reads "720p".
            // onNextEpisode opens the next episode through onOpenItem.
            PlayerControls(
                state = state,
                viewModel = viewModel,
                isPlaying = isPlaying.value,
                positionMs = positionMs,
                durationMs = durationMs,
                onBack = onBack,
                onPlayPause = { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() },
                onSeek = ::seekTo,
                onCast = {
                    exoPlayer.pause()
                    castOpen = true
                },
                onQuality = { selection ->
                    val before = viewModel.getAbrHeightOrNull() ?: state.response.sourceVideoHeight ?: 0
                    // The reload resumes from the saved position: save the playhead first.
                    viewModel.saveProgress(positionMs)
                    viewModel.selectQuality(selection)
                    val after = selection.fixedHeight ?: state.response.sourceVideoHeight ?: 0
                    feedback = FeedbackState(if (after < before) FeedbackKind.QualityDown else FeedbackKind.QualityUp, after)
                },
                onSeasons = { seasonsOpen.value = true },
                onNextEpisode = { state.nextEpisode?.let { onOpenItem(it.id) } },
            )
        }
        // Saltar intro / créditos dentro de sus rangos, por encima de "Siguiente episodio".
        val skipTo = state.introRangeMs?.takeIf { positionMs in it }?.let { "Saltar intro" to it.last }
            ?: state.creditsRangeMs?.takeIf { positionMs in it }?.let { "Saltar créditos" to it.last }
        // The intro range is checked first, so it wins when the position is inside both ranges;
        // the button seeks to the last value of the matching range.
        if (skipTo != null) {
            Button(
                onClick = { seekTo(skipTo.second) },
                colors = ButtonDefaults.buttonColors(containerColor = KnDeepBlack.copy(alpha = 0.85f)),
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 24.dp, bottom = 160.dp),
            ) { Text(skipTo.first, color = Color.White) }
        }
        // Drawn after the controls so the badge appears above them.
        feedback?.let { FeedbackBadge(it, Modifier.align(Alignment.Center)) }
        AnimatedVisibility(
            visible = seasonsOpen.value,
            enter = slideInHorizontally { it },
            exit = slideOutHorizontally { it },
            modifier = Modifier.align(Alignment.CenterEnd),
        ) {
            // Choosing an episode closes the panel first, then calls onOpenItem, which sets
            // currentItemId and loads that episode.
            SeasonsPanel(
                state = state,
                currentItemId = itemId,
                panelOpen = seasonsOpen,
                onEpisode = { id ->
                    seasonsOpen.value = false
                    onOpenItem(id)
                },
            )
        }
    }
    // onCast pauses playback before this dialog opens, and the dialog gets the current absolute
    // position; dismissing it only hides it and does not resume playback.
    if (castOpen) {
        DlnaCastDialog(
            itemId = itemId,
            title = state.title,
            onDismiss = { castOpen = false },
            positionMs = positionMs,
        )
    }
}

/** Posición del player más el desplazamiento con el que arrancó el stream. */
private fun absolutePositionMs(state: PlayerUiState.Ready, playerPositionMs: Long): Long =
    maxOf(
        (state.response.streamOffset * 1000.0).toLong(),
        if (state.serverHandledSeek) state.resumeMs else 0L,
    ) + playerPositionMs

/**
 * Draws the top bar (back, title, episode line, audio, quality, seasons and cast), a central
 * play/pause button and the bottom seek bar. Seeks and quality changes go through the callbacks,
 * while an audio change calls the view model directly after saving progress.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlayerControls(
    state: PlayerUiState.Ready,
    viewModel: PlayerViewModel,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    onBack: () -> Unit,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onCast: () -> Unit,
    onQuality: (QualitySelection) -> Unit,
    onSeasons: () -> Unit,
    onNextEpisode: () -> Unit,
) {
    var qualityMenu by remember { mutableStateOf(false) }
    var audioMenu by remember { mutableStateOf(false) }
    // Mientras se arrastra, la barra muestra el punto elegido y no la posición del player.
    var dragging by remember { mutableStateOf(false) }
    // dragValue is a fraction from 0 to 1; while dragging it drives the slider, so the 500 ms
    // position updates do not pull the thumb back.
    var dragValue by remember { mutableFloatStateOf(0f) }
    Box(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth().align(Alignment.TopStart), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = volverButton)
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(state.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The episode line appears only when a season number exists; a missing episode
                // number prints 0 and a null title is dropped, so season 2 with neither gives
                // "T2:E0".
                val episode = state.episodeSeasonNumber?.let { season ->
                    listOfNotNull("T$season:E${state.episodeEpisodeNumber ?: 0}", state.episodeTitle).joinToString(" · ")
                }
                if (episode != null) Text(episode, color = KnSoftGray, fontSize = 13.sp, maxLines = 1)
            }
            // The audio menu appears only with more than one track. Labels fall back from title to
            // language to "Pista n" counted from 1, and the track at audioStreamIndex is
            // highlighted. Choosing a track saves the position before calling switchAudio.
            if (state.response.audioTracks.size > 1) {
                Box {
                    IconButton(onClick = { audioMenu = true }) { Icon(Icons.Filled.Audiotrack, "Audio", tint = Color.White) }
                    DropdownMenu(expanded = audioMenu, onDismissRequest = { audioMenu = false }) {
                        state.response.audioTracks.forEachIndexed { i, track ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        track.title ?: track.language ?: "Pista ${i + 1}",
                                        color = if (i == state.response.audioStreamIndex) KnBrandOrange else Color.Unspecified,
                                    )
                                },
                                onClick = {
                                    audioMenu = false
                                    viewModel.saveProgress(positionMs)
                                    viewModel.switchAudio(track.streamIndex)
                                },
                            )
                        }
                    }
                }
            }
            Box {
                IconButton(onClick = { qualityMenu = true }) { Icon(Icons.Filled.HighQuality, "Calidad", tint = Color.White) }
                DropdownMenu(expanded = qualityMenu, onDismissRequest = { qualityMenu = false }) {
                    // The options come from QualitySelection.optionsFor with the source height,
                    // and the one equal to getQualitySelection is highlighted.
                    QualitySelection.optionsFor(state.response.sourceVideoHeight).forEach { option ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    option.label,
                                    color = if (option == viewModel.getQualitySelection()) KnBrandOrange else Color.Unspecified,
                                )
                            },
                            onClick = {
                                qualityMenu = false
                                onQuality(option)
                            },
                        )
                    }
                }
            }
            // The seasons button appears only when the Ready has seasons.
            if (state.seasons.isNotEmpty()) {
                IconButton(onClick = onSeasons) { Icon(Icons.Filled.VideoLibrary, "Temporadas", tint = Color.White) }
            }
            CastIconButton(onClick = onCast)
        }
        IconButton(onClick = onPlayPause, modifier = Modifier.align(Alignment.Center).size(72.dp)) {
            Icon(
                if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying) "Pausar" else "Reproducir",
                tint = Color.White,
                modifier = Modifier.size(56.dp),
            )
        }
        Column(Modifier.fillMaxWidth().align(Alignment.BottomStart)) {
            val next = state.nextEpisode
            if (next != null) {
                TextButton(onClick = onNextEpisode, modifier = Modifier.align(Alignment.End)) {
                    Icon(Icons.Filled.SkipNext, null, tint = KnBrandOrange)
                    Text("Siguiente episodio: T${next.seasonNumber}:E${next.episodeNumber}", color = Color.White)
                }
            }
            // coerceAtLeast(1) avoids dividing by zero before the duration is known. For example,
            // 30000 ms of 120000 shows 0.25, and releasing at 0.5 seeks to 60000; a position past
            // the duration is clamped to 1.
            val total = durationMs.coerceAtLeast(1L).toFloat()
            Slider(
                value = if (dragging) dragValue else (positionMs / total).coerceIn(0f, 1f),
                onValueChange = {
                    dragging = true
                    dragValue = it
                },
                onValueChangeFinished = {
                    dragging = false
                    onSeek((dragValue * total).toLong())
                },
                colors = SliderDefaults.colors(activeTrackColor = KnBrandOrange, inactiveTrackColor = KnMutedGray),
                thumb = progresoThumb,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(formatTime(positionMs), color = KnSoftGray, fontSize = 12.sp)
                Text(formatTime(durationMs), color = KnSoftGray, fontSize = 12.sp)
            }
        }
    }
}

/** Panel lateral de temporadas y episodios; se cierra arrastrando hacia la derecha. */
@Composable
private fun SeasonsPanel(
    state: PlayerUiState.Ready,
    currentItemId: Long,
    panelOpen: androidx.compose.runtime.MutableState<Boolean>,
    onEpisode: (Long) -> Unit,
) {
    // indexOfFirst returns -1 when the current item is in no season, and that is coerced to the
    // first season.
    val initial = state.seasons.indexOfFirst { s -> s.episodes.any { it.id == currentItemId } }.coerceAtLeast(0)
    // Keyed on state, so a new Ready selects the season of the current episode again; other
    // recompositions keep whatever chip the user picked.
    var seasonIndex by remember(state) { mutableIntStateOf(initial) }
    // The background comes before the padding, so the dark fill covers the padded area too; the
    // drag handler closes the panel by writing panelOpen.
    Column(
        Modifier
            .fillMaxHeight()
            .width(320.dp)
            .background(KnDeepBlack.copy(alpha = 0.95f))
            .pointerInput(panelOpen, FullscreenPanelDragHandler(panelOpen))
            // Taps on the panel stay on it and do not toggle the controls underneath.
            .pointerInput(Unit, PlayerTapHandler)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Temporadas", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = { panelOpen.value = false }) { Text("Cerrar", color = KnBrandOrange) }
        }
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A blank season name falls back to "T" plus the season number; the selected chip is
            // orange with black text.
            state.seasons.forEachIndexed { i, season ->
                Text(
                    season.name.ifBlank { "T${season.seasonNumber}" },
                    color = if (i == seasonIndex) Color.Black else Color.White,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .background(if (i == seasonIndex) KnBrandOrange else KnMutedGray.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                        .clickable { seasonIndex = i }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
        }
        LazyColumn {
            // An out-of-range seasonIndex gives an empty list instead of an exception; episode ids
            // are the item keys, so they must be unique within a season.
            items(state.seasons.getOrNull(seasonIndex)?.episodes.orEmpty(), key = { it.id }) { ep ->
                Text(
                    "${ep.episodeNumber}. ${ep.title}",
                    color = if (ep.id == currentItemId) KnBrandOrange else Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().clickable { onEpisode(ep.id) }.padding(vertical = 10.dp),
                )
            }
        }
    }
}

/** Indicador breve de seek, cambio de calidad o recuperación. */
@Composable
private fun FeedbackBadge(feedback: FeedbackState, modifier: Modifier) {
    // The when has no else, so it must cover every FeedbackKind. QualityDown and QualityUp with a
    // displayValue of 0 read "Calidad automática"; Brightness and Volume show a percentage.
    val text = when (feedback.kind) {
        FeedbackKind.SeekForward -> "+${feedback.displayValue} s"
        FeedbackKind.SeekBackward -> "-${feedback.displayValue} s"
        FeedbackKind.QualityDown, FeedbackKind.QualityUp ->
            if (feedback.displayValue > 0) "${feedback.displayValue}p" else "Calidad automática"
        FeedbackKind.Recovering -> "Recuperando…"
        FeedbackKind.Brightness, FeedbackKind.Volume -> "${feedback.displayValue}%"
    }
    Text(
        text,
        color = Color.White,
        fontSize = 16.sp,
        modifier = modifier
            .background(KnDeepBlack.copy(alpha = 0.7f), RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/** 3725000 ms → "1:02:05"; 65000 → "1:05". */
private fun formatTime(ms: Long): String {
    // Negative input is clamped to 0, giving "0:00". Below one hour the hours are left out and the
    // minutes are not zero-padded, so 59999 ms becomes 59 s and "0:59".
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Follows baseContext through each ContextWrapper until an Activity is found; a Context that is
 * neither ends the search with null.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
