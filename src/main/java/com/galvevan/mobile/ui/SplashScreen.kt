package com.galvevan.mobile.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.galvevan.mobile.R
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnDeepBlack
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Splash yang memainkan animasi logo lalu fade ke aplikasi.
 *
 * Logo masuk dengan blur+rise+scale-in dengan overshoot, sweep kilap sekali, garis aksen oranye yang
 * tumbuh dari tengah, glow oranye yang bernapas di belakang logo, lalu fade-out ke UI. Total ~2.1 dtk.
 * Shimmer putih hanya lewat di atas logo.
 */
@Composable
fun SplashScreen(onAnimDone: () -> Unit) {
    // State animasi — masing-masing dipisah supaya setiap elemen bisa punya kurva & jadwalnya sendiri.
    val glowScale = remember { Animatable(0.35f) }
    val glowAlpha = remember { Animatable(0f) }
    val logoAlpha = remember { Animatable(0f) }
    val logoScale = remember { Animatable(0.82f) }
    val logoRise = remember { Animatable(26f) }       // dp naik dari posisi akhir
    val logoBlur = remember { Animatable(12f) }       // dp fokus dari kabur
    val shineSweep = remember { Animatable(0f) }      // 0->1 posisi kilap
    val underlineWidth = remember { Animatable(0f) }  // 0->1 fraksi lebar wadah garis
    val globalAlpha = remember { Animatable(1f) }     // fade-out ke aplikasi di akhir

    // Runs once when the splash enters composition. The child launches run in parallel on one
    // clock, and only the outer `delay(1750)` plus the 350 ms fade decide when `onAnimDone` fires,
    // at about 2100 ms.
    LaunchedEffect(Unit) {
        // Glow latar: masuk cepat lalu membesar.
        launch {
            glowAlpha.animateTo(0.5f, tween(550, easing = LinearOutSlowInEasing))
        }
        launch {
            glowScale.animateTo(1f, tween(650, easing = FastOutSlowInEasing))
        }

        // "Zoom" logo — ini jantung animasinya: blur jadi tajam + rise + scale-in dengan overshoot.
        launch {
            // Lets the glow start before the logo appears.
            delay(120)
            launch { logoAlpha.animateTo(1f, tween(420, easing = LinearEasing)) }
            launch { logoRise.animateTo(0f, tween(700, easing = FastOutSlowInEasing)) }
            launch { logoBlur.animateTo(0f, tween(560, easing = FastOutSlowInEasing)) }
            // Overshoot: membesar melampaui 1.0 lalu mendarat — terasa "pop" bukan sekadar linear.
            logoScale.animateTo(
                targetValue = 1f,
                animationSpec = keyframes {
                    // Keyframe times count from the start of this animation, after the 120 ms
                    // delay. The peak of 1.06 lands at about 560 ms overall and the rest at about
                    // 820 ms. The value at 0 matches the initial 0.82 so the scale does not jump.
                    durationMillis = 700
                    0.82f at 0
                    1.06f at 440
                    1.0f at 700
                },
            )
        }

        // Garis aksen oranye tumbuh dari tengah ke lebar penuh (setelah logo mulai muncul).
        launch {
            delay(400)
            underlineWidth.animateTo(1f, tween(750, easing = FastOutSlowInEasing))
        }
        // Kilap sweep sekali lewat di atas logo.
        launch {
            delay(650)
            shineSweep.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
        }
        // Glow berdenyut sekali: naik lalu kembali.
        launch {
            // This starts after the first `glowAlpha` animation (0–550 ms) has finished.
            // Overlapping `animateTo` calls on the same Animatable would cancel one another. The
            // pulse ends at about 2650 ms, after `onAnimDone` has already been called.
            delay(1250)
            glowAlpha.animateTo(0.62f, tween(700, easing = FastOutSlowInEasing))
            glowAlpha.animateTo(0.5f, tween(700, easing = FastOutSlowInEasing))
        }

        // Beri waktu logo + garis aksen sempat muncul, lalu fade keluar ke aplikasi.
        delay(1750)
        globalAlpha.animateTo(0f, tween(350, easing = LinearEasing))
        onAnimDone()
    }

    // The alpha layer comes after `background`, so only the children fade. The radial backdrop
    // stays opaque.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                // Backdrop gelap radial ke hitam; warna aksen oranye cuma muncul sebagai glow di
                // belakang logo dan garis bawahnya, bukan di seluruh layar.
                .background(
                    Brush.radialGradient(
                        colors = listOf(Color(0xFF17110A), KnDeepBlack),
                    ),
                )
                .graphicsLayer { alpha = globalAlpha.value },
        contentAlignment = Alignment.Center,
    ) {
        // Glow radial oranye yang memudar ke transparan di balik logo.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(0.9f)
                    .aspectRatio(1.6f)
                    .graphicsLayer {
                        // Scaling is about the centre by default, so the glow grows in place
                        // behind the logo.
                        scaleX = glowScale.value
                        scaleY = glowScale.value
                        alpha = glowAlpha.value
                    }
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                KnBrandOrange.copy(alpha = 0.55f),
                                KnBrandOrange.copy(alpha = 0.12f),
                                Color.Transparent,
                            ),
                        ),
                    ),
        )

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.galvevan_wordmark),
                contentDescription = "GalveVan",
                modifier =
                    Modifier
                        .fillMaxWidth(0.64f)
                        .blur(radius = logoBlur.value.dp)
                        .graphicsLayer {
                            alpha = logoAlpha.value
                            scaleX = logoScale.value
                            scaleY = logoScale.value
                            // `translationY` is in pixels, so the dp value is scaled by density.
                            // For example, 26 dp at density 2.75 is 71.5 px.
                            translationY = logoRise.value * density
                            // Offscreen agar drawWithContent kilap bisa MEMOTONG gambar logo saja
                            // (mask), bukan menutupi area di sekitarnya.
                            compositingStrategy = CompositingStrategy.Offscreen
                        }
                        .drawWithContent {
                            drawContent()
                            // Kilap: pita miring yang bergerak dari kiri ke kanan lewat posisi 0..1.
                            val w = size.width
                            val h = size.height
                            val band = w * 0.28f
                            // The band's left edge moves from -w to +w, so it starts and ends
                            // fully off the logo. For example, with w = 300 px the offset goes
                            // from -300 to 300 and the band is 84 px wide.
                            val offset = -w + shineSweep.value * (w * 2f)
                            // SrcAtop keeps the white only where logo pixels already exist. This
                            // depends on the offscreen layer set above.
                            drawRect(
                                brush =
                                    Brush.linearGradient(
                                        colors = listOf(
                                            Color.Transparent,
                                            Color.White.copy(alpha = 0.65f),
                                            Color.Transparent,
                                        ),
                                        start = Offset(offset, 0f),
                                        end = Offset(offset + band, h),
                                    ),
                                blendMode = BlendMode.SrcAtop,
                            )
                        },
                contentScale = ContentScale.Fit,
            )

            Spacer(Modifier.height(12.dp))

            // Garis aksen tumbuh dari tengah.
            Box(
                modifier = Modifier.fillMaxWidth(0.5f).height(4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The fraction goes from 0 to 1 and the parent centres it, so the line grows
                // outward from the middle. It shares `logoAlpha`, so it is only visible once the
                // logo is.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth(underlineWidth.value)
                            .height(4.dp)
                            .graphicsLayer { alpha = logoAlpha.value }
                            .clip(RoundedCornerShape(2.dp))
                            .background(KnBrandOrange),
                )
            }
        }
    }
}
