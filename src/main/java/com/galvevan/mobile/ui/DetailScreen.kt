/*
 * Shows one title's detail page, driven by DetailViewModel state: a spinner while loading, a
 * message with a retry button on error, or the full content once ready. In the ready state,
 * resumeInfoFor picks the item the main play button targets, along with its label and progress.
 * DetailContent then lays out every section in a single LazyColumn, using the row and button
 * helpers below. The screen loads when itemId changes and force-reloads each time the player goes
 * from active to inactive. The top-bar cast button, shown only when ready, sets showCast, which
 * opens DlnaCastDialog on the resume target.
 */
package com.galvevan.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.galvevan.mobile.data.EpisodeDto
import com.galvevan.mobile.data.GoogleCastManager
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.PlayerActiveBus
import com.galvevan.mobile.data.RecommendationItem
import com.galvevan.mobile.data.SeasonDto
import com.galvevan.mobile.data.dedupRecommendationsByTmdbId
import com.galvevan.mobile.data.tmdbImageUrl
import com.galvevan.mobile.ui.components.CastRow
import com.galvevan.mobile.ui.components.PosterCard
import com.galvevan.mobile.ui.components.QualityBadges
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnDeepBlack
import com.galvevan.mobile.ui.theme.KnMutedGray
import com.galvevan.mobile.ui.theme.KnSoftGray
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Detalle de un título: fondo, logo o título, año, clasificación, géneros, insignias de calidad,
 * botón de reanudar/reproducir ([ResumeInfo]), "Mi lista", sinopsis, elenco, temporadas con sus
 * episodios (series) y recomendaciones con su motivo. [onPlay] recibe el id a reproducir y si
 * empieza desde el principio; [onOpenItem] abre otro detalle (recomendaciones).
 */
@Composable
fun DetailScreen(
    itemId: Long,
    onBack: () -> Unit,
    onPlay: (itemId: Long, fromStart: Boolean) -> Unit,
    onOpenItem: (itemId: Long) -> Unit,
    viewModel: DetailViewModel = viewModel(),
    castViewModel: DlnaCastViewModel = viewModel(),
) {
    // Each new emission recomposes the when below, so the view model's state decides which of the
    // three branches is drawn.
    val state by viewModel.state.collectAsState()
    val watchlistIds by viewModel.watchlistIds.collectAsState()
    val castState by castViewModel.state.collectAsState()
    val googleCast by GoogleCastManager.state.collectAsState()
    // Held with plain remember, so it goes back to false if the screen leaves composition, for
    // example on rotation.
    var showCast by remember { mutableStateOf(false) }

    // Keyed on itemId: the load runs once per id, and a new id cancels this effect and launches a
    // fresh one.
    LaunchedEffect(itemId) { viewModel.load(itemId) }
    // Back from the player the resume point moved (ProgressBus wins over the server's position).
    LaunchedEffect(itemId) {
        // Only transitions to inactive trigger a reload. For active values false, true, false:
        // drop(1) skips the first false seen on collection, filter removes true, and the final
        // false reloads with forceRefresh.
        PlayerActiveBus.state.map { it.active }.distinctUntilChanged().drop(1).filter { !it }
            .collect { viewModel.load(itemId, forceRefresh = true) }
    }

    Box(Modifier.fillMaxSize().background(KnDeepBlack)) {
        // Binding the state to s lets each branch smart-cast to its subtype.
        when (val s = state) {
            is DetailUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = KnBrandOrange, strokeWidth = 2.5.dp)
            }
            is DetailUiState.Error -> Column(
                Modifier.fillMaxSize().padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(s.message, color = KnSoftGray, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                // Retry forces a refresh so the failed result is not served again.
                TextButton(onClick = { viewModel.load(itemId, forceRefresh = true) }) {
                    Text("Reintentar", color = KnBrandOrange, fontWeight = FontWeight.SemiBold)
                }
            }
            is DetailUiState.Ready -> {
                // Keyed on item and seasons, so the episode scan only reruns when either changes.
                val resume = remember(s.item, s.seasons) { resumeInfoFor(s.item, s.seasons) }
                DetailContent(
                    ready = s,
                    resume = resume,
                    inList = s.item.id in watchlistIds,
                    onPlay = onPlay,
                    onToggleList = { viewModel.toggleWatchlist(s.item.id) },
                    onOpenItem = onOpenItem,
                )
                if (showCast) {
                    // A movie keeps its resume point; an episode target starts from the beginning.
                    val positionSec = if (resume.targetItemId == s.item.id) s.item.position ?: 0.0 else 0.0
                    // The position is converted from seconds to milliseconds and truncated, e.g.
                    // 90.5 s becomes 90500.
                    DlnaCastDialog(
                        itemId = resume.targetItemId,
                        title = s.item.displayTitle,
                        onDismiss = { showCast = false },
                        positionMs = (positionSec * 1000).toLong(),
                        viewModel = castViewModel,
                    )
                }
            }
        }
        // Barra superior sobre el fondo: volver y enviar a la TV.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
            }
            Spacer(Modifier.weight(1f))
            // The cast button needs the resume target, which only exists in the ready state.
            if (state is DetailUiState.Ready) {
                // Shown as connected when either DLNA or Google Cast reports Playing.
                CastIconButton(onClick = { showCast = true }, connected = castState.phase == DlnaPhase.Playing || googleCast.phase == GoogleCastManager.Phase.Playing)
            }
        }
    }
}

