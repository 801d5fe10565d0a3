/*
 * Drives the admin panel through MainActivity against the stub server. Each test signs in as the
 * admin account, goes to the Profile tab and opens the panel from there. Every UI action is then
 * checked against the stub's own state (accounts, profiles, streams). canLogIn and startStreamAs
 * call the server through GalvevanClient to act as other sessions. The stub rule wraps the compose
 * rule, and close ends the launched activity after each test.
 */
package com.galvevan.mobile.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvevan.mobile.MainActivity
import com.galvevan.mobile.StubServerRule
import com.galvevan.mobile.clickText
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.LoginRequest
import com.galvevan.mobile.data.PlaybackStreamStart
import com.galvevan.mobile.enterHome
import com.galvevan.mobile.shows
import com.galvevan.mobile.waitForText
import com.galvevan.mobile.waitState
import com.galvevan.stub.Account
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Issue 10: the admin panel, opened from the Profile tab, against the stub server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1400dp")
class AdminJobsTest {
    /**
     * Order 0 makes this the outer rule, so the server is up before the compose rule starts and
     * until it ends.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Getters, so each read sees the server's current state rather than a snapshot taken at
     * construction.
     */
    private val s get() = stub.server.state
    private val admin get() = s.accountByName("admin")!!
    private val ana get() = s.accountByName("ana")!!
    /**
     * Set only by openPanel. It stays null if a test fails before launching, hence the safe call
     * in close.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    private fun openPanel() {
        stub.seedSession(admin.username, admin.password)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.enterHome("Admin")
        compose.clickText("Perfil")
        compose.clickText("Panel de administración")
    }

    /**
     * Finds an editable node by the label text it carries.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /** Opens the "Acciones" menu of [account] (rows follow the stub's account order). */
    private fun menuOf(account: Account, item: String) {
        // The i-th "Acciones" button belongs to the i-th account in the stub's list, so this
        // depends on the panel keeping the stub's order.
        compose.onAllNodesWithContentDescription("Acciones")[s.accounts.indexOf(account)].performClick()
        compose.clickText(item)
    }
    /**
     * Uses a fresh client each time. Any exception, including a refused login, counts as false.
     */
    private fun canLogIn(username: String, password: String) = runBlocking {
        runCatching { GalvevanClient.create(stub.server.baseUrl).login(LoginRequest(username, password)) }
    }.isSuccess
    /**
     * Logs in as that user and starts a DirectPlay stream on itemId with their token. The stream
     * therefore belongs to a session other than the panel's.
     */
    private fun startStreamAs(username: String, password: String, itemId: Long) = runBlocking {
        val token = GalvevanClient.create(stub.server.baseUrl).login(LoginRequest(username, password)).token
        GalvevanClient.create(stub.server.baseUrl, token).startPlaybackStream(PlaybackStreamStart(itemId, "DirectPlay"))
    }

    @Test
    fun adminOpensPanelWithDashboardAndAccounts() {
        openPanel()
        compose.waitForText("Usuarios")
        // The dashboard's user count must equal the number of accounts the stub holds.
        compose.waitForText("${s.accounts.size}")
        compose.waitForText("Nadie está reproduciendo en este momento")
        compose.waitForText("admin")
        compose.waitForText("ana")
    }

    @Test
    fun createAccountThenDuplicateName() {
        openPanel()
        // The same form is sent twice: the first creates the account, and the second, with the
        // same name, must be refused.
        repeat(2) {
            compose.clickText("Crear")
            compose.waitForText("Crear cuenta")
            field("Usuario").performTextInput("luis")
            field("Contraseña (mín. 6)").performTextInput("luis1234")
            field("Días de duración (vacío = sin límite)").performTextInput("30")
            compose.onAllNodesWithText("Crear").onLast().performClick()
            // The dialog closes on both passes, so the refusal shows up as a message afterwards.
            compose.waitUntil(10_000) { !compose.shows("Crear cuenta") }
        }
        compose.waitForText("Ese nombre de usuario ya existe")
        assertEquals(1, s.accounts.count { it.username == "luis" })
        // 30 days of duration must give an expiry later than now.
        assertTrue(s.accountByName("luis")!!.expiresAt!! > System.currentTimeMillis())
        compose.waitForText("luis")
        assertTrue(canLogIn("luis", "luis1234"))
    }

