/*
 * Tests the app shell through MainActivity against the stub: launch routing (login, picker, Home
 * offline), login errors, PIN-locked profiles, profile management, switching, logout, the
 * connectivity banner and picker reloads. Most tests seed ana's session first and then inspect the
 * stub's tokens, profiles and requests alongside SessionStore. selectedProfileId links the two,
 * mapping the token the app saved to the profile the stub bound it to. Steps that change server
 * data wait for both the stub's state and the editor closing before the next click.
 */
package com.galvevan.mobile.ui

import android.net.ConnectivityManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvevan.mobile.MainActivity
import com.galvevan.mobile.StubServerRule
import com.galvevan.mobile.clickText
import com.galvevan.mobile.data.SessionStore
import com.galvevan.mobile.enterHome
import com.galvevan.mobile.shows
import com.galvevan.mobile.waitForText
import com.galvevan.mobile.waitState
import com.galvevan.stub.AccountProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 5: launch, login, profiles, switch/logout and the connectivity banner, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h900dp")
class ShellJobsTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val s get() = stub.server.state
    /**
     * Getters, so each use reads fresh stub state and builds a new SessionStore on the test's
     * context.
     */
    private val ana get() = s.accountByName("ana")!!
    private val store get() = SessionStore(stub.context)
    private val picker = "¿Quién está mirando?"

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    private fun seedAna() = stub.seedSession(ana.username, ana.password)
    /** The profile the app's saved token is bound to at the stub. */
    private fun selectedProfileId() = s.tokens[runBlocking { store.load() }!!.token]?.profileId
    /**
     * Matches the text field that contains the label text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /** Waits for the stub to hold the change and for the profile editor to have closed. */
    private fun saved(done: () -> Boolean) {
        compose.waitState(done)
        // Waiting for the editor to close keeps the next click from landing on the dialog instead
        // of the list.
        compose.waitUntil(10_000) { !compose.shows("Nuevo perfil") && !compose.shows("Editar perfil") }
    }

    @Test
    fun launchWithoutSessionOpensLogin() {
        launch().use { compose.waitForText("Ingresar") }
    }

    @Test
    fun launchWithValidSessionOpensPicker() {
        seedAna()
        launch().use { compose.waitForText(picker) }
    }

    @Test
    fun launchWithRejectedTokenLogsInSilently() {
        seedAna()
        // Dropping every stub token makes the saved one invalid. Clearing requests leaves only
        // this launch's calls to inspect.
        s.tokens.clear()
        s.requests.clear()
        launch().use {
            compose.waitForText(picker)
            // The silent login goes out without a bearer and succeeds, and its new token is the
            // one now saved.
            assertTrue(s.requests.any { it.path == "/api/v1/auth/login" && it.status == 200 && it.bearer == null })
            assertTrue(s.tokens.containsKey(runBlocking { store.load() }!!.token))
        }
    }

    @Test
    fun launchOfflineWithCachedUserOpensHome() {
        seedAna()
        // The server stops before launch, yet the cached session still reaches Home.
        stub.server.stop()
        launch().use { compose.waitForText("Inicio") }
    }

    @Test
    fun loginShowsErrorsThenReachesPicker() {
        launch().use {
            compose.clickText("Ingresar")
            // Submitting empty fields shows the missing-fields error.
            compose.waitForText("Completá usuario y contraseña")
            field("Usuario").performTextInput("ana")
            field("Contraseña").performTextInput("wrong-pass")
            // Typing clears that error before the next submit.
            assertFalse(compose.shows("Completá usuario y contraseña"))
            compose.clickText("Ingresar")
            compose.waitForText("Usuario o contraseña incorrectos")
            field("Contraseña").performTextReplacement(ana.password)
            compose.clickText("Ingresar")
            compose.waitForText(picker)
            // The stored credentials are the ones that succeeded, not the earlier wrong password.
            assertEquals("ana" to ana.password, runBlocking { store.credentials() })
        }
    }

    @Test
    fun pickOpenProfileReachesHome() {
        seedAna()
        launch().use {
            compose.enterHome("Niños")
            assertEquals(22L, selectedProfileId())
        }
    }

    @Test
    fun lockedProfileAsksForPin() {
        seedAna()
        launch().use {
            compose.clickText("Marcos")
            compose.waitForText("PIN de Marcos")
            field("PIN").performTextInput("0000")
            compose.clickText("Entrar")
            compose.waitForText("PIN incorrecto")
            // A wrong PIN shows an error and keeps the picker on screen.
            assertTrue(compose.shows(picker))
            field("PIN").performTextReplacement("4321")
            compose.clickText("Entrar")
            compose.waitForText("Inicio")
            assertEquals(23L, selectedProfileId())
        }
    }

    @Test
    fun manageProfilesCreateEditPinDelete() {
        seedAna()
        launch().use {
            compose.clickText("Administrar perfiles")
            compose.clickText("Agregar perfil")
            field("Nombre").performTextInput("Invitado")
            compose.clickText("Crear")
            saved { s.profilesOf(ana.id).any { it.name == "Invitado" } }

            compose.clickText("Invitado")
            compose.waitForText("Editar perfil")
            field("Nombre").performTextReplacement("Visitas")
            // onNode needs exactly one toggleable node; the saved profile then has isKids set.
            compose.onNode(isToggleable()).performClick()
            compose.clickText("Guardar")
            saved { s.profilesOf(ana.id).any { it.name == "Visitas" && it.isKids } }

            compose.clickText("Visitas")
            compose.clickText("Bloquear con PIN")
            field("PIN (4 a 8 dígitos)").performTextInput("5555")
            compose.clickText("Guardar PIN")
            // The stub stores the PIN exactly as typed.
            saved { s.profilesOf(ana.id).any { it.name == "Visitas" && it.pin == "5555" } }

            compose.clickText("Visitas")
            compose.clickText("Eliminar perfil")
            saved { s.profilesOf(ana.id).none { it.name == "Visitas" } }
            // The deleted profile is gone from the stub and from the list.
            assertFalse(compose.shows("Visitas"))
        }
    }

    @Test
    fun switchProfileBackHomeThenLogOut() {
        seedAna()
        launch().use {
            compose.enterHome("Ana")
            compose.clickText("Perfil")
            compose.clickText("Cambiar perfil")
            compose.waitForText(picker)
            // Going back from the picker returns to Home without changing profile.
            compose.onNodeWithContentDescription("Volver").performClick()
            compose.waitForText("Inicio")

            compose.clickText("Perfil")
            compose.clickText("Cambiar perfil")
            compose.enterHome("Niños")
            assertEquals(22L, selectedProfileId())

            compose.clickText("Perfil")
            compose.clickText("Cerrar sesión")
            compose.waitForText("Ingresar")
            // Logging out clears both the saved session and the saved credentials.
            assertNull(runBlocking { store.load() })
            assertNull(runBlocking { store.credentials() })
        }
    }

    /** A new profile epoch starts the tabs' ViewModels fresh: Home loads again, as the new profile. */
    @Test
    fun tabsDoNotKeepThePreviousProfilesData() {
        seedAna()
        launch().use {
            compose.enterHome("Ana")
            compose.clickText("Perfil")
            compose.clickText("Cambiar perfil")
            // Cleared after the picker opens, so only requests made as the new profile count.
            s.requests.clear()
            compose.enterHome("Niños")
            compose.waitState {
                // A successful continue-watching call whose token the stub binds to profile 22
                // shows Home loaded again for Niños.
                s.requests.any { r -> r.path.endsWith("/continue-watching") && r.status == 200 && s.tokens[r.bearer]?.profileId == 22L }
            }
        }
    }

    @Test
    fun bannerShowsWhenNetworkIsLost() {
        seedAna()
        launch().use {
            compose.enterHome("Ana")
            val cm = stub.context.getSystemService(ConnectivityManager::class.java)!!
            val network = cm.activeNetwork!!
            shadowOf(cm).setDefaultNetworkActive(false)
            shadowOf(cm).setActiveNetworkInfo(null)
            // The network is made to look gone in three ways, then every registered callback hears
            // onLost.
            shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
            compose.waitUntil(5_000) { compose.shows("⚠ 인터넷 연결이 끊겼습니다 — 잠시 후 다시 시도해주세요") }
        }
    }

    /** Profiles the picker lists come from the stub each time it opens (a fresh ProfilesViewModel). */
    @Test
    fun pickerReloadsProfilesWhenReopened() {
        seedAna()
        launch().use {
            compose.enterHome("Ana")
            // The profile is added straight to the stub after Home loaded, so it can only appear
            // if the picker loads again.
            s.profiles += AccountProfile(s.nextId(), ana.id, "Abuela", avatar = "blue")
            compose.clickText("Perfil")
            compose.clickText("Cambiar perfil")
            compose.waitForText("Abuela")
        }
    }
}