/**
 * Para una película el destino es el propio ítem. En una serie es el primer episodio empezado y
 * sin terminar; si no hay, el primer episodio sin ver; si todos están vistos, el primero.
 */
internal fun resumeInfoFor(item: MediaItem, seasons: List<SeasonDto>): ResumeInfo {
    // Pairs each episode with its season number, keeping the list order (season first, then
    // episode), which all the firstOrNull searches below rely on.
    val episodes = seasons.flatMap { season -> season.episodes.map { season.seasonNumber to it } }
    // With no episodes, whether a movie or a series with empty seasons, the item itself is both
    // the target and the "from start" id. The label is "Reanudar" only if its progress fraction is
    // above 0.
    if (episodes.isEmpty()) {
        val fraction = item.progressFraction ?: 0.0
        val hasProgress = fraction > 0.0
        return ResumeInfo(item.id, item.id, if (hasProgress) "Reanudar" else "Reproducir", fraction, hasProgress)
    }
    // An episode counts as started only if it is unwatched and more than 5 seconds in, so 4.0 s of
    // playback still shows "Reproducir".
    val started = episodes.firstOrNull { (_, ep) -> !ep.watched && (ep.position ?: 0.0) > 5.0 }
    // Fallback order: the first started episode, then the first unwatched one, then the very first
    // episode when all are watched.
    val (season, target) = started ?: episodes.firstOrNull { (_, ep) -> !ep.watched } ?: episodes.first()
    // Progress is shown only for a started episode. For example, 1200 of 2400 s gives 0.5.
    // coerceIn caps a position past the duration at 1.0, and a zero duration gives 0.
    val fraction = if (started != null && target.duration > 0) ((target.position ?: 0.0) / target.duration).coerceIn(0.0, 1.0) else 0.0
    val verb = if (started != null) "Reanudar" else "Reproducir"
    // Produces labels such as "Reanudar T2:E3". The second id is always the first episode in the
    // list, which the "Desde el principio" button plays.
    return ResumeInfo(target.id, episodes.first().second.id, "$verb T$season:E${target.episodeNumber}", fraction, started != null)
}

