/*
 * Backs an admin screen. load() builds an AdminUiState from the dashboard, now-playing and user
 * list, using the server URL and token of the saved session. autoRefreshLoop() re-reads the
 * dashboard and now-playing while the account is authorized. Each mutation runs through action(),
 * which sends the request, re-reads the affected data and posts a one-shot actionMessage that the
 * UI clears with consumeActionMessage(). Every update goes through one MutableStateFlow via
 * copy(), so fields an update does not name keep their earlier values.
 */
package com.galvevan.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.AdminUserDto
import com.galvevan.mobile.data.BlockedBody
import com.galvevan.mobile.data.CreateAdminUserBody
import com.galvevan.mobile.data.DeviceLimitBody
import com.galvevan.mobile.data.ExpirationBody
import com.galvevan.mobile.data.GalvevanApi
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.SessionStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class AdminViewModel(app: Application) : AndroidViewModel(app) {

    private val store = SessionStore(app)
    private val _state = MutableStateFlow(AdminUiState())
    val state: StateFlow<AdminUiState> = _state.asStateFlow()

    /** Carga panel + en-reproducción + cuentas. Un 401/403 marca "sin permisos". */
    fun load() {
        viewModelScope.launch {
            // Clears the previous error first, so a stale message does not survive a retry.
            _state.value = _state.value.copy(loading = true, errorMessage = null)
            val session = store.load()
            if (session == null) {
                // With no saved session no request is made and the account is marked unauthorized.
                _state.value = _state.value.copy(loading = false, authorized = false)
                return@launch
            }
            val api = GalvevanClient.create(session.serverUrl, session.token)
            try {
                // Only the dashboard call can fail the whole load. Now-playing and users fall back
                // to empty lists on any error, so a failure there still ends with authorized =
                // true.
                val dashboard = api.adminDashboard()
                val nowPlaying = runCatching { api.adminNowPlaying() }.getOrDefault(emptyList())
                val users = runCatching { api.adminUsers() }.getOrDefault(emptyList())
                _state.value = _state.value.copy(
                    loading = false, authorized = true,
                    dashboard = dashboard, nowPlaying = nowPlaying, users = users
                )
            } catch (e: HttpException) {
                // A 401 or 403 sets authorized to false, while other HTTP codes set it to null.
                // Only 403 hides the error text, so a 401 shows "Error 401" and a 500 shows "Error
                // 500" with authorized null.
                val unauthorized = e.code() == 403 || e.code() == 401
                _state.value = _state.value.copy(
                    loading = false, authorized = if (unauthorized) false else null,
                    errorMessage = if (e.code() == 403) null else "Error ${e.code()}"
                )
            } catch (e: Exception) {
                // A non-HTTP failure sets only the message, and authorized keeps whatever value it
                // had before.
                _state.value = _state.value.copy(loading = false, errorMessage = "Sin conexión con el server")
            }
        }
    }

    // Auto-refresco: cada ~10 s se relee en-reproducción + panel, solo si la cuenta está
    // autorizada. Las cuentas solo se recargan tras una mutación, no en cada ciclo.
    // refreshing es guarda anti-solape entre refrescos.
    private var refreshing = false
    /**
     * The loop never returns on its own and ends only when its coroutine is cancelled, which delay
     * observes.
     */
    suspend fun autoRefreshLoop() {
        while (true) {
            delay(10_000)
            // The check fails while authorized is still null before the first load, and also after
            // a 401 or 403.
            if (refreshing || _state.value.authorized != true) continue
            refreshing = true
            try {
                // A continue inside try still runs finally, so refreshing is reset even when no
                // session is saved.
                val session = store.load() ?: continue
                val api = GalvevanClient.create(session.serverUrl, session.token)
                // getOrNull lets a failed call keep the previous value instead of clearing it,
                // unlike the empty-list fallback in load.
                val nowPlaying = runCatching { api.adminNowPlaying() }.getOrNull()
                val dashboard = runCatching { api.adminDashboard() }.getOrNull()
                val current = _state.value
                _state.value = current.copy(
                    dashboard = dashboard ?: current.dashboard,
                    nowPlaying = nowPlaying ?: current.nowPlaying
                )
            } finally {
                refreshing = false
            }
        }
    }

    fun kick(streamId: String) = action("Sesión terminada") { api ->
        api.adminKickStream(streamId)
        // Re-reads now-playing after the kick and keeps the current list if that read fails.
        _state.value = _state.value.copy(nowPlaying = runCatching { api.adminNowPlaying() }.getOrDefault(_state.value.nowPlaying))
    }

    fun createUser(username: String, password: String, isAdmin: Boolean, durationDays: Int?) =
        action("Cuenta \"$username\" creada") { api ->
            api.adminCreateUser(CreateAdminUserBody(username.trim(), password, isAdmin, durationDays))
            refreshUsers(api)
        }

    fun setBlocked(user: AdminUserDto, blocked: Boolean) =
        action(if (blocked) "\"${user.username}\" bloqueada" else "\"${user.username}\" desbloqueada") { api ->
            api.adminSetBlocked(user.id, BlockedBody(blocked))
            refreshUsers(api)
            // Blocking also re-reads now-playing, keeping the current list on failure.
            _state.value = _state.value.copy(nowPlaying = runCatching { api.adminNowPlaying() }.getOrDefault(_state.value.nowPlaying))
        }

    fun setExpiration(user: AdminUserDto, durationDays: Int?) =
        action("Expiración de \"${user.username}\" actualizada") { api ->
            api.adminSetExpiration(user.id, ExpirationBody(durationDays))
            refreshUsers(api)
        }

    fun deleteUser(user: AdminUserDto) =
        action("Cuenta \"${user.username}\" eliminada") { api ->
            api.adminDeleteUser(user.id)
            refreshUsers(api)
        }

    /** Cambia el cupo de dispositivos de una cuenta: null = límite por defecto. */
    fun setDeviceLimit(user: AdminUserDto, limit: Int?) {
        // For example, limit 1 gives "1 dispositivo" and limit 3 gives "3 dispositivos".
        val message = if (limit == null) "\"${user.username}\": límite por defecto"
                      else "\"${user.username}\": $limit dispositivo${if (limit == 1) "" else "s"}"
        action(message) { api ->
            api.adminSetDeviceLimit(user.id, DeviceLimitBody(limit))
            refreshUsers(api)
        }
    }

    fun consumeActionMessage() {
        _state.value = _state.value.copy(actionMessage = null)
    }

    /**
     * Each of the two reads falls back to its current value on its own, so one can update while
     * the other is kept.
     */
    private suspend fun refreshUsers(api: GalvevanApi) {
        _state.value = _state.value.copy(
            users = runCatching { api.adminUsers() }.getOrDefault(_state.value.users),
            dashboard = runCatching { api.adminDashboard() }.getOrDefault(_state.value.dashboard)
        )
    }

    /**
     * With no session the action stops silently and posts no message. Refresh calls inside blocks
     * catch their own errors, so reaching a catch here means the mutation request itself threw.
     */
    private fun action(successMessage: String, block: suspend (GalvevanApi) -> Unit) {
        viewModelScope.launch {
            val session = store.load() ?: return@launch
            val api = GalvevanClient.create(session.serverUrl, session.token)
            try {
                block(api)
                _state.value = _state.value.copy(actionMessage = successMessage, errorMessage = null)
            } catch (e: HttpException) {
                val msg = when (e.code()) {
                    403 -> "Sin permisos de administrador"
                    409 -> "Ese nombre de usuario ya existe"
                    400 -> "Acción no permitida (¿sobre tu propia cuenta?)"
                    else -> "Error ${e.code()}"
                }
                // Errors go to actionMessage rather than errorMessage, so the error from load is
                // left unchanged.
                _state.value = _state.value.copy(actionMessage = msg)
            } catch (e: Exception) {
                // Any non-HTTP exception, such as a network failure, is reported as a lost
                // connection.
                _state.value = _state.value.copy(actionMessage = "Sin conexión con el server")
            }
        }
    }
}