    @Test
    fun blockUnblockExpiryLimitDelete() {
        openPanel()
        compose.waitForText("ana")
        menuOf(ana, "Bloquear")
        compose.waitState { ana.blocked }
        compose.waitForText("Bloqueada")
        // A blocked account is refused at login.
        assertTrue(!canLogIn("ana", ana.password))
        menuOf(ana, "Desbloquear")
        compose.waitState { !ana.blocked }
        assertTrue(canLogIn("ana", ana.password))

        menuOf(ana, "Cambiar expiración")
        field("Días (ej. 30)").performTextInput("30")
        compose.clickText("Guardar")
        compose.waitState { ana.expiresAt != null }
        // The millisecond difference divided by 86 400 000 ms per day. The 0.1 day tolerance
        // absorbs the time between saving and this line.
        val days = (ana.expiresAt!! - System.currentTimeMillis()) / 86_400_000.0
        assertEquals(30.0, days, 0.1)

        menuOf(ana, "Límite de dispositivos")
        field("Límite (ej. 3)").performTextInput("2")
        compose.clickText("Guardar")
        compose.waitState { ana.deviceLimit == 2 }
        // The row text is matched as a substring, since it holds more than the device count.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("2 dispositivos", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // The account is captured before deletion, because the ana getter looks it up by name and
        // its !! would throw once it is gone.
        val gone = ana
        menuOf(gone, "Eliminar cuenta")
        compose.waitForText("Se borra la cuenta con sus perfiles y progreso. No se puede deshacer.")
        compose.clickText("Eliminar")
        compose.waitState { s.accountByName("ana") == null }
        compose.waitUntil(10_000) { !compose.shows("ana") }
        // Deleting the account must also remove its profiles at the stub.
        assertTrue(s.profiles.none { it.accountId == gone.id })
    }

    @Test
    fun streamOfAnotherSessionShowsAndIsKicked() {
        // The stream is started before the panel opens, so the first load already lists it.
        val stream = startStreamAs("ana", ana.password, 103)
        openPanel()
        compose.waitForText("Noche de Tormenta")
        // The only listed stream sits at index 0.
        compose.onAllNodesWithContentDescription("Terminar sesión")[0].performClick()
        compose.waitForText("¿Terminar la sesión?")
        compose.clickText("Terminar")
        // The stub keeps the stream but marks it kicked.
        compose.waitState { s.streams.first { it.id == stream.id }.kicked }
        compose.waitForText("Nadie está reproduciendo en este momento")
    }

    /** autoRefreshLoop runs while the panel is shown: a stream started meanwhile appears by itself. */
    @Test
    fun nowPlayingRefreshesWhileShown() {
        openPanel()
        compose.waitForText("Nadie está reproduciendo en este momento")
        startStreamAs("ana", ana.password, 105)
        // Moves the compose clock 11 s so the refresh loop can run again without a real wait.
        compose.mainClock.advanceTimeBy(11_000)
        compose.waitForText("Planeta Azul", 15_000)
    }

    @Test
    fun blockingOwnAccountIsRefused() {
        openPanel()
        compose.waitForText("admin")
        menuOf(admin, "Bloquear")
        // Blocking one's own account is refused, and the stub's flag stays false.
        compose.waitForText("Acción no permitida (¿sobre tu propia cuenta?)")
        assertTrue(!admin.blocked)
    }

    @Test
    fun nonAdminAccountGetsNotAuthorised() {
        openPanel()
        compose.waitForText("ana")
        // The account is demoted at the stub while the panel is open. Reopening the panel must
        // check again and show the refusal.
        admin.isAdmin = false
        compose.onAllNodesWithContentDescription("Volver")[0].performClick()
        compose.clickText("Panel de administración")
        compose.waitForText("Tu cuenta no tiene permisos de administrador")
    }
}
