package com.galvevan.mobile.ui

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.galvevan.mobile.data.PlayerActiveBus
import com.galvevan.mobile.data.ResolvedAudioTrack

/** Lógica del listener del player: error, isPlaying, firstFrame, aspecto, discontinuity, rebuffer y pistas. */
class PlayerListener(
    private val onPlaybackError: () -> Unit,
    private val isPlayingState: MutableState<Boolean>,
    private val firstFrameShownState: MutableState<Boolean>,
    private val lastSeekAtState: MutableLongState,
    private val exoPlayer: ExoPlayer,
    private val rebufferCountState: MutableIntState,
    private val onActiveAudioLanguage: (String?) -> Unit,
    private val state: PlayerUiState.Ready,
    private val autoAudioAppliedState: MutableState<Boolean>,
) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {
        onPlaybackError()
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }

    override fun onRenderedFirstFrame() {
        firstFrameShownState.value = true
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        PlayerActiveBus.updateAspect(videoSize.width, videoSize.height)
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            // Wall-clock time of the last user seek, used to ignore seek-induced buffering.
            lastSeekAtState.longValue = System.currentTimeMillis()
        }
    }

    /** Cuenta un rebuffer cuando el player pasa a STATE_BUFFERING con playWhenReady=true,
     * con más de 3s reproducidos y sin un seek en los últimos 6s. */
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Only buffering while playback is wanted and past the first 3 s counts, so initial
        // loading is excluded. Buffering within 6 s of a seek is excluded too. For example, a seek
        // at T followed by buffering at T+4 s is not counted.
        if (playbackState == Player.STATE_BUFFERING
            && exoPlayer.playWhenReady
            && exoPlayer.currentPosition > 3_000
            && System.currentTimeMillis() - lastSeekAtState.longValue > 6_000L
        ) {
            rebufferCountState.intValue += 1
        }
    }

    /** Informa el idioma de la pista de audio activa (null si no hay o está en blanco). Una sola
     * vez por stream, y solo si el servidor no aplicó ya un seek de reanudación, aplica la pista
     * de audio preferida. Si hay idioma automático de subtítulos, selecciona la primera pista de
     * texto en español o en ese idioma. */
    override fun onTracksChanged(tracks: Tracks) {
        // Takes the first selected track across all audio groups. A blank or absent language
        // becomes null.
        val effectiveLang = tracks.groups
            .asSequence()
            .filter { it.type == C.TRACK_TYPE_AUDIO }
            .flatMap { g -> (0 until g.length).map { g to it } }
            .firstOrNull { (g, t) -> g.isTrackSelected(t) }
            ?.let { (g, t) -> g.getTrackFormat(t).language?.takeIf { it.isNotBlank() } }
        onActiveAudioLanguage(effectiveLang)

        // Una sola vez por stream, en cuanto hay alguna pista de audio cargada.
        if (!autoAudioAppliedState.value && !state.serverHandledSeek) {
            val hasAudio = tracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.length > 0 }
            if (hasAudio) {
                // The flag is set before trying the selection, so a missing preference or a failed
                // apply is not retried on later track changes.
                autoAudioAppliedState.value = true
                val preferred = pickPreferredAudioTrack(state.response.audioTracks)
                if (preferred != null) {
                    val idx = state.response.audioTracks.indexOf(preferred)
                    if (applyAudioSelection(exoPlayer, preferred, idx)) {
                        // Reported only after the selection succeeds, replacing the language
                        // reported above.
                        onActiveAudioLanguage(preferred.language)
                        Log.i("GalvevanPlayer", "auto-audio: '${preferred.title}' (idx=${preferred.streamIndex}) aplicada al arrancar")
                    }
                }
            }
        }

        // Subtítulos embebidos: solo si hay idioma automático de subtítulos.
        val autoLang = state.autoSubtitleLanguage ?: return
        val pick = tracks.groups
            .asSequence()
            .filter { it.type == C.TRACK_TYPE_TEXT }
            .flatMap { g -> (0 until g.length).map { g to it } }
            .firstOrNull { (g, t) ->
                val lang = g.getTrackFormat(t).language?.lowercase().orEmpty()
                // Codes are lowercased before the prefix checks, but autoLang is compared as-is.
                lang.startsWith("spa") || lang.startsWith("es") || lang == autoLang
            }
        // El override se aplica sobre los parámetros actuales del player. It is set only while no
        // text override exists, so a later track change doesn't undo a subtitle chosen since.
        if (pick != null && exoPlayer.trackSelectionParameters.overrides.keys.none { it.type == C.TRACK_TYPE_TEXT }) {
            val (group, idx) = pick
            // setOverrideForType keeps the other current parameters.
            exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
                .buildUpon()
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, idx))
                .build()
        }
    }
}

/** Pista de audio que el servidor marcó por defecto para este stream (is_default = 1); null si ninguna. */
private fun pickPreferredAudioTrack(tracks: List<ResolvedAudioTrack>): ResolvedAudioTrack? =
    tracks.firstOrNull { it.isDefault == 1 }

/**
 * Selecciona en el player la pista de audio [track]: la que ocupa la posición [idx] entre las
 * pistas de audio del stream o, si no hay tantas, la primera en su idioma. false si no la encuentra
 * o si el dispositivo no puede decodificarla.
 */
private fun applyAudioSelection(exoPlayer: ExoPlayer, track: ResolvedAudioTrack, idx: Int): Boolean {
    val audio = exoPlayer.currentTracks.groups
        .filter { it.type == C.TRACK_TYPE_AUDIO }
        .flatMap { g -> (0 until g.length).map { g to it } }
    val (group, t) = audio.getOrNull(idx)
        ?: audio.firstOrNull { (g, i) -> track.language != null && g.getTrackFormat(i).language.equals(track.language, ignoreCase = true) }
        ?: return false
    if (!group.isTrackSupported(t)) return false
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
        .buildUpon()
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, t))
        .build()
    return true
}
