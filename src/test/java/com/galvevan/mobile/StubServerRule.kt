/*
 * Gives each Robolectric test a fresh in-process stub server and a clean app state. before()
 * starts the server on a free port, points the app's server and image properties at it and
 * initialises WorkManager for tests. It then empties the listed DataStores and resets the shared
 * buses and the updater. after() undoes the properties and stops the server. seedSession and
 * dataStore let tests put a logged-in session in place or edit a store directly.
 */
package com.galvevan.mobile

import android.content.Context
import android.os.Looper
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.mediarouter.media.MediaRouter
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.galvevan.keystore.AndroidKeyStoreStandIn
import com.galvevan.mobile.data.AppUpdater
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.LoginRequest
import com.galvevan.mobile.data.PlayerActiveBus
import com.galvevan.mobile.data.ProgressBus
import com.galvevan.mobile.data.SessionStore
import com.galvevan.mobile.data.User
import com.galvevan.mobile.data.WatchlistBus
import com.galvevan.mobile.ui.LiveFullscreenBus
import com.galvevan.mobile.ui.SERVER_URL
import com.galvevan.stub.StubServer
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stub server in-process, points the app at it (`galvevan.server`, `galvevan.images`),
 * installs the keystore stand-in and clears the in-process state one test could leave to the
 * next (the DataStores, the buses, the updater).
 */
class StubServerRule : ExternalResource() {
    /**
     * Assigned in before(), so reading it earlier throws.
     */
    lateinit var server: StubServer
        private set

    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // Port 0 lets the system choose a free port, and baseUrl carries the chosen one.
        server = StubServer().also { it.start(port = 0) }
        // These properties are set before any app code runs, so clients built during the test
        // reach this server.
        System.setProperty("galvevan.server", server.baseUrl)
        System.setProperty("galvevan.images", server.baseUrl)
        AndroidKeyStoreStandIn.install()
        // Robolectric's manifest has no androidx.startup provider to initialise WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Clears each store by its reflected delegate and blocks until the clear is written, so
        // the test starts with every store empty.
        runBlocking { DATA_STORES.forEach { (file, name) -> dataStore(file, name).edit { it.clear() } } }
        WatchlistBus.clear()
        ProgressBus.clear()
        // Sets the player bus back to inactive with a 16:9 aspect.
        PlayerActiveBus.setActive(false)
        PlayerActiveBus.updateAspect(16, 9)
        LiveFullscreenBus.active = false
        AppUpdater.dismiss()
        PendingOpenItem.id.value = null
    }

    /**
     * Runs after the compose rule has finished, because this rule is the outer one.
     */
    override fun after() {
        // The global router stays bound to the framework router that Robolectric resets per test.
        MediaRouter.resetGlobalRouter()
        System.clearProperty("galvevan.server")
        System.clearProperty("galvevan.images")
        // The server is stopped last, after the properties no longer point at it.
        server.stop()
    }

    /** Logs in at the stub and saves the session as AppViewModel.login does. */
    fun seedSession(username: String, password: String): User = runBlocking {
        // The username is trimmed for the login and for the stored credentials, while the password
        // is stored exactly as given.
        val res = GalvevanClient.create(SERVER_URL).login(LoginRequest(username.trim(), password))
        val store = SessionStore(context)
        store.saveServer(SERVER_URL)
        store.saveSession(res.token, res.user.username)
        store.saveCredentials(username.trim(), password)
        store.saveCachedUser(res.user)
        res.user
    }

    /** A top-level DataStore delegate of the data package, e.g. ("WidgetCacheKt", "widgetCacheStore"). */
    @Suppress("UNCHECKED_CAST")
    fun dataStore(fileClass: String, name: String): DataStore<Preferences> {
        // A Kotlin top-level delegated property keeps its delegate in a static field named
        // name$delegate on the file's Kt class. For example, "SessionStoreKt" and "dataStore" read
        // the field dataStore$delegate.
        val field = Class.forName("com.galvevan.mobile.data.$fileClass").getDeclaredField("$name\$delegate")
        field.isAccessible = true
        // One instance per process; the delegate ignores the property it is given.
        return (field.get(null) as ReadOnlyProperty<Context, DataStore<Preferences>>).getValue(context, ::server)
    }

    private companion object {
        /**
         * Each pair names a file class and the delegated property inside it, in the form that
         * dataStore() expects.
         */
        val DATA_STORES = listOf(
            "SessionStoreKt" to "dataStore",
            "DeviceIdentityKt" to "deviceDataStore",
            "TrailerPreferenceKt" to "trailerPrefStore",
            "SearchHistoryKt" to "searchHistoryStore",
            "WidgetCacheKt" to "widgetCacheStore",
            "PlaybackPreferencesKt" to "playbackPrefStore",
            "NewReleasesWorkerKt" to "newReleasesStore",
        )
    }
}

/** Runs the main looper until [done] holds (the app's coroutines and the stub's answers). */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // The deadline is fixed once. With the default of 10000 ms and 20 ms sleeps, the loop makes at
    // most about 500 passes before check throws an IllegalStateException.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Runs the main looper's pending tasks so that posted app work can reach done().
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives the server and background threads time to answer between passes.
        Thread.sleep(20)
    }
}
