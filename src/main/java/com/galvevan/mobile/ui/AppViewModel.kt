package com.galvevan.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.LoginRequest
import com.galvevan.mobile.data.ProgressBus
import com.galvevan.mobile.data.SelectProfileBody
import com.galvevan.mobile.data.Session
import com.galvevan.mobile.data.SessionStore
import com.galvevan.mobile.data.WatchlistBus
import com.galvevan.mobile.data.WidgetCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * The app's one server. The system property `galvevan.server` replaces it (runs and tests point it
 * at the stub server), so it is read on every use and can't be a const val.
 */
val SERVER_URL: String
    get() = System.getProperty("galvevan.server") ?: "https://media-server.example"

/**
 * App-level auth/navigation state. Restores a saved session on launch:
 *  - valid online → straight to profile picker (no re-login)
 *  - 401/403      → silently re-login with stored credentials
 *  - offline      → enter the app from the cached user
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SessionStore(app)

    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    // The destination decided by restore() is not applied until the Splash
    // animation has finished: restore() stashes the target here,
    // onSplashAnimDone() applies it once the animation completes.
    private var pendingScreen: AppScreen? = null
    private var splashAnimDone = false

    init { restore() }

    /**
     * Called by the splash screen once its animation has finished. Together with
     * a finished restore(), this is what moves the app off Splash.
     */
    fun onSplashAnimDone() {
        splashAnimDone = true
        maybeTransitionPastSplash()
    }

    private fun maybeTransitionPastSplash() {
        // Leaving Splash needs both a decided target and a finished animation. Whichever of
        // restore() or onSplashAnimDone() finishes last applies the screen.
        val target = pendingScreen ?: return
        if (!splashAnimDone) return
        _state.update { it.copy(screen = target) }
    }

    private fun restore() {
        viewModelScope.launch {
            // Single, fixed server, never user-editable.
            store.saveServer(SERVER_URL)
            _state.update { it.copy(serverUrl = SERVER_URL) }

            val session = store.load()
            if (session == null) {
                // No saved session — go to login once the splash is done.
                pendingScreen = AppScreen.Login
                maybeTransitionPastSplash()
                return@launch
            }
            pendingScreen = resolveRestore(session)
            maybeTransitionPastSplash()
        }
    }

    private suspend fun resolveRestore(session: Session): AppScreen = try {
        val api = GalvevanClient.create(SERVER_URL, session.token)
        val me = api.me()
        store.saveCachedUser(me.user)
        AppScreen.ProfilePicker(me.user)
    } catch (e: HttpException) {
        // Only 401/403 count as a rejected token worth a re-login. Any other HTTP error is treated
        // like being offline.
        if (e.code() == 401 || e.code() == 403) relogin() else offlineRestore()
    } catch (e: Exception) {
        // Network problem — trust the cached session.
        offlineRestore()
    }

    private suspend fun relogin(): AppScreen {
        // With no stored credentials the token is cleared, but the cached user and credentials are
        // left alone.
        val creds = store.credentials() ?: run {
            // Session revoked and we have nothing to re-login with → back to login.
            store.clearToken()
            return AppScreen.Login
        }
        return try {
            val api = GalvevanClient.create(SERVER_URL)
            val res = api.login(LoginRequest(creds.first, creds.second))
            store.saveSession(res.token, res.user.username)
            store.saveCredentials(creds.first, creds.second)
            store.saveCachedUser(res.user)
            AppScreen.ProfilePicker(res.user)
        } catch (e: HttpException) {
            // Credentials actually rejected → full logout.
            if (e.code() == 401 || e.code() == 403) { store.clearAccount(); AppScreen.Login }
            else offlineRestore()
        } catch (e: Exception) {
            offlineRestore()
        }
    }

    private suspend fun offlineRestore(): AppScreen {
        val cached = store.cachedUser()
        // A cached user goes straight to Home and skips the profile picker. Without one the only
        // way in is Login.
        return if (cached != null) AppScreen.Home(cached) else AppScreen.Login
    }

    fun login(username: String, password: String) {
        // This check runs before any network call. The username is trimmed when sent and saved,
        // but the password is kept as typed.
        if (username.isBlank() || password.isBlank()) {
            _state.update { it.copy(error = "Completá usuario y contraseña") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val api = GalvevanClient.create(SERVER_URL)
                val res = api.login(LoginRequest(username.trim(), password))
                store.saveSession(res.token, res.user.username)
                store.saveCredentials(username.trim(), password)
                store.saveCachedUser(res.user)
                clearSessionCaches()
                // The whole state is replaced rather than updated, so loading, error and
                // profileEpoch go back to the AppUiState defaults.
                _state.value = AppUiState(
                    screen = AppScreen.ProfilePicker(res.user),
                    serverUrl = SERVER_URL,
                )
            } catch (e: HttpException) {
                // Unlike restore, only 401 is reported as wrong credentials. A 403 shows the
                // generic server error with its code.
                val msg = if (e.code() == 401) "Usuario o contraseña incorrectos"
                          else "El servidor respondió con un error (${e.code()})"
                _state.update { it.copy(loading = false, error = msg) }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = "No se pudo conectar con el servidor") }
            }
        }
    }

    /**
     * Entra a un perfil. El PIN no se guarda acá: se envía en [pin] al elegir el
     * perfil. Si algo falla, llama a [onResult] con `false` (y, sin PIN, muestra
     * un error).
     */
    fun selectProfile(profileId: Long, pin: String? = null, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            // Without a saved session this fails quietly, with no error message.
            val session = store.load() ?: run { onResult(false); return@launch }
            try {
                val api = GalvevanClient.create(session.serverUrl, session.token)
                val res = api.selectProfile(profileId, SelectProfileBody(pin))
                store.saveSession(res.token, res.user.username)
                store.saveCachedUser(res.user)
                clearSessionCaches()
                _state.value = AppUiState(
                    screen = AppScreen.Home(res.user),
                    serverUrl = SERVER_URL,
                    profileEpoch = _state.value.profileEpoch + 1,
                )
                onResult(true)
            } catch (_: Exception) {
                // When a PIN was sent, failure is reported only through onResult and never shown
                // as an error.
                if (pin == null) _state.update { it.copy(error = "No se pudo cambiar de perfil") }
                onResult(false)
            }
        }
    }

    /** The picker is reachable from Home to switch profiles — back returns home. */
    fun dismissPickerToHome() {
        val screen = _state.value.screen
        // This is a no-op unless the picker is showing.
        if (screen is AppScreen.ProfilePicker) _state.value = _state.value.copy(screen = AppScreen.Home(screen.user))
    }

    fun logout() {
        viewModelScope.launch {
            store.clearAccount()
            clearSessionCaches()
            _state.value = AppUiState(screen = AppScreen.Login, serverUrl = SERVER_URL)
        }
    }

    /**
     * Cambiar de perfil SIN cerrar sesión (no borra el token): vuelve al selector
     * de perfiles con el mismo usuario, forzando el selector (forcePicker) porque
     * viene de un acto explícito del usuario.
     */
    fun switchProfile() {
        // Switching only works from Home or the picker. On any other screen it does nothing and
        // leaves the caches untouched.
        val user = when (val s = _state.value.screen) {
            is AppScreen.Home -> s.user
            is AppScreen.ProfilePicker -> s.user
            else -> return
        }
        clearSessionCaches()
        _state.value = _state.value.copy(screen = AppScreen.ProfilePicker(user, forcePicker = true))
    }

    /** Resets every bus/cache that is per-session (per-profile), not just per-device.
     *  Called on login, profile-select, logout and profile-switch so a freshly entered
     *  (or freshly emptied) session never inherits the previous one's watchlist,
     *  progress or home-screen widget data. */
    private fun clearSessionCaches() {
        WatchlistBus.clear()
        ProgressBus.clear()
        // The buses are cleared synchronously before the state changes. The widget cache is
        // cleared later in a coroutine, and any failure there is swallowed.
        viewModelScope.launch { runCatching { WidgetCache.clear(getApplication()) } }
    }

    fun clearError() { if (_state.value.error != null) _state.update { it.copy(error = null) } }
}
