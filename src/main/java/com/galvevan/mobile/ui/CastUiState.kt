package com.galvevan.mobile.ui

import com.galvevan.mobile.data.ActiveDeviceInfo

/**
 * Estado del flujo Cast-to-device.
 */
sealed interface CastUiState {
    /** Estado inicial. */
    data object Idle : CastUiState

    /** Cargando la lista de dispositivos activos. */
    data object LoadingDevices : CastUiState

    /** Lista de otros dispositivos activos (excluye el propio). */
    data class DevicesReady(val devices: List<ActiveDeviceInfo>) : CastUiState

    /** No hay otros dispositivos activos para enviar. */
    data object NoDevices : CastUiState

    /** Error al cargar la lista de dispositivos. */
    data class LoadError(val message: String) : CastUiState

    /** El servidor aún no expone el endpoint (404). */
    data object NotSupportedByServer : CastUiState

    /** Enviando el Cast Dispatch a un dispositivo concreto. */
    data class Dispatching(val device: ActiveDeviceInfo) : CastUiState

    /** Cast enviado con éxito al dispositivo indicado. */
    data class Sent(val device: ActiveDeviceInfo) : CastUiState

    /** El dispatch falló. */
    data class DispatchFailed(val device: ActiveDeviceInfo, val message: String) : CastUiState
}
