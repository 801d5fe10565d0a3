/*
 * Covers the in-app update flow from launch against the stub server. When the stub publishes a
 * higher version code, the app offers the update, downloads the APK byte for byte and sends an
 * ACTION_VIEW install intent through the file provider. With an equal version nothing is offered.
 * A download failure is shown and can be dismissed.
 */
package com.galvevan.mobile.data

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvevan.mobile.BuildConfig
import com.galvevan.mobile.MainActivity
import com.galvevan.mobile.StubServerRule
import com.galvevan.stub.AppRelease
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Issue 11's in-app update through MainActivity's AppUpdateHost against the stub server. */
@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    /**
     * As the outer rule, the stub stays up for the whole life of the compose rule.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * This is a local copy of the shows helper in UiTestSupport, tied to this test's compose rule.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun publishNewerVersion() {
        // One above the build's own version code, so the app treats the release as newer.
        stub.server.state.appLatest = AppRelease(versionCode = BuildConfig.VERSION_CODE + 1, versionName = "2.6",
            releaseNotes = "Mejoras de reproducción")
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        publishNewerVersion()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The offer appears only after the update check answers, so this waits for it.
            compose.waitUntil(10_000) { shows("Nueva versión disponible") }
            compose.onNodeWithText("Mejoras de reproducción").assertExists()
            compose.onNodeWithText("Actualizar").performClick()
            compose.waitUntil(10_000) { shows("Instalar ahora") }

            // The cast throws if the updater is in any other state, which fails the test.
            val file = (AppUpdater.state.value as AppUpdater.State.ReadyToInstall).file
            // Checks that the downloaded file matches the bytes the stub serves.
            assertArrayEquals(stub.server.state.apkBytes, file.readBytes())
            compose.onNodeWithText("Instalar ahora").performClick()
            // Walks the recorded started activities until a VIEW intent appears; first() throws
            // when none is found.
            val started = generateSequence { shadowOf(app).nextStartedActivity }
                .first { it.action == Intent.ACTION_VIEW }
            assertEquals("application/vnd.android.package-archive", started.type)
            // The APK is exposed through the app's file provider authority, so the installer gets
            // a content URI.
            assertEquals("com.galvevan.mobile.fileprovider", started.data!!.authority)
            // Without the read grant the installer could not open the content URI.
            assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertTrue(started.data!!.path!!.endsWith("/" + file.name))
        }
    }

    @Test
    fun sameVersionOffersNothing() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) {
                // Waiting for a 200 answer to the check makes the Idle assertion follow a finished
                // check, not one still in flight.
                stub.server.state.requests.any { it.path == "/api/v1/app/latest" && it.status == 200 }
            }
            compose.waitUntil(10_000) { shows("Ingresar") }
            // Idle after a finished check means no update was found.
            assertEquals(AppUpdater.State.Idle, AppUpdater.state.value)
            assertTrue(!shows("Nueva versión disponible"))
        }
    }

    @Test
    fun failedDownloadShowsTheFailure() {
        publishNewerVersion()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { shows("Actualizar") }
            // Failing the APK path only after the offer is shown lets the check succeed while the
            // download fails.
            stub.server.state.failPaths += APK_PATH
            compose.onNodeWithText("Actualizar").performClick()
            compose.waitUntil(10_000) { shows("No se pudo actualizar") }
            compose.onNodeWithText("Cerrar").performClick()
            // Tapping "Cerrar" dismisses the failure, so the message must disappear.
            compose.waitUntil(10_000) { !shows("No se pudo actualizar") }
        }
    }

    private companion object {
        const val APK_PATH = "/api/v1/app/apk"
    }
}
