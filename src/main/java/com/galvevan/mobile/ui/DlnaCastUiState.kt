package com.galvevan.mobile.ui

import com.galvevan.mobile.data.ActiveDeviceInfo
import com.galvevan.mobile.data.DlnaCaster
import com.galvevan.mobile.data.GoogleCastManager

/** Estado visible de la ruta de cast activa (si hay alguna). */
data class DlnaCastUiState(
    val phase: DlnaPhase = DlnaPhase.Idle,
    val renderers: List<DlnaCaster.Renderer> = emptyList(),
    val galvevanDevices: List<ActiveDeviceInfo> = emptyList(),
    val castRoutes: List<GoogleCastManager.Route> = emptyList(),
    val active: DlnaCaster.Renderer? = null,
    val activeKind: CastKind = CastKind.None,
    val activeTitle: String = "",
    val paused: Boolean = false,
    val positionSec: Int = 0,
    val durationSec: Int = 0,
    /** Nombre legible del dispositivo al que se acaba de enviar. */
    val sentDeviceName: String? = null,
    val activeName: String? = null,
    /** Mensaje corto para la fase Error. */
    val error: String? = null,
)
