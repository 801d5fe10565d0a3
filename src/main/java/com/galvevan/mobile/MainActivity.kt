package com.galvevan.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import com.galvevan.mobile.ui.AppScreen
import com.galvevan.mobile.ui.AppUpdateHost
import com.galvevan.mobile.ui.AppViewModel
import com.galvevan.mobile.ui.LoginScreen
import com.galvevan.mobile.ui.MainScaffold
import com.galvevan.mobile.ui.ProfilePickerScreen
import com.galvevan.mobile.ui.SplashScreen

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
        // `screen` is smart-cast to AppScreen.Home, which carries the concrete
        // User — no downcast needed.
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
