package com.galvevan.mobile

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.galvevan.mobile.data.AppScope
import com.galvevan.mobile.data.CapabilityProbe
import com.galvevan.mobile.data.ClientIdentity
import com.galvevan.mobile.data.DeviceIdentity
import com.galvevan.mobile.data.NewReleasesWorker
import com.galvevan.mobile.ui.AppScreen
import com.galvevan.mobile.ui.AppUpdateHost
import com.galvevan.mobile.ui.AppViewModel
import com.galvevan.mobile.ui.LoginScreen
import com.galvevan.mobile.ui.MainScaffold
import com.galvevan.mobile.ui.ProfilePickerScreen
import com.galvevan.mobile.ui.SplashScreen
import com.galvevan.mobile.ui.theme.GalvevanTheme
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Title the home-screen widget asked to open; MainScaffold opens its detail and clears it. */
object PendingOpenItem {
    val id = MutableStateFlow<Long?>(null)
}

/**
 * The app's only Activity: runs the once-per-process start-up work and hosts [GalvevanApp].
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!started) {
            started = true
            ClientIdentity.resolve(applicationContext)
            AppScope.io.launch {
                CapabilityProbe.probeAndCache(applicationContext)
                DeviceIdentity.deviceId(applicationContext)
            }
            WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
                NewReleasesWorker.WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<NewReleasesWorker>(6, TimeUnit.HOURS).build(),
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
            }
        }
        takeOpenItem(intent)
        setContent { GalvevanTheme { GalvevanApp(viewModel()) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeOpenItem(intent)
    }

    private fun takeOpenItem(intent: Intent?) {
        val id = intent?.getLongExtra(EXTRA_OPEN_ITEM_ID, -1L) ?: -1L
        if (id >= 0) PendingOpenItem.id.value = id
    }

    private companion object {
        const val EXTRA_OPEN_ITEM_ID = "galvevan.openItemId"

        /** Start-up work runs once per process, not on every re-creation. */
        var started = false
    }
}

/**
 * Root dispatcher. Picks the top-level screen off the ViewModel's state.
 *
 * The `MainScaffold` branch is keyed on `state.profileEpoch`, so a new
 * epoch re-mounts the scaffold from a fresh Compose tree. Login and picker
 * are not keyed.
 */
@Composable
fun GalvevanApp(model: AppViewModel) {
    // Each new emission of model.state recomposes this function, so the screen switch follows the
    // ViewModel with no other trigger.
    val state by model.state.collectAsState()
    // Hosted at the root so the update banner can show above whichever
    // screen is current.
    AppUpdateHost()
    when (val screen = state.screen) {
        is AppScreen.Splash -> SplashScreen(model::onSplashAnimDone)
        is AppScreen.Login -> LoginScreen(state, model)
        is AppScreen.ProfilePicker -> ProfilePickerScreen(model)
        is AppScreen.Home -> key(state.profileEpoch) {
            // A new profileEpoch drops everything remembered inside this scaffold, even when
            // screen.user is the same; a new user with the same epoch does not reset it here.
            MainScaffold(
                user = screen.user,
                onLogout = model::logout,
                onSwitchProfile = model::switchProfile,
            )
        }
    }
}
