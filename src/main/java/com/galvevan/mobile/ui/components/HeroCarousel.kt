package com.galvevan.mobile.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.SessionStore
import com.galvevan.mobile.data.TrailerPreference
import com.galvevan.mobile.data.tmdbImageUrl
import com.galvevan.mobile.ui.theme.KnDeepBlack
import kotlinx.coroutines.delay

/** Rotación automática de la cartelera. */
private const val ROTATION_MS = 15_000L

/** Pausa antes de pedir el tráiler del ítem visible. */
private const val WARMUP_MS = 1_500L

/**
 * Carrusel hero a todo el ancho: imagen de fondo del ítem actual, velo en
 * degradado, logo o título con metadatos y botones, puntos de paginación y
 * rotación automática cada [ROTATION_MS].
 *
 * La imagen de fondo es estática y se ve de inmediato; encima,
 * [TrailerVideoLayer] muestra el tráiler del ítem actual en cuanto empieza a
 * reproducirse. Si no hay tráiler, el cartel queda visible.
 */
@Composable
fun HeroCarousel(
    items: List<MediaItem>,
    onPlay: (MediaItem) -> Unit,
    onDetails: (MediaItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing. Returning here also protects the modulo operations below from a
    // size of zero.
    if (items.isEmpty()) return

    var index by remember { mutableIntStateOf(0) }
    // Rotación: cada ROTATION_MS avanza al siguiente (se reinicia si cambia
    // el tamaño de la lista).
    val itemCount = items.size
    LaunchedEffect(itemCount) {
        // A single item never rotates, so no timer loop runs for it.
        if (itemCount <= 1) return@LaunchedEffect
        while (true) {
            delay(ROTATION_MS)
            // The index wraps to the start. With 5 items, index 4 moves to 0.
            index = (index + 1) % itemCount
        }
    }

    // The modulo keeps the index in range when the list shrinks, because the index is not reset
    // when the size changes. For example, index 4 with a list of 3 shows item 1. The empty-list
    // return above also keeps this from dividing by zero.
    val current = items[index % items.size]

    // Children are drawn in order, each on top of the one before: poster, video, veil, text and
    // buttons, then dots. The video therefore covers the poster but stays under the veil and the
    // text.
    Box(modifier.fillMaxWidth()) {
        // Fondo estático: se ve de inmediato y se queda si no hay vídeo.
        (tmdbImageUrl(current.artPath, "w780")
            ?: tmdbImageUrl(current.backdropPath, "w780"))?.let { url ->
                AsyncImage(
                    model = url,
                    contentDescription = current.displayTitle,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        TrailerVideoLayer(item = current)
        // Velo: transparente arriba para que se lea el cartel; opaco negro
        // abajo para legibilidad de la cabecera.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            KnDeepBlack.copy(alpha = 0.2f),
                            KnDeepBlack.copy(alpha = 0.75f),
                            KnDeepBlack,
                        ),
                    ),
                ),
        )
        HeroContentOverlay(
            item = current,
            onPlay = { onPlay(current) },
            onDetails = { onDetails(current) },
        )
        if (items.size > 1) {
            DotsIndicator(
                count = items.size,
                selected = index % items.size,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 12.dp),
            )
        }
    }
}

/**
 * Capa de vídeo del ítem: pide el tráiler, lo reproduce mudo y, cuando
 * empieza a reproducirse, aparece con un fundido encima de la imagen base.
 * Al cambiar de ítem se desmonta y el reproductor se libera. Con el
 * interruptor «solo Wi-Fi» activo y sin Wi-Fi no se carga nada y la imagen
 * base queda visible.
 */
