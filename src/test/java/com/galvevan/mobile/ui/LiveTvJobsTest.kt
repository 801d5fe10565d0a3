/*
 * Exercises the TV tab. Each test seeds ana's session, launches MainActivity, enters a profile and
 * opens the tab with openTab. It checks channel lists, categories, tiers, search, favourites,
 * recents and live sessions, both on screen and in the stub's recorded state. The stub also steers
 * timing: holdPaths stalls a path until a latch opens, and waitState polls requests or
 * liveSessions to know when the app has talked to the server. The main looper's clock stays
 * paused, so search advances it explicitly.
 */
package com.galvevan.mobile.ui

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvevan.mobile.MainActivity
import com.galvevan.mobile.StubServerRule
import com.galvevan.mobile.clickText
import com.galvevan.mobile.data.DeviceIdentity
import com.galvevan.mobile.enterHome
import com.galvevan.mobile.shows
import com.galvevan.mobile.waitForText
import com.galvevan.mobile.waitState
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 8: the "TV" tab through MainActivity against the stub server (account "ana"). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class LiveTvJobsTest {
    /**
     * The stub is the outer rule, so it starts before compose and stops after it.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val s get() = stub.server.state
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Closing the scenario ends the activity before the next test launches its own.
     */
    @After fun close() { scenario?.close() }

    private fun openTv(profile: String = "Ana", seed: Boolean = true) {
        // seed = false reuses the session and app data left by an earlier launch in the same test,
        // so favourites and the last channel survive.
        if (seed) stub.seedSession("ana", "ana12345")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.enterHome(profile)
        compose.openTab("TV")
    }

    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size


    /** The search debounce runs on the main looper, whose clock only moves when told. */
    private fun search(text: String) {
        val field = compose.onNode(hasSetTextAction())
        // Clearing first makes the typed text replace the previous query instead of appending to
        // it.
        field.performTextClearance()
        field.performTextInput(text)
        // The debounced search only fires once its delay has elapsed on the main looper, so a
        // debounce longer than 400 ms would send nothing here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    @Test
    fun loadsThePremiumTierFiltersByCategoryWithNowNextAndSwitchesTier() {
        openTv()
        compose.waitForText("Noticias 24")
        // The default tier lists Deportes Max but not Noticias Baja.
        assertTrue(compose.shows("TODOS") && compose.shows("Deportes") && compose.shows("Deportes Max"))
        assertFalse(compose.shows("Noticias Baja"))
        compose.clickText("Deportes")
        // After filtering, Kids Club is gone and exactly two channels show an "Ahora:" line.
        compose.waitUntil(10_000) { !compose.shows("Kids Club") && count("Ahora: ", true) == 2 }
        assertTrue(compose.shows("Deportes Max") && compose.shows("Deportes Plus"))
        assertEquals(2, count("Luego: ", true))
        // Switching to the "Baja" tier replaces the list: its own channels appear and Deportes Max
        // leaves.
        compose.clickText("Baja")
        compose.waitForText("Deportes Baja")
        assertTrue(compose.shows("Noticias Baja"))
        assertFalse(compose.shows("Deportes Max"))
    }

    @Test
    fun searchesChannelsByNameAndShowsNoneForAnUnknownName() {
        openTv()
        compose.waitForText("Noticias 24")
        // Typed while a category's channels are still coming: the wait shows until its own answer.
        val slow = CountDownLatch(1)
        // Every channels request now blocks until the latch opens, which keeps the Infantil answer
        // pending.
        s.holdPaths["/api/v1/livetv/channels"] = slow
        compose.clickText("Infantil")
        // Waits until the held category request has reached the stub.
        compose.waitState { s.requests.any { it.query.orEmpty().contains("category=24") } }
        search("max")
        compose.waitState { s.requests.any { it.query.orEmpty().contains("max") } }
        // While the search answer is still pending, the empty message must not show.
        assertFalse(compose.shows("No se encontraron canales"))
        // Releasing the latch lets the answers through. The list must end up as the search result,
        // Deportes Max without Deportes Plus, and not the Infantil category.
        slow.countDown()
        compose.waitUntil(10_000) { !compose.shows("Kids Club") && compose.shows("Deportes Max") }
        assertFalse(compose.shows("Deportes Plus"))
        search("zzzz")
        compose.waitForText("No se encontraron canales")
    }

    @Test
    fun keepsFavouritesRecentsAndTheLastChannelAcrossReopening() {
        openTv()
        compose.waitForText("Deportes Max")
        // Rows follow the stub's order: Noticias 24, Deportes Max, ...
        compose.onAllNodesWithContentDescription("Agregar a favoritos")[1].performClick()
        compose.waitForText("★ Favoritos")
        compose.clickText("Deportes Plus")
        compose.waitForText("Recientes")
        // The two sessions are the one started on open and the one for Deportes Plus.
        compose.waitState { s.liveSessions.size == 2 } // closing earlier cancels Deportes Plus's start request
        scenario?.close()

        openTv(seed = false)
        compose.waitForText("★ Favoritos")
        compose.clickText("★ Favoritos")
        compose.waitUntil(10_000) { compose.shows("Deportes Max") && !compose.shows("Kids Club") }
        // Only Deportes Max was favourited, so exactly one row offers removal.
        assertEquals(1, compose.onAllNodesWithContentDescription("Quitar de favoritos").fetchSemanticsNodes().size)
        compose.clickText("Recientes")
        compose.waitUntil(10_000) { compose.shows("Deportes Plus") && !compose.shows("Deportes Max") }
        // The restored last channel is the one that plays on open.
        compose.waitState { s.liveSessions.size == 3 }
        assertEquals(7103L, s.liveSessions.last().channelId)
    }

    @Test
    fun aKidsProfileSeesNoAdultCategory() {
        // Logs in as the Niños profile instead of Ana.
        openTv("Niños")
        compose.waitForText("Kids Club")
        assertTrue(compose.shows("Infantil"))
        assertFalse(compose.shows("Adultos"))
        assertFalse(compose.shows("Noche Adultos"))
    }

    @Test
    fun playingStartsALiveSessionFullScreenHidesTheBarAndLeavingStopsIt() {
        openTv()
        // Opening the tab starts playback on its own, so a session appears without any click.
        compose.waitState { s.liveSessions.isNotEmpty() }
        val session = s.liveSessions.single()
        assertEquals(7101L, session.channelId)
        // The session is bound to this phone's cached device id and is not stopped yet.
        assertEquals(DeviceIdentity.cachedIdOrNull(), session.deviceId)
        assertEquals(null, session.stoppedAt)

        compose.onNodeWithContentDescription("Pantalla completa").performClick()
        // The bottom bar's "Inicio" label disappearing shows the bar is hidden.
        compose.waitUntil(5_000) { !compose.shows("Inicio") }
        assertTrue(LiveFullscreenBus.active)
        compose.onNodeWithContentDescription("Salir de pantalla completa").performClick()
        compose.waitForText("Inicio")
        // Leaving the tab must stop the session and clear the fullscreen flag.
        compose.openTab("Inicio")
        compose.waitState { session.stoppedAt != null }
        assertFalse(LiveFullscreenBus.active)
    }
}

/** Clicks the bottom bar's tab [label] (other nodes, e.g. a "TV" badge, may show the same text). */
fun ComposeTestRule.openTab(label: String) {
    // Requiring Role.Tab as well as the text keeps other nodes with the same label out of the
    // match.
    val tab = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    waitUntil(10_000) { onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
    // onNode needs exactly one match, so a second tab with this label would fail the click.
    onNode(tab).performClick()
}
