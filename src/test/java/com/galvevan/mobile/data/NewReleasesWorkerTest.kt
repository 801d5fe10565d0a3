/*
 * Runs NewReleasesWorker directly through TestListenableWorkerBuilder against the stub server's
 * catalogue. It then reads what was posted from Robolectric's NotificationManager shadow. The
 * first run only records a watermark, and titles added after it are announced by the next run. The
 * watermark moves even when the notification permission is denied. Each test seeds the session
 * before the first run.
 */
package com.galvevan.mobile.data

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.galvevan.mobile.StubServerRule
import com.galvevan.stub.CatalogItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Issue 11's new-releases job: NewReleasesWorker's runs against the stub's catalogue. */
@RunWith(AndroidJUnit4::class)
class NewReleasesWorkerTest {
    @get:Rule val stub = StubServerRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so each read lists every notification posted so far, taken as the text of
     * each one's EXTRA_TEXT.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    /**
     * doWork is called directly inside runBlocking, so each run finishes before the next assertion
     * with no WorkManager scheduling involved.
     */
    private fun run(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<NewReleasesWorker>(app).build().doWork() }

    /**
     * Each title gets the stub's next id and its own tmdbId, from 990 000 upward.
     */
    private fun addFiveTitles() = repeat(5) { i ->
        val s = stub.server.state
        s.items += CatalogItem(id = s.nextId(), kind = "movie", title = "Estreno $i", tmdbId = 990_000L + i,
            poster = "estreno$i.jpg", createdAt = "2026-12-15")
    }

    @Test
    fun firstRunRecordsTheWatermarkAndALaterRunAnnouncesTheNewTitles() {
        stub.seedSession(USER, PASS)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The first run succeeds and posts nothing, although the catalogue already holds titles.
        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals(emptyList<String>(), posted)

        addFiveTitles()
        assertEquals(ListenableWorker.Result.success(), run())
        // Five new titles give four notifications: three that each name a title and one that sums
        // up the other two, as the next two assertions show.
        assertEquals(4, posted.size)
        assertEquals(3, posted.count { it.startsWith("Se agregó: Estreno") })
        assertTrue("Y 2 títulos más" in posted)
    }

    @Test
    fun withoutNotificationPermissionNothingIsPostedButTheWatermarkMoves() {
        stub.seedSession(USER, PASS)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // While the permission is denied, this run and the next still succeed and advance the
        // watermark past the five titles.
        run()
        addFiveTitles()
        run()
        assertEquals(emptyList<String>(), posted)
        // Granting later announces nothing: those titles are behind the watermark now.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A third run, with the permission granted but nothing newer in the catalogue, posts
        // nothing.
        run()
        assertEquals(emptyList<String>(), posted)
    }

    private companion object {
        const val USER = "ana"
        const val PASS = "ana12345"
    }
}
