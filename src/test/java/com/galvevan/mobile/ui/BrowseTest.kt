/*
 * Drives the browse screens through MainActivity against the stub server, signed in with the
 * stub's "ana" account and its owner profile. Tests seed stub state (progress, watchlist, items)
 * before openHome. They then act in the UI and check both what shows and which requests reached
 * the stub. holdPaths delays an answer until its CountDownLatch counts down, and failPaths makes
 * the stub refuse a path. Together they let late or refused answers be ordered against UI actions.
 */
package com.galvevan.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.speech.RecognizerIntent
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvevan.mobile.MainActivity
import com.galvevan.mobile.PendingOpenItem
import com.galvevan.mobile.StubServerRule
import com.galvevan.mobile.clickText
import com.galvevan.mobile.data.WatchlistBus
import com.galvevan.mobile.enterHome
import com.galvevan.mobile.shows
import com.galvevan.mobile.waitFor
import com.galvevan.mobile.waitForText
import com.galvevan.mobile.waitState
import com.galvevan.stub.Progress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Issue 6's browse jobs through MainActivity against the stub server (profile "Ana" of "ana"). */
@RunWith(AndroidJUnit4::class)
class BrowseTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val s get() = stub.server.state
    /**
     * The owner profile's id. progressOf and watchlistOf are keyed by it.
     */
    private val ana get() = s.ownerProfile(s.accountByName("ana")!!.id)!!.id

    /**
     * use closes the activity when block returns or throws. block runs with the scenario as
     * receiver, so tests can call onActivity.
     */
    private fun openHome(block: ActivityScenario<MainActivity>.() -> Unit) {
        stub.seedSession("ana", "ana12345")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.enterHome("Ana")
            it.block()
        }
    }

    /**
     * The first node that can scroll to a key is taken as the home list. key must be one the home
     * screen gives its rows.
     */
    private fun scrollHomeTo(key: String) = compose.onAllNodes(hasScrollToKeyAction())[0].performScrollToKey(key)

    /**
     * Counts nodes whose text is exactly this, so a title repeated across rows counts more than
     * once.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** The view model's debounce runs on the main looper, whose clock only moves when told. */
    private fun passDebounce() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    @Test
    @Config(qualifiers = "w1400dp-h500dp")
    fun homeShowsDedupedRowsFiltersByCategoryAndOpensQuickActions() {
        // 1200 s of progress on item 103 gives the home screen a continue-watching entry.
        s.progressOf(ana)[103] = Progress(1200.0, System.currentTimeMillis())
        s.watchlistOf(ana) += 104
        openHome {
            compose.waitForText("Planeta Azul")
            // Scrolling brings the rows below into composition; until then they have no nodes to
            // count.
            scrollHomeTo("top-10")
            // Items 101 (1080p) and 102 (4K) share tmdb 5001: the row keeps one of them.
            assertEquals(1, count("El Último Viaje"))
            assertTrue(compose.shows("Continuar viendo"))
            // "Noche de Tormenta" is a movie, so the Series chip drops the continue row.
            compose.clickText("Series")
            compose.waitUntil(5_000) { !compose.shows("Continuar viendo") }
            compose.clickText("Todo")
            compose.waitForText("Continuar viendo")
            scrollHomeTo("watchlist")
            // The row title and the bottom bar's tab.
            assertEquals(2, count("Mi lista"))
            assertTrue(compose.shows("Agregados recientemente"))
            // onFirst is used because the title can appear in more than one row.
            compose.onAllNodesWithText("Risas en Familia").onFirst().performTouchInput { longClick() }
            compose.waitForText("Ver detalles")
        }
    }

    @Test
    fun removingFromContinueWatchingResetsProgressAtTheServer() {
        s.progressOf(ana)[103] = Progress(1200.0, System.currentTimeMillis())
        openHome {
            compose.waitForText("Planeta Azul")
            // The row lands below the top 10, clear of the category chips laid over the list.
            scrollHomeTo("top-10")
            compose.onNodeWithContentDescription("Quitar de Continuar viendo").performClick()
            compose.clickText("Quitar")
            // Removing the entry sets the stored position to 0 at the stub.
            waitFor { s.progressOf(ana)[103]?.position == 0.0 }
            compose.waitForIdle()
            assertFalse(compose.shows("Continuar viendo"))
        }
    }

    @Test
    fun emptyCatalogueSaysSo() {
        // The catalogue is emptied before launch, so the first load finds nothing.
        s.items.clear()
        openHome { compose.waitForText("El catálogo está vacío todavía.") }
    }

    @Test
    fun heroTrailerIsNotAskedForWithoutWifiWhenWifiOnly() {
        // Gives the active network only the given transport, with NOT_METERED removed.
        fun network(transport: Int) {
            val cm = stub.context.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
        // Paths of trailer-token requests the stub has recorded.
        fun tokenAsks() = s.requests.filter { it.path.endsWith("/trailer/token") }.map { it.path }
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        openHome {
            // The first slide (Planeta Azul) has a trailer: on mobile data it is never asked for.
            compose.waitForText("Planeta Azul")
            compose.mainClock.advanceTimeBy(3_000)
            // Waits up to 1 s for a request and swallows the timeout, since none is expected.
            runCatching { waitFor(1_000) { tokenAsks().isNotEmpty() } }
            assertEquals(emptyList<String>(), tokenAsks())
            // On Wi-Fi the next slide (Los Guardianes) asks after its warm-up.
            network(NetworkCapabilities.TRANSPORT_WIFI)
            // Moves the compose clock far enough for the hero to reach its next slide and pass its
            // warm-up.
            compose.mainClock.advanceTimeBy(17_000)
            waitFor { tokenAsks().isNotEmpty() }
            assertEquals(listOf("/api/v1/items/200/trailer/token"), tokenAsks())
        }
    }

    @Test
    fun searchShowsResultsKeepsRecentSearchesSaysWhenNothingMatchesAndTakesVoice() {
        openHome {
            compose.clickText("Buscar")
            compose.waitForText("Populares en Nubecine")
            compose.onNode(hasSetTextAction()).performTextInput("tormenta")
            passDebounce()
            compose.waitUntil(5_000) { compose.shows("Noche de Tormenta") && !compose.shows("Populares en Nubecine") }
            // Back to the searched text within the debounce: its results come back.
            compose.onNode(hasSetTextAction()).performTextInput("s")
            compose.onNode(hasSetTextAction()).performTextReplacement("tormenta")
            passDebounce()
            compose.waitForText("Noche de Tormenta")
            // Cleared while a search is still out: the idle screen stays when its answer comes.
            val slow = CountDownLatch(1)
            // Holds the answer to the items request until the latch counts down.
            s.holdPaths["/api/v1/items"] = slow
            compose.onNode(hasSetTextAction()).performTextReplacement("noche")
            passDebounce()
            // Waits until the held search has reached the stub before clearing the field.
            compose.waitState { s.requests.any { it.query.orEmpty().contains("search=noche") } }
            compose.onNodeWithContentDescription("Limpiar").performClick()
            compose.waitForText("Búsquedas recientes")
            slow.countDown()
            // A nonzero status means the stub has answered the held request. The short sleep and
            // idle then let that answer reach the screen.
            compose.waitState { s.requests.any { it.query.orEmpty().contains("search=noche") && it.status != 0 } }
            Thread.sleep(500)
            compose.waitForIdle()
            assertTrue(compose.shows("Búsquedas recientes"))
            // The earlier query "tormenta" is listed among the recent searches.
            assertTrue(compose.shows("tormenta"))
            compose.clickText("Borrar")
            compose.waitUntil(5_000) { !compose.shows("Búsquedas recientes") }
            compose.onNode(hasSetTextAction()).performTextInput("zzzz")
            passDebounce()
            compose.waitForText("Sin resultados para \"zzzz\"")
            // A query with no results shows its own message, not the recent list.
            assertFalse(compose.shows("Búsquedas recientes"))
            // The recognizer's answer becomes the query.
            compose.onNodeWithContentDescription("Limpiar").performClick()
            compose.onNodeWithContentDescription("Buscar por voz").performClick()
            onActivity { act ->
                val asked = shadowOf(act).nextStartedActivityForResult
                assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
                val answer = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("guardianes"))
                // Sends back a successful result whose only match is "guardianes".
                shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, answer)
            }
            compose.waitForText("guardianes")
            passDebounce()
            compose.waitForText("Los Guardianes")
        }
    }

    @Test
    @Config(qualifiers = "w1400dp-h600dp")
    fun exploreAndNovedadesRetryAfterAServerFailureAndExploreFilters() {
        openHome {
            // The first Explore load fails, so the screen offers a retry.
            s.failPaths += "/api/v1/items"
            compose.clickText("Explorar")
            compose.waitForText("Reintentar")
            s.failPaths.clear()
            compose.clickText("Reintentar")
            compose.waitForText("Noche de Tormenta")
            assertTrue(compose.shows("Los Guardianes"))
            // Kids: family genres (Risas en Familia, Planeta Azul) only.
            compose.clickText("Kids")
            compose.waitUntil(5_000) { !compose.shows("Noche de Tormenta") }
            assertTrue(compose.shows("Risas en Familia") && compose.shows("Planeta Azul"))
            // Anime: the one title the server marks is_anime.
            compose.clickText("Anime")
            compose.waitUntil(5_000) { compose.shows("Los Guardianes") && !compose.shows("Risas en Familia") }
            assertTrue(listOf("El Último Viaje", "Noche de Tormenta", "Planeta Azul", "Código Rojo").none(compose::shows))

            // The same failure and retry are checked on the Nuevo tab.
            s.failPaths += "/api/v1/items"
            compose.clickText("Nuevo")
            compose.waitForText("Reintentar")
            s.failPaths.clear()
            compose.clickText("Reintentar")
            compose.waitForText("Los Guardianes")
            assertTrue(compose.shows("Código Rojo"))
        }
    }

    @Test
    @Config(qualifiers = "w1400dp-h600dp")
    fun myListStartsEmptyAndShowsATitleAddedFromItsDetail() {
        openHome {
            compose.clickText("Mi lista")
            compose.waitForText("Tu lista está vacía")
            compose.clickText("Explorar")
            compose.clickText("Planeta Azul")
            compose.waitForIdle()
            compose.waitForText("Reproducir")
            // On the detail screen this is the list toggle, and its label becomes "En mi lista".
            compose.clickText("Mi lista")
            compose.waitForText("En mi lista")
            waitFor { s.watchlistOf(ana).contains(105L) }
            compose.onNodeWithContentDescription("Volver").performClick()
            // Back on the tab, the list must be reloaded with the added title.
            compose.clickText("Mi lista")
            compose.waitForText("Planeta Azul")
            assertFalse(compose.shows("Tu lista está vacía"))
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h2600dp")
    fun detailShowsSeasonsAndRecommendationsAndRollsBackARefusedListToggle() {
        openHome {
            // Opened as the widget opens a title, while an earlier title's load is still out.
            val slow = CountDownLatch(1)
            // Holds item 105's load, opens it as the widget does, then switches to 200 while that
            // answer is still out.
            s.holdPaths["/api/v1/items/105"] = slow
            PendingOpenItem.id.value = 105L
            compose.waitState { s.requests.any { it.path == "/api/v1/items/105" } }
            PendingOpenItem.id.value = 200L
            // Item 200's detail must stay on screen after 105's late answer arrives.
            compose.waitForText("Reproducir T1:E1")
            slow.countDown()
            compose.waitState { s.requests.any { it.path == "/api/v1/items/105" && it.status != 0 } }
            Thread.sleep(500)
            compose.waitForIdle()
            // Checks an episode of the first season and a recommendation with its reason.
            assertTrue(compose.shows("3. Capítulo 3"))
            assertTrue(compose.shows("Mismo género: Drama"))
            compose.clickText("Temporada 2")
            compose.waitForText("2. Regreso 2")
            // The cast button opens the "play on TV" dialog for the title.
            compose.onNodeWithContentDescription("Reproducir en TV").performClick()
            compose.clickText("Cerrar")

            compose.clickText("Mi lista")
            waitFor { s.watchlistOf(ana).contains(200L) }
            compose.waitForText("En mi lista")
            // Only the DELETE of the watchlist fails, so adding still works but removing is
            // refused.
            s.failPaths += "DELETE /api/v1/watchlist"
            compose.clickText("En mi lista")
            waitFor { s.requests.any { it.method == "DELETE" && it.status == 500 } }
            // Dropped at once, put back when the server refuses.
            waitFor { WatchlistBus.contains(200L) }
            compose.waitForIdle()
            assertTrue(compose.shows("En mi lista") && s.watchlistOf(ana).contains(200L))
        }
    }
}
