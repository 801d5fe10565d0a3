/*
 * Checks a cold start with no saved session. It launches MainActivity against the stub server and
 * confirms the splash holds off the login form until its animation runs. It then checks the
 * start-up side effects: cached device id and capabilities, one unique new-releases job, the
 * notification permission request, and an update check that identifies itself as the mobile
 * client.
 */
package com.galvevan.mobile

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.galvevan.mobile.data.CapabilityProbe
import com.galvevan.mobile.data.DeviceIdentity
import com.galvevan.mobile.data.NewReleasesWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Issue 2's launch: MainActivity with no saved session, the server setting on the stub server. */
@RunWith(AndroidJUnit4::class)
class LaunchTest {
    /**
     * Order 0 makes this the outer rule, so the server and the cleared state are ready before the
     * compose rule starts and stay in place until after it ends.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    /**
     * An empty compose rule attaches to whatever activity ActivityScenario launches.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun splashGivesWayToLoginAfterTheStartUpWork() {
        // With the compose clock frozen, the splash animation cannot finish, so the login form
        // must not appear yet.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The splash holds the screen until its animation is done.
            assertFalse(compose.shows("Ingresar"))
            // Releasing the clock lets the splash animation complete and the login screen take
            // over.
            compose.mainClock.autoAdvance = true
            compose.waitForText("Ingresar")
            compose.onNodeWithText("Usuario").assertIsDisplayed()
            compose.onNodeWithText("Contraseña").assertIsDisplayed()

            // Start-up work: device id and capabilities cached for the client's headers, the
            // new-releases check scheduled once, notifications asked for (sdk 35).
            waitFor { DeviceIdentity.cachedIdOrNull() != null && CapabilityProbe.cachedJson != null }
            // WorkManager here is the test instance that StubServerRule initialised, so this sees
            // what the app enqueued.
            val work = WorkManager.getInstance(stub.context)
                .getWorkInfosForUniqueWork(NewReleasesWorker.WORK_NAME).get()
            // A single entry shows the job was enqueued under its unique name.
            assertEquals(1, work.size)
            scenario.onActivity {
                // Robolectric's shadow records the most recent permission request the activity
                // made.
                val asked = shadowOf(it).lastRequestedPermission.requestedPermissions.toList()
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked)
            }
            // The app's start reached the stub server (its update check), as "mobile".
            assertTrue(stub.server.state.requests.any { it.path == "/api/v1/app/latest" && it.client == "mobile" })
        }
    }
}
