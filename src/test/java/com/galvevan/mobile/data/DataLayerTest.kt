/*
 * Tests the data layer against the stub server. It checks the identity, capability, signature and
 * bearer headers on a real request, and that the stub refuses a forged signature. It covers login
 * with the password stored encrypted, and a silent re-login when the stored token is rejected. It
 * also checks round trips for credential crypto, data-quality preferences and image URLs.
 */
package com.galvevan.mobile.data

import android.app.Application
import android.util.Base64
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvevan.mobile.StubServerRule
import com.galvevan.mobile.ui.AppScreen
import com.galvevan.mobile.ui.AppViewModel
import com.galvevan.mobile.ui.SERVER_URL
import com.galvevan.mobile.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Issue 3's jobs (signed identity headers, login and silent re-login) and the rules under them. */
@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    @get:Rule val stub = StubServerRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun everyRequestCarriesIdentityCapsSignatureAndBearer() {
        // A seeded session supplies the bearer token used below.
        stub.seedSession(USER, PASS)
        // What MainActivity runs at start-up, then a call through the app's client.
        ClientIdentity.resolve(app)
        // The capability JSON cached here should come back from the request's caps header.
        CapabilityProbe.probeAndCache(app)
        val deviceId = runBlocking { DeviceIdentity.deviceId(app) }
        val token = runBlocking { SessionStore(app).load()!!.token }
        // The request goes through the app's client, so its interceptors add every header the
        // checks below read.
        runBlocking { GalvevanClient.create(SERVER_URL, token).me() }

        // The last /me request is the one made just above.
        val seen = stub.server.state.requests.last { it.path == "/api/v1/auth/me" }
        assertEquals(200, seen.status)
        assertEquals("mobile", seen.client)
        assertEquals(deviceId, seen.deviceId)
        assertEquals(token, seen.bearer)
        // The caps header is the cached JSON encoded as URL-safe Base64.
        assertEquals(CapabilityProbe.cachedJson, String(Base64.decode(seen.caps, Base64.URL_SAFE), Charsets.UTF_8))

        // The same request with a signature that doesn't match is refused.
        val ts = System.currentTimeMillis()
        // The signature is computed for a different path than the one requested, so it cannot
        // match.
        val forged = Request.Builder().url(SERVER_URL + "api/v1/auth/me")
            .header("X-Galvevan-Client", "mobile")
            .header("Authorization", "Bearer $token")
            .header("X-Galvevan-Timestamp", ts.toString())
            .header("X-App-Signature", AppSignature.sign(ts, "GET", "/api/v1/auth/other"))
            .build()
        // The stub answers 401 to the mismatched signature.
        assertEquals(401, OkHttpClient().newCall(forged).execute().use { it.code })
    }

    @Test
    fun loginStoresPasswordEncryptedAndRestartWithRejectedTokenLogsInSilently() {
        // The splash callback is needed before the view model will leave the splash screen.
        val first = AppViewModel(app).apply { onSplashAnimDone() }
        waitFor { first.state.value.screen == AppScreen.Login }
        first.login(USER, PASS)
        waitFor { first.state.value.screen is AppScreen.ProfilePicker }

        // The raw stored value must not contain the plain password, yet SessionStore has to read
        // it back intact.
        val stored = runBlocking { app.dataStore.data.first() }[stringPreferencesKey("cred_pass_enc")]!!
        assertFalse(stored.contains(PASS))
        assertEquals(USER to PASS, runBlocking { SessionStore(app).credentials() })
        val oldToken = runBlocking { SessionStore(app).load()!!.token }

        // The server forgets every token: the restart's /me answers 401 and the app logs in again.
        stub.server.state.tokens.clear()
        // The restart finds the saved token rejected by /me and logs in again with the stored
        // credentials.
        val restarted = AppViewModel(app).apply { onSplashAnimDone() }
        waitFor { restarted.state.value.screen is AppScreen.ProfilePicker }
        val newToken = runBlocking { SessionStore(app).load()!!.token }
        assertNotEquals(oldToken, newToken)
        // After the re-login the server holds exactly one token, and it is the newly saved one.
        assertEquals(newToken, stub.server.state.tokens.keys.single())
    }

    @Test
    fun credentialCryptoRoundTripsAndRefusesTamperedValues() {
        // The non-null assertion fails the test if encryption returns null.
        val enc = CredentialCrypto.encrypt("clave secreta")!!
        assertNotEquals("clave secreta", enc)
        assertEquals("clave secreta", CredentialCrypto.decrypt(enc))
        val bytes = Base64.decode(enc, Base64.NO_WRAP)
        // Flipping one bit in the last byte must make decryption return null, not altered text.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        assertNull(CredentialCrypto.decrypt(Base64.encodeToString(bytes, Base64.NO_WRAP)))
        // Input that is not valid ciphertext also gives null instead of throwing.
        assertNull(CredentialCrypto.decrypt("no es base64 ni cifrado"))
    }

    @Test
    fun dataQualityReadsBackItsStoredNameAndFallsBackToAuto() = runBlocking {
        PlaybackPreferences.setDataQuality(app, DataQuality.P480)
        assertEquals(DataQuality.P480, PlaybackPreferences.dataQualityFlow(app).first())
        stub.dataStore("PlaybackPreferencesKt", "playbackPrefStore")
            .edit { it[stringPreferencesKey("data_quality")] = "ULTRA_8K" }
        assertEquals(DataQuality.AUTO, PlaybackPreferences.dataQualityFlow(app).first())
    }

    @Test
    fun tmdbImageUrlGivesNullForABlankPathAndOneUrlInBothForms() {
        // Null and blank paths give null, through the function form and the extension form alike.
        assertNull(tmdbImageUrl(null, "w300"))
        assertNull("  ".tmdbImageUrl("w300"))
        val url = tmdbImageUrl("/abc.jpg", "w780")!!
        // The image base comes from the property the rule set, followed by t/p/, the size and the
        // path.
        assertEquals(stub.server.baseUrl + "t/p/w780/abc.jpg", url)
        assertEquals(url, "/abc.jpg".tmdbImageUrl("w780"))
    }

    private companion object {
        const val USER = "ana"
        const val PASS = "ana12345"
    }
}
