/*
 * Shows a slide-down banner at the top of the screen that tracks internet connectivity through a
 * ConnectivityManager callback. The callback writes three Compose state flags that drive two
 * AnimatedVisibility blocks: a red bar while offline, and a green bar after a return online. A
 * LaunchedEffect hides the green bar after a delay, and the callback is unregistered when the
 * banner leaves composition.
 */
package com.galvevan.mobile.ui.components

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * 네트워크 상태 배너.
 * - 인터넷이 끊기면 화면 상단에 red 배너 즉시 표시
 * - 복구되면 잠깐 green 배너로 전환 후 slide out
 */
@Composable
fun ConnectivityBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var isOnline by remember { mutableStateOf(true) }
    var showRestored by remember { mutableStateOf(false) }
    // 처음 offline 한번이라도 발생한 적 있어야 "복구" 배너 노출 (앱 시작 시 online 만 있는 상태에서 깜빡임 방지)
    var everLost by remember { mutableStateOf(false) }

    // Keyed on Unit, so the callback is registered once per entry into composition.
    DisposableEffect(Unit) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Only an offline-to-online transition requests the green bar, and repeated
                // onAvailable calls while already online leave it alone.
                if (!isOnline) {
                    everLost = true
                    showRestored = true
                }
                isOnline = true
            }
            override fun onLost(network: Network) {
                // 활성 네트워크만 lost 처리 (다른 network 끊김은 무시)
                val active = cm?.activeNetwork
                // If a different network is still active, losing this one is ignored, while a null
                // active network counts as offline.
                if (active != null && active != network) return
                isOnline = false
                everLost = true
            }
        }
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching { cm?.registerNetworkCallback(req, cb) }
        // Seeds the state from the current active network. A missing ConnectivityManager reads as
        // offline.
        isOnline = cm?.activeNetwork != null
        onDispose { runCatching { cm?.unregisterNetworkCallback(cb) } }
    }

    // "복구" 배너를 2.5초 후 자동 제거
    LaunchedEffect(showRestored) {
        // A change of showRestored cancels a running wait, so the green bar hides only after
        // staying requested for 2500 ms.
        if (showRestored) {
            delay(2500)
            showRestored = false
        }
    }

    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The offset -it starts the bar one full height above its place, so it drops in from the
        // top edge.
        AnimatedVisibility(
            visible = !isOnline,
            enter = slideInVertically { -it },
            exit = slideOutVertically { -it }
        ) {
            BannerBar(text = "⚠ 인터넷 연결이 끊겼습니다 — 잠시 후 다시 시도해주세요", background = Color(0xFFE53935))
        }
        // Requires isOnline too, so the green bar disappears at once if the connection drops
        // during its wait.
        AnimatedVisibility(
            visible = isOnline && showRestored && everLost,
            enter = slideInVertically { -it },
            exit = slideOutVertically { -it }
        ) {
            BannerBar(text = "✓ 인터넷 연결이 복구되었습니다", background = Color(0xFF22C55E))
        }
    }
}

@Composable
private fun BannerBar(text: String, background: Color) {
    // The larger top padding leaves room above the centered text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .padding(top = 42.dp, bottom = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