@Composable
private fun TrailerVideoLayer(item: MediaItem) {
    val context = LocalContext.current
    // Until the stored preference arrives, the initial value treats the switch as on, so the Wi-Fi
    // check applies. The effect reads this value only when it starts. A later change takes effect
    // on the next item change.
    val wifiOnly by TrailerPreference.wifiOnlyFlow(context).collectAsState(initial = true)
    var url by remember(item.id) { mutableStateOf<String?>(null) }
    var token by remember(item.id) { mutableStateOf<String?>(null) }
    var started by remember(item.id) { mutableStateOf(false) }

    // Al cambiar de ítem se reinicia el estado; con «solo Wi-Fi» y sin Wi-Fi
    // no se toca la red. Tras WARMUP_MS se pide la URL del tráiler al
    // servidor y se guarda el token de sesión para la cabecera del vídeo.
    // Cualquier fallo deja solo la imagen base.
    LaunchedEffect(item.id) {
        url = null
        started = false
        if (wifiOnly && !TrailerPreference.isOnWifi(context)) return@LaunchedEffect
        delay(WARMUP_MS)
        // With no saved session, no request is made and only the poster shows.
        val session = SessionStore(context).load() ?: return@LaunchedEffect
        // Any exception from the client or the request is ignored. The url stays null and no
        // player is created.
        try {
            val api = GalvevanClient.create(session.serverUrl, session.token)
            val response = api.trailerToken(item.id)
            val base = session.serverUrl.trimEnd('/')
            // This joins base and path with exactly one slash. A server URL "host:8080/" with a
            // response url "t/5" gives "host:8080/t/5".
            val path = if (response.url.startsWith("/")) response.url else "/${response.url}"
            url = base + path
            token = session.token
        } catch (_: Exception) {
        }
    }

    val src = url
    val auth = token
    // The player is only built once both the URL and the token are known. Until then the layer
    // adds nothing to the screen.
    if (src == null || auth == null) return

    // El vídeo se pide con la cabecera Authorization del token de sesión.
    // Se reproduce mudo, sin controles y escalado con zoom para llenar el
    // fondo igual que el cartel.
    val dataSourceFactory = remember(auth) {
        // Redirects between HTTP and HTTPS are not followed, so the Authorization header, which
        // goes on every request from this factory, never leaves HTTPS for plain HTTP.
        DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(mapOf("Authorization" to "Bearer $auth"))
            .setAllowCrossProtocolRedirects(false)
    }
    // Each new URL builds a new player. The effect below releases the previous one.
    val player = remember(src) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
            .apply {
                // Volume 0 keeps the trailer muted. playWhenReady starts it as soon as it is
                // prepared.
                volume = 0f
                setMediaItem(androidx.media3.common.MediaItem.fromUri(src))
                prepare()
                playWhenReady = true
                // La capa se hace visible en cuanto el vídeo empieza a sonar.
                addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(playing: Boolean) {
                        // Only a switch to playing sets the flag, and a pause never clears it. It
                        // resets only when the item changes and the remembered state is recreated.
                        if (playing) started = true
                    }
                })
            }
    }
    // The player is released when a different one replaces it or when the layer leaves the
    // composition.
    DisposableEffect(player) { onDispose { player.release() } }

    // The fade in takes 400 ms and the fade out takes 200 ms. Until the video plays, the poster
    // underneath is what shows.
    AnimatedVisibility(
        visible = started,
        enter = fadeIn(animationSpec = tween(400)),
        exit = fadeOut(animationSpec = tween(200)),
    ) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    useController = false
                    // Zoom crops the video to fill the whole area, the same as the poster's Crop
                    // scaling.
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

@Composable
private fun HeroContentOverlay(item: MediaItem, onPlay: () -> Unit, onDetails: () -> Unit) {
    val logoUrl = tmdbImageUrl(item.logoPath, "w500")
    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo is shown when there is a logo path. Otherwise the title is drawn as text.
            if (logoUrl != null) {
                AsyncImage(
                    model = logoUrl,
                    contentDescription = item.displayTitle,
                    modifier = Modifier
                        .fillMaxWidth(0.72f)
                        .heightIn(min = 44.dp, max = 120.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text(
                    text = item.displayTitle,
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            Spacer(Modifier.height(10.dp))
            // This is the year plus at most two genres. For example, 2021 with [Drama, Acción,
            // Crimen] reads "2021  •  Drama  •  Acción". With no year and no genres, the line is
            // skipped.
            val meta = listOfNotNull(item.year) + item.genreLabels.take(2)
            if (meta.isNotEmpty()) {
                Text(
                    text = meta.joinToString("  •  "),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(18.dp))
            // Equal weights split the width in half, minus the 10 dp gap between the buttons.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                HeroCarouselButton(
                    label = "Ver ahora",
                    icon = Icons.Filled.PlayArrow,
                    background = Color.White,
                    contentColor = Color.Black,
                    onClick = onPlay,
                    modifier = Modifier.weight(1f),
                )
                HeroCarouselButton(
                    label = "Detalles",
                    icon = Icons.Outlined.Info,
                    background = Color(0x60505050),
                    contentColor = Color.White,
                    onClick = onDetails,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun HeroCarouselButton(
    label: String,
    icon: ImageVector,
    background: Color,
    contentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .height(46.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = contentColor,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = label,
            color = contentColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun DotsIndicator(count: Int, selected: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(count) { i ->
            val isSelected = i == selected
            // The selected dot is a 16 dp pill and the others are 6 dp circles, all 6 dp tall.
            Box(
                Modifier
                    .size(width = if (isSelected) 16.dp else 6.dp, height = 6.dp)
                    .clip(CircleShape)
                    .background(if (isSelected) Color.White else Color.White.copy(alpha = 0.35f)),
            )
        }
    }
}
