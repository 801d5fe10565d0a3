/*
 * Drives the Continue Watching widget against the stub server. A profile is seeded half-way
 * through a movie, and MainActivity is launched into Home until WidgetCache holds that movie. The
 * widget is then composed and inflated into real views, and its row for the movie is clicked. The
 * started intent must carry the movie's id, and relaunching with it must reach the detail screen.
 * A second case checks the texts shown when the cache is empty.
 */
package com.galvevan.mobile.widget

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvevan.mobile.MainActivity
import com.galvevan.mobile.StubServerRule
import com.galvevan.mobile.data.WidgetCache
import com.galvevan.mobile.enterHome
import com.galvevan.mobile.waitFor
import com.galvevan.stub.Progress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Issue 11's widget job: Home fills the widget's cache, the widget renders it, a row opens the title. */
@OptIn(ExperimentalGlanceApi::class)
@RunWith(AndroidJUnit4::class)
class ContinueWidgetTest {
    /**
     * Order 0 makes this the outer rule, so the stub server is ready before the compose rule
     * starts and is torn down after it ends.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The widget's views as a host would show them. */
    private fun renderWidget(): View {
        // Coil hops to the main thread for the thumbnails: compose off it and keep its looper running.
        val views = CoroutineScope(Dispatchers.Default).async { ContinueWidget().compose(app) }
        waitFor(20_000) { views.isCompleted }
        // compose yields RemoteViews, and apply inflates them into a view tree under a FrameLayout
        // parent, as a widget host would; runBlocking returns at once because the job has already
        // completed.
        return runBlocking { views.await() }.apply(app, FrameLayout(app))
    }

    /**
     * Walks the tree depth first in child order, so the TextViews come out in the order the layout
     * nests them.
     */
    private fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * fetchSemanticsNodes does not throw when nothing matches, so this only answers true or false
     * and can be polled by waitUntil.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun homeFillsTheWidgetAndItsRowOpensThatTitle() {
        val s = stub.server.state
        stub.seedSession(USER, PASS)
        val profile = s.ownerProfile(s.accountByName(USER)!!.id)!!
        // Position is half the duration (a 7200 s movie is saved at 3600), so the movie counts as
        // started and is not yet finished.
        val item = s.items.first { it.kind == "movie" && it.poster != null && it.duration > 0 }
        s.progressOf(profile.id)[item.id] = Progress(position = item.duration / 2, updatedAt = System.currentTimeMillis())

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.enterHome(profile.name)
            // Entering Home writes WidgetCache; the activity stays open until the seeded movie
            // shows up there.
            waitFor(20_000) { runBlocking { WidgetCache.load(app) }.any { it.id == item.id } }
        }
        val title = renderWidget().texts().first { it.text.toString() == item.title }
        // The row (the title's clickable ancestor) starts MainActivity with the title's id.
        var row: View = title
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        // Earlier launches may sit in the queue of started activities, so they are drained until
        // the first intent with the open-item extra; if none remains, the sequence ends and first
        // throws.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.hasExtra("galvevan.openItemId") }
        assertEquals(item.id, intent.getLongExtra("galvevan.openItemId", 0))

        // Relaunching with the captured intent checks the receiving side: after entering Home, the
        // detail screen's DETAIL_MARK text must appear.
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.enterHome(profile.name)
            compose.waitUntil(20_000) { shows(DETAIL_MARK) }
        }
    }

    @Test
    fun emptyCacheRendersTheHint() {
        runBlocking { WidgetCache.clear(app) }
        // With nothing cached, the widget holds exactly the heading and the hint, in that order,
        // and no rows.
        assertEquals(listOf("Continuar viendo", "Abrí Galvevan para cargar tus títulos"),
            renderWidget().texts().map { it.text.toString() })
    }

    private companion object {
        const val USER = "ana"
        const val PASS = "ana12345"
        const val DETAIL_MARK = "Desde el principio"
    }
}
