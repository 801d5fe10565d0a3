/*
 * Keeps the app's session state as string entries in one Preferences DataStore file named
 * "session". Each read takes the current snapshot with first(), and each write runs inside an edit
 * transaction. The password passes through CredentialCrypto before it is stored, and the user
 * profile is stored as Gson JSON. clearAccount keeps the server URL, while clearAll also removes
 * it.
 */
package com.galvevan.mobile.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Every SessionStore goes through this one delegate-backed store, since DataStore expects a single
 * instance per file.
 */
val Context.dataStore by preferencesDataStore(name = "session")

/** Persists the server URL, the session token, the saved credentials (encrypted) and the cached user profile. */
class SessionStore(private val context: Context) {

    private val keyServer = stringPreferencesKey("server_url")
    private val keyToken = stringPreferencesKey("auth_token")
    private val keyUser = stringPreferencesKey("username")
    private val keyCredUser = stringPreferencesKey("cred_user")
    private val keyCredPass = stringPreferencesKey("cred_pass_enc")
    private val keyCachedUser = stringPreferencesKey("cached_user_json")

    private val gson = Gson()

    suspend fun serverUrl(): String? = context.dataStore.data.map { it[keyServer] }.first()

    // Returns null if any of the three keys is missing, so after clearToken the URL alone is not a
    // session.
    suspend fun load(): Session? {
        val prefs = context.dataStore.data.first()
        return Session(
            serverUrl = prefs[keyServer] ?: return null,
            token = prefs[keyToken] ?: return null,
            username = prefs[keyUser] ?: return null,
        )
    }

    suspend fun saveServer(url: String) {
        context.dataStore.edit { it[keyServer] = url }
    }

    // Token and username are written in one transaction, so load never sees only one of them
    // updated.
    suspend fun saveSession(token: String, username: String) {
        context.dataStore.edit {
            it[keyToken] = token
            it[keyUser] = username
        }
    }

    // Unlike clearAccount, this leaves the saved credentials and the cached user in place.
    suspend fun clearToken() {
        context.dataStore.edit {
            it.remove(keyToken)
            it.remove(keyUser)
        }
    }

    suspend fun saveCredentials(username: String, password: String) {
        val enc = CredentialCrypto.encrypt(password) ?: return // encryption failed: nothing is stored
        context.dataStore.edit {
            it[keyCredUser] = username
            it[keyCredPass] = enc
        }
    }

    // Yields null if either entry is missing or decryption returns null, never a user name alone.
    suspend fun credentials(): Pair<String, String>? {
        val prefs = context.dataStore.data.first()
        val user = prefs[keyCredUser] ?: return null
        val pass = CredentialCrypto.decrypt(prefs[keyCredPass] ?: return null) ?: return null
        return user to pass
    }

    suspend fun saveCachedUser(user: User) {
        // If serialization fails, nothing is written and any earlier cached JSON stays.
        val json = runCatching { gson.toJson(user) }.getOrNull() ?: return
        context.dataStore.edit { it[keyCachedUser] = json }
    }

    suspend fun cachedUser(): User? {
        val json = context.dataStore.data.map { it[keyCachedUser] }.first() ?: return null
        // Malformed or incompatible JSON yields null instead of throwing.
        return runCatching { gson.fromJson(json, User::class.java) }.getOrNull()
    }

    /** Log out: drop the token, the user name, the saved credentials and the cached user,
     *  but keep the server URL. */
    suspend fun clearAccount() {
        context.dataStore.edit {
            it.remove(keyToken)
            it.remove(keyUser)
            it.remove(keyCredUser)
            it.remove(keyCredPass)
            it.remove(keyCachedUser)
        }
    }

    /** Full reset: drop everything, including the server URL. */
    suspend fun clearAll() {
        context.dataStore.edit { it.clear() }
    }
}
