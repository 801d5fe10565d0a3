/*
 * Holds the profile screen's state and runs profile create, update, delete and PIN changes against
 * the server. Each action loads the saved session and builds a client from its server URL and
 * token. It then calls the API inside viewModelScope, and on success calls load() again so the
 * state follows the server. Callers learn the outcome through an onResult callback. The state
 * starts as Loading and becomes Ready or Error, and load() runs once when the view model is built.
 */
package com.galvevan.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.CreateProfileBody
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.SessionStore
import com.galvevan.mobile.data.SetProfilePinBody
import com.galvevan.mobile.data.UpdateProfileBody
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class ProfilesViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SessionStore(app)

    /**
     * Loading is the starting value, and load() sets it again on every refresh, so the screen
     * shows progress while the list reloads.
     */
    private val _state = MutableStateFlow<ProfilesUiState>(ProfilesUiState.Loading)
    val state: StateFlow<ProfilesUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        _state.value = ProfilesUiState.Loading
        viewModelScope.launch {
            // With no stored session the coroutine stops with an Error state, and no request is
            // sent.
            val session = store.load() ?: run {
                _state.value = ProfilesUiState.Error("Sesión no disponible")
                return@launch
            }
            try {
                val api = GalvevanClient.create(session.serverUrl, session.token)
                val resp = api.profiles()
                _state.value = ProfilesUiState.Ready(resp.profiles, resp.activeProfileId)
            } catch (_: Exception) {
                _state.value = ProfilesUiState.Error("No se pudieron cargar los perfiles")
            }
        }
    }

    fun createProfile(name: String, avatar: String, isKids: Boolean, onResult: (Boolean) -> Unit = {}) {
        // The name is trimmed before it is checked and sent, so "  Ana " is stored as "Ana". A
        // whitespace-only name fails at once, without starting a coroutine.
        val clean = name.trim()
        if (clean.isBlank()) {
            onResult(false)
            return
        }
        viewModelScope.launch {
            val session = store.load() ?: run {
                onResult(false)
                return@launch
            }
            val api = GalvevanClient.create(session.serverUrl, session.token)
            runCatching {
                api.createProfile(CreateProfileBody(clean, avatar, isKids))
            }.onSuccess {
                // load() is started before onResult(true), so the callback runs while the list is
                // still reloading, not after it finishes.
                load()
                onResult(true)
            }.onFailure {
                onResult(false)
            }
        }
    }

    fun updateProfile(
        id: Long,
        name: String,
        avatar: String,
        isKids: Boolean,
        onResult: (Boolean) -> Unit = {},
    ) {
        val clean = name.trim()
        if (clean.isBlank()) {
            onResult(false)
            return
        }
        viewModelScope.launch {
            val session = store.load() ?: run {
                onResult(false)
                return@launch
            }
            val api = GalvevanClient.create(session.serverUrl, session.token)
            runCatching {
                api.updateProfile(id, UpdateProfileBody(clean, avatar, isKids))
            }.onSuccess {
                load()
                onResult(true)
            }.onFailure {
                onResult(false)
            }
        }
    }

    fun deleteProfile(id: Long, onResult: (success: Boolean, errorMessage: String?) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            val session = store.load() ?: run {
                onResult(false, "Sesión no disponible")
                return@launch
            }
            val api = GalvevanClient.create(session.serverUrl, session.token)
            runCatching {
                api.deleteProfile(id)
            }.onSuccess {
                load()
                onResult(true, null)
            }.onFailure { e ->
                val msg = when {
                    // HTTP 409 gets the "profile in use" message and 400 or 403 get "cannot be
                    // deleted". Anything else, including non-HTTP failures, gets a generic retry
                    // message.
                    e is HttpException && e.code() == 409 ->
                        "No podés eliminar el perfil que estás usando. Cambiá a otro perfil y volvé a intentar."
                    e is HttpException && (e.code() == 400 || e.code() == 403) ->
                        "Este perfil no se puede eliminar (es el principal o está en uso)."
                    else -> "No se pudo eliminar el perfil. Probá de nuevo."
                }
                onResult(false, msg)
            }
        }
    }

    fun setProfilePin(id: Long, pin: String?, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val session = store.load() ?: run {
                onResult(false)
                return@launch
            }
            val api = GalvevanClient.create(session.serverUrl, session.token)
            runCatching {
                // The pin goes into the body as given, including null, with no local length or
                // format check.
                api.setProfilePin(id, SetProfilePinBody(pin))
            }.onSuccess {
                load()
                onResult(true)
            }.onFailure {
                onResult(false)
            }
        }
    }
}
