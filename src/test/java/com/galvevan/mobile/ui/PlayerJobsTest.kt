/*
 * Plays titles through MainActivity and checks the stub's record of resolves, streams, heartbeats
 * and saved progress. openDetail seeds the session and optional progress, opens an item's detail
 * and hands the scenario to the test body. Time is driven by hand: play advances Robolectric's
 * main looper and the compose clock together in 100 ms steps, and waitUntil calls play on every
 * poll so waiting also moves playback on. Controls are reached by tapping the video until they
 * show, and the live Player is found by walking the activity's view tree.
 */
package com.galvevan.mobile.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvevan.mobile.MainActivity
import com.galvevan.mobile.PendingOpenItem
import com.galvevan.mobile.StubServerRule
import com.galvevan.mobile.data.PlayerActiveBus
import com.galvevan.mobile.clickText
import com.galvevan.mobile.enterHome
import com.galvevan.mobile.shows
import com.galvevan.mobile.waitForText
import com.galvevan.stub.Progress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Issue 7's jobs through MainActivity against the stub, which serves the test MKV for every title
 * (30 s, its Cues listed only in a second SeekHead): without the cue repair it can't seek.
 */
@RunWith(AndroidJUnit4::class)
class PlayerJobsTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads the server's current state.
     */
    private val st get() = stub.server.state

    /** Logs in as ana, enters Home and opens the detail of [itemId]. */
    private fun openDetail(itemId: Long, progressSec: Double? = null, run: (ActivityScenario<MainActivity>) -> Unit) {
        stub.seedSession("ana", "ana12345")
        val profile = st.ownerProfile(st.accountByName("ana")!!.id)!!
        // Progress is seeded before launch so the detail screen sees it when it first loads.
        progressSec?.let { st.progressOf(profile.id)[itemId] = Progress(it, System.currentTimeMillis()) }
        // use closes the scenario once run returns, even after a failed assertion.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.enterHome(profile.name)
            PendingOpenItem.id.value = itemId
            // The body runs only after "Mi lista" appears.
            compose.waitForText("Mi lista")
            run(scenario)
        }
    }

    /** Lets [ms] pass for the player (Robolectric's clock) and for the screen's effects (compose's). */
    private fun play(ms: Long) {
        // Each step moves both clocks by 100 ms. ms / 100 truncates, so play(150) advances only
        // 100 ms.
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            // The short real sleep gives work off the main thread a chance to progress between
            // steps.
            Thread.sleep(5)
        }
    }

    /**
     * Every poll advances 100 ms of play before checking, so the player keeps running while the
     * test waits; the 10 s limit is wall time.
     */
    private fun waitUntil(done: () -> Boolean) = compose.waitUntil(10_000) { play(100); done() }

    /** Waits until the player plays (it marks itself active on the app's bus). */
    private fun waitPlaying() = waitUntil { PlayerActiveBus.state.value.active }

    /**
     * Takes the last stream for the item, which after a reload is the newest one.
     */
    private fun streamOf(itemId: Long) = st.streams.lastOrNull { it.itemId == itemId }

    /**
     * The first profile holding progress for the item; null until something is saved.
     */
    private fun savedSec(itemId: Long) = st.progress.values.firstNotNullOfOrNull { it[itemId] }?.position

    private fun close(scenario: ActivityScenario<MainActivity>) {
        // One back press closes the player; the first test presses a second time to leave the
        // detail for Home.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun shown(description: String) =
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /** Waits until [isShown] holds, tapping the video to show the controls. */
    private fun waitForControls(isShown: () -> Boolean) = compose.waitUntil(10_000) {
        // Taps only when the controls are hidden, then plays 300 ms so they can appear before the
        // next check.
        isShown() || run {
            compose.onRoot().performTouchInput { click(percentOffset(0.3f, 0.5f)) }
            play(300)
            isShown()
        }
    }

    /** Waits for the player's control [description], tapping the video to show the controls, and clicks it. */
    private fun control(description: String) {
        waitForControls { shown(description) }
        // Several nodes may share the description, so the first is clicked.
        compose.onAllNodesWithContentDescription(description).onFirst().performClick()
    }

    @Test
    fun playMovieFromDetailBeatsSavesAndEndsTheStream() = openDetail(105) { scenario ->
        compose.clickText("Reproducir")
        waitPlaying()
        // 11 s of play passes the first heartbeat.
        play(11_000)
        waitUntil { streamOf(105)!!.heartbeats > 0 }
        close(scenario)
        waitUntil { streamOf(105)!!.ended && savedSec(105) != null }
        // Both the stream's end position and the saved progress must show at least 5 s of play.
        assertTrue(streamOf(105)!!.positionSeconds >= 5 && savedSec(105)!! >= 5.0)
        // Back on Home, "Continuar viendo" (shown only with progress) lists the title.
        close(scenario)
        compose.waitUntil(10_000) {
            runCatching {
                // Scrolls the first scrollable container to the row; runCatching keeps retrying
                // while the row is not there yet.
                compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Continuar viendo"))
            }.isSuccess
        }
        assertTrue(compose.shows("Planeta Azul"))
    }

    @Test
    fun resumeStartsAtTheSavedPositionAndFromTheStartAtZero() = openDetail(105, progressSec = 7.0) { scenario ->
        compose.clickText("Reanudar")
        waitPlaying()
        // The resume resolve asked the server to start at the saved 7 s.
        assertEquals(7.0, st.resolves.last().startTime)
        play(2_000)
        close(scenario)
        // The player itself started at 7 s: 2 s later it saves about 9 s.
        waitUntil { savedSec(105)!! in 7.5..12.0 }

        // The detail reloads its resume info once the player closed.
        compose.waitForText("Desde el principio")
        // There may be more than one such node, so the first is scrolled into view and clicked.
        compose.onAllNodesWithText("Desde el principio").onFirst().performScrollTo().performClick()
        waitUntil { st.streams.count { it.itemId == 105L } == 2 }
        assertNull(st.resolves.last().startTime)
        // The second stream starts with no start time and reports position 0.
        assertEquals(0L, streamOf(105)!!.positionSeconds)
    }

    /** The player on screen (the PlayerView's). */
    private fun player(scenario: ActivityScenario<MainActivity>): Player {
        var player: Player? = null
        scenario.onActivity { a ->
            fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
            player = find(a.window.decorView)!!.player
        }
        // onActivity runs the block before returning, so player is already set here.
        return player!!
    }

    /** Language of the player's selected text track, or null when none is selected. */
    private fun selectedTextLanguage(player: Player) = player.currentTracks.groups
        .filter { it.type == C.TRACK_TYPE_TEXT }
        .firstNotNullOfOrNull { g -> (0 until g.length).firstOrNull(g::isTrackSelected)?.let { g.getTrackFormat(it).language } }

    /** Asserts the last resolve started within a second or so of [playheadMs]. */
    private fun assertResumedNear(playheadMs: Long) {
        // No start time: from the beginning.
        val start = st.resolves.last().startTime ?: 0.0
        // The window is one second before to 1.5 s after the playhead. A playhead of 14 200 ms
        // accepts a start from 13.2 to 15.7 s.
        assertTrue("start $start, playhead $playheadMs ms", start in playheadMs / 1000.0 - 1.0..playheadMs / 1000.0 + 1.5)
    }

    @Test
    fun qualityReloadsAtTheChosenHeightAndAudioAsksForThatTrack() = openDetail(101) { scenario ->
        compose.clickText("Reproducir")
        waitPlaying()
        // Halfway between heartbeats (every 10 s), which save the position too.
        play(14_000)
        val first = player(scenario)
        // Spanish audio: no automatic subtitles.
        assertNull(selectedTextLanguage(first))
        // Read just before changing quality, since the reload should resume from here.
        var playhead = first.currentPosition
        control("Calidad")
        compose.clickText("480p (Baja)")
        waitUntil { st.resolves.size == 2 }
        assertEquals(480, st.resolves.last().targetHeight)
        // The 480p choice asked for a new resolve with target height 480 using Transcode.
        assertEquals("Transcode", st.resolves.last().method)
        assertResumedNear(playhead)

        // The reloaded stream replaces the first player: the playhead is the new one's.
        waitUntil { player(scenario).let { it !== first && it.isPlaying } }
        play(3_000)
        playhead = player(scenario).currentPosition
        control("Audio")
        compose.clickText("English")
        waitUntil { st.resolves.size == 3 }
        assertEquals(1, st.resolves.last().audioStreamIndex)
        // Choosing English asks for audio stream 1 and keeps the 480 height chosen before.
        assertEquals(480, st.resolves.last().targetHeight)
        assertResumedNear(playhead)
        // English audio: the embedded Spanish text track comes on.
        waitUntil { selectedTextLanguage(player(scenario)) == "es" }
        // A subtitle chosen since stays through the track change that follows.
        val english = player(scenario).currentTracks.groups.first { it.type == C.TRACK_TYPE_TEXT && it.getTrackFormat(0).language == "en" }
        // Forces the English text track via an override, as if the user had picked it.
        player(scenario).trackSelectionParameters = player(scenario).trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(english.mediaTrackGroup, 0)).build()
        play(1_000)
        // One second later the override still holds, with English subtitles still selected.
        assertEquals("en", selectedTextLanguage(player(scenario)))
    }

    @Test
    fun skipIntroLeavesTheNextEpisodeButtonTappable() = openDetail(200) { _ ->
        // The sample lasts 30 s: an intro from 0 s is on screen at once.
        st.item(201)!!.introStart = 0.0
        compose.clickText("Reproducir T1:E1")
        waitPlaying()
        waitForControls { compose.shows("Siguiente episodio: T1:E2") }
        // Both buttons are on screen together, and the next-episode click must still reach its
        // target.
        assertTrue(compose.shows("Saltar intro"))
        compose.onAllNodesWithText("Siguiente episodio: T1:E2").onFirst().performClick()
        // The next episode's resolve is for item 202.
        waitUntil { st.resolves.last().itemId == 202L }
    }

    @Test
    fun unresolvablePlaybackShowsTheError() = openDetail(106) { _ ->
        compose.clickText("Reproducir")
        compose.waitForText("No se pudo iniciar la reproducción")
        // Playback failed before any stream was recorded for item 106.
        assertNull(streamOf(106))
    }

    @Test
    fun mkvCueRepairLetsThePlayerSeek() = openDetail(105) { scenario ->
        compose.clickText("Reproducir")
        waitPlaying()
        play(1_000)
        // Double tap on the right: +10 s. Unrepaired, the MKV is unseekable and stays near 1 s.
        compose.onRoot().performTouchInput { doubleClick(percentOffset(0.8f, 0.5f)) }
        play(1_000)
        close(scenario)
        waitUntil { savedSec(105) != null }
        // At least 10 s saved means the seek took effect.
        assertTrue(savedSec(105)!! >= 10.0)
    }
}