@Composable
private fun DetailContent(
    ready: DetailUiState.Ready,
    resume: ResumeInfo,
    inList: Boolean,
    onPlay: (Long, Boolean) -> Unit,
    onToggleList: () -> Unit,
    onOpenItem: (Long) -> Unit,
) {
    val item = ready.item
    // Falls back from the backdrop to the art path. If both yield null, only the gradient is
    // drawn.
    val backdrop = item.backdropPath.tmdbImageUrl("w780") ?: item.artPath.tmdbImageUrl("w780")
    // A logo from heroMedia takes priority over the item's own logo.
    val logoUrl = (ready.heroMedia?.logoPath ?: item.logoPath).tmdbImageUrl("w500")
    // Deduplication by TMDB id is memoized on the recommendations list, so it is not redone on
    // every recomposition.
    val recommendations = remember(ready.recommendations) { ready.recommendations.dedupRecommendationsByTmdbId() }
    // Keyed on seasons, so a new seasons list resets the selection to the first season.
    var seasonIndex by remember(ready.seasons) { mutableIntStateOf(0) }

    LazyColumn(Modifier.fillMaxSize()) {
        item(key = "backdrop") {
            // Like the home hero, the backdrop takes a share of the screen height.
            Box(Modifier.fillMaxWidth().fillParentMaxHeight(0.45f)) {
                if (backdrop != null) {
                    AsyncImage(
                        model = backdrop,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // The gradient runs from transparent to the background color, fading the image
                // into the info section below.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, KnDeepBlack.copy(alpha = 0.6f), KnDeepBlack))),
                )
            }
        }
        item(key = "info") {
            Column(Modifier.padding(horizontal = 20.dp)) {
                // The logo replaces the text title. When there is no logo URL, the title is drawn
                // as large text instead.
                if (logoUrl != null) {
                    AsyncImage(
                        model = logoUrl,
                        contentDescription = item.displayTitle,
                        contentScale = ContentScale.Fit,
                        alignment = Alignment.CenterStart,
                        modifier = Modifier.fillMaxWidth(0.7f).heightIn(min = 40.dp, max = 100.dp),
                    )
                } else {
                    Text(item.displayTitle, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.height(8.dp))
                // Year, rating, runtime and genres, e.g. "2021  •  16  •  1 h 52 min  •  Drama".
                val minutes = item.duration?.let { (it / 60).toInt() }?.takeIf { it > 0 && ready.seasons.isEmpty() }
                val runtime = minutes?.let { if (it >= 60) "${it / 60} h ${it % 60} min" else "$it min" }
                // Null entries are skipped, and at most three genre labels are appended after
                // year, rating and runtime.
                val meta = listOfNotNull(item.year, ready.heroMedia?.rating?.takeIf { it.isNotBlank() }, runtime) +
                    item.genreLabels.take(3)
                if (meta.isNotEmpty()) {
                    Text(meta.joinToString("  •  "), color = KnSoftGray, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                }
                QualityBadges(item)
                Spacer(Modifier.height(16.dp))
                // The main button never restarts: it plays the resume target with fromStart false.
                DetailButton(
                    label = resume.label,
                    icon = Icons.Filled.PlayArrow,
                    background = Color.White,
                    contentColor = Color.Black,
                    onClick = { onPlay(resume.targetItemId, false) },
                )
                // The progress bar and the restart button appear only when resumeInfoFor found
                // real progress.
                if (resume.hasProgress) {
                    Spacer(Modifier.height(6.dp))
                    Box(Modifier.fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.25f))) {
                        // The orange inner bar's width is the progress fraction of the full width,
                        // e.g. 0.5 fills half.
                        Box(Modifier.fillMaxWidth(resume.progressFraction.toFloat()).height(3.dp).background(KnBrandOrange))
                    }
                    Spacer(Modifier.height(8.dp))
                    // For a series, this restarts from the first episode of the first listed
                    // season, not the currently targeted episode.
                    DetailButton(
                        label = "Desde el principio",
                        icon = Icons.Filled.Replay,
                        background = Color(0x60505050),
                        contentColor = Color.White,
                        onClick = { onPlay(resume.firstEpisodeId, true) },
                    )
                }
                Spacer(Modifier.height(8.dp))
                DetailButton(
                    label = if (inList) "En mi lista" else "Mi lista",
                    icon = if (inList) Icons.Filled.Check else Icons.Filled.Add,
                    background = Color(0x60505050),
                    contentColor = Color.White,
                    onClick = onToggleList,
                )
                // The series overview is preferred over the item's own. A blank text hides the
                // synopsis and its spacer.
                val overview = (item.seriesOverview ?: item.overview)?.takeIf { it.isNotBlank() }
                if (overview != null) {
                    Spacer(Modifier.height(16.dp))
                    Text(overview, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp, lineHeight = 20.sp)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
        // The cast row is always added, with an empty list when heroMedia or its cast is missing.
        item(key = "cast") { CastRow(ready.heroMedia?.cast ?: emptyList()) }
        if (ready.seasons.isNotEmpty()) {
            // The index is clamped into the valid range before indexing. seasons is non-empty
            // here, so lastIndex is at least 0.
            val season = ready.seasons[seasonIndex.coerceIn(0, ready.seasons.lastIndex)]
            item(key = "seasons") {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(ready.seasons.size) { i ->
                        val selected = ready.seasons[i] == season
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (selected) KnBrandOrange else Color.White.copy(alpha = 0.10f))
                                .clickable { seasonIndex = i }
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        ) {
                            Text(
                                ready.seasons[i].name.ifBlank { "Temporada ${ready.seasons[i].seasonNumber}" },
                                color = if (selected) Color.Black else Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            // The "ep-" prefix keeps episode keys distinct from the fixed string keys of the other
            // items, since LazyColumn keys must be unique.
            items(season.episodes, key = { "ep-${it.id}" }) { episode ->
                EpisodeRow(episode) { onPlay(episode.id, false) }
            }
            item(key = "seasons-end") { Spacer(Modifier.height(12.dp)) }
        }
        if (recommendations.isNotEmpty()) {
            item(key = "recommendations") {
                Text(
                    "Más como esto",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 10.dp),
                )
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each card opens another detail screen through onOpenItem rather than
                    // starting playback.
                    items(recommendations, key = { it.item.id }) { rec ->
                        RecommendationCard(rec) { onOpenItem(rec.item.id) }
                    }
                }
            }
        }
        item(key = "bottom-spacer") { Spacer(Modifier.height(40.dp)) }
    }
}

@Composable
private fun RecommendationCard(rec: RecommendationItem, onClick: () -> Unit) {
    // The server's text wins; otherwise the reason code gets the item's own label.
    val reason = rec.reasonText.ifBlank { rec.item.copy(recommendReason = rec.reason).recommendReasonLabel.orEmpty() }
    Column(Modifier.width(110.dp)) {
        PosterCard(rec.item, onClick = { onClick() })
        // An empty reason leaves just the poster, with no caption line.
        if (reason.isNotEmpty()) {
            Text(reason, color = KnBrandOrange, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun EpisodeRow(episode: EpisodeDto, onClick: () -> Unit) {
    val still = episode.stillPath.tmdbImageUrl("w300")
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A dark fill shows while the still loads or when it is missing, and clipping rounds both
        // the image and the progress bar.
        Box(
            Modifier
                .width(128.dp)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF1A1D22)),
        ) {
            if (still != null) {
                AsyncImage(model = still, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
            // A zero duration gives no progress bar instead of dividing by zero. The width is
            // clamped to 0..1 below.
            val fraction = if (episode.duration > 0) (episode.position ?: 0.0) / episode.duration else 0.0
            if (fraction > 0.0) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.25f))) {
                    Box(Modifier.fillMaxWidth(fraction.toFloat().coerceIn(0f, 1f)).height(3.dp).background(KnBrandOrange))
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "${episode.episodeNumber}. ${episode.title}",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Integer minutes truncate, e.g. 2950 s shows "49 min". Under a minute, the duration
            // line is hidden.
            val minutes = (episode.duration / 60).toInt()
            if (minutes > 0) Text("$minutes min", color = KnMutedGray, fontSize = 11.sp)
        }
        // The check icon reflects only the server's watched flag, not the position.
        if (episode.watched) {
            Icon(Icons.Filled.CheckCircle, contentDescription = "Visto", tint = KnBrandOrange, modifier = Modifier.size(18.dp))
        }
    }
}

@Composable
private fun DetailButton(
    label: String,
    icon: ImageVector,
    background: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    // Clipping comes before background and clickable, so both the fill and the press ripple keep
    // the rounded corners.
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = contentColor)
        Spacer(Modifier.width(6.dp))
        Text(label, color = contentColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
