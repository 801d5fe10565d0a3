/*
 * Runs the cast-to-device flow and publishes each step as a CastUiState through a StateFlow for
 * the UI to observe. loadDevices reads the saved session, builds a server client, fetches the
 * active devices and drops this device's own entry. dispatch sends a cast request for a chosen
 * device, item and playback position. Both calls first publish a busy state, then turn a missing
 * session, HTTP errors or any other exception into error states. Nothing stops overlapping calls,
 * so whichever coroutine writes last decides the state.
 */
package com.galvevan.mobile.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.galvevan.mobile.data.ActiveDeviceInfo
import com.galvevan.mobile.data.CastDispatchRequest
import com.galvevan.mobile.data.DeviceIdentity
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.SessionStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import retrofit2.HttpException

class CastViewModel(app: Application) : AndroidViewModel(app) {

    private val store = SessionStore(app)

    /**
     * The state starts at Idle, and reset returns it there so the flow can begin again.
     */
    private val _state = MutableStateFlow<CastUiState>(CastUiState.Idle)
    val state: StateFlow<CastUiState> = _state.asStateFlow()

    fun reset() {
        _state.value = CastUiState.Idle
    }

    /**
     * Carga los dispositivos activos y filtra el propio deviceId
     * ([DeviceIdentity.deviceId]).
     */
    fun loadDevices() {
        viewModelScope.launch {
            _state.value = CastUiState.LoadingDevices
            val session = store.load()
            if (session == null) {
                _state.value = CastUiState.LoadError("Sesión no disponible")
                return@launch
            }
            try {
                val api = GalvevanClient.create(session.serverUrl, session.token)
                // Identidad del propio dispositivo, para excluirla del listado.
                val selfDeviceId = runCatching {
                    // If reading the identity throws, selfDeviceId stays null, so the filter below
                    // drops only devices whose own id equals null.
                    DeviceIdentity.deviceId(getApplication<Application>().applicationContext)
                }.getOrNull()
                val all = api.activeDevices()
                val others = all.filter { it.deviceId != selfDeviceId }
                // An empty list after filtering, for example when only this device is active,
                // becomes NoDevices rather than an empty DevicesReady.
                _state.value = if (others.isEmpty()) {
                    CastUiState.NoDevices
                } else {
                    CastUiState.DevicesReady(others)
                }
            } catch (e: HttpException) {
                // A 404 gets its own state so the UI can show that the server lacks the endpoint
                // instead of a generic failure.
                _state.value = if (e.code() == 404) {
                    CastUiState.NotSupportedByServer
                } else {
                    CastUiState.LoadError("El servidor respondió ${e.code()}")
                }
            } catch (e: Exception) {
                // This catch comes after the HttpException one, so it only sees network, parsing
                // and other failures.
                _state.value = CastUiState.LoadError("No se pudo cargar la lista")
            }
        }
    }

    /**
     * Despacha el cast (position en SEGUNDOS) al dispositivo elegido y,
     * si el backend responde OK, actualiza el estado a [CastUiState.Sent].
     */
    fun dispatch(device: ActiveDeviceInfo, itemId: Long, positionMs: Long) {
        viewModelScope.launch {
            _state.value = CastUiState.Dispatching(device)
            val session = store.load()
            if (session == null) {
                _state.value = CastUiState.DispatchFailed(device, "Sesión no disponible")
                return@launch
            }
            try {
                val api = GalvevanClient.create(session.serverUrl, session.token)
                // Integer division drops the leftover milliseconds: 90500 ms becomes 90 seconds.
                val request = CastDispatchRequest(
                    targetDeviceId = device.deviceId,
                    itemId = itemId,
                    positionSeconds = positionMs / 1000L,
                )
                // El cuerpo de la respuesta no se consume: solo importa el 2xx.
                api.castDispatch(request)
                _state.value = CastUiState.Sent(device)
            } catch (e: HttpException) {
                val msg = if (e.code() == 404) {
                    "Cast todavía no disponible en el servidor"
                } else {
                    "El servidor respondió ${e.code()}"
                }
                _state.value = CastUiState.DispatchFailed(device, msg)
            } catch (e: Exception) {
                _state.value = CastUiState.DispatchFailed(device, "No se pudo enviar al dispositivo")
            }
        }
    }
}
