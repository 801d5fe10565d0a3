/*
 * Drives the "Reproducir en TV" flow end to end. Each test launches MainActivity against the stub
 * server, opens an item's detail or the TV tab and picks a target from the device list. It then
 * checks what reached that target: the dispatch the stub records for another Galvevan device, the
 * AVTransport actions DlnaRendererStandIn logs, or the playback state of ChromecastStandIn
 * registered as a MediaRouter provider. Discovery goes wherever the "galvevan.ssdp" system
 * property points, so startTv sets it to the renderer's address. close undoes every global change
 * a test makes.
 */
package com.galvevan.mobile.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.mediarouter.media.MediaItemStatus
import androidx.mediarouter.media.MediaRouter
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvevan.devices.ChromecastStandIn
import com.galvevan.devices.DlnaRendererStandIn
import com.galvevan.mobile.MainActivity
import com.galvevan.mobile.PendingOpenItem
import com.galvevan.mobile.StubServerRule
import com.galvevan.mobile.clickText
import com.galvevan.mobile.data.AppSignature
import com.galvevan.mobile.data.DeviceIdentity
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.LoginRequest
import com.galvevan.mobile.enterHome
import com.galvevan.mobile.shows
import com.galvevan.mobile.waitForText
import com.galvevan.mobile.waitState
import com.galvevan.stub.Progress
import java.net.DatagramSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Issue 9: "Reproducir en TV" from the detail and Live TV screens through MainActivity, against the
 * stub server, the stand-in DLNA renderer (found by SSDP on 127.0.0.1) and the stand-in Chromecast.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class CastJobsTest {
    /**
     * Order 0 makes the stub the outer rule, so the server is up before the compose rule starts
     * and is torn down after it.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * A getter, so every use reads the server's current state object rather than one captured at
     * construction.
     */
    private val s get() = stub.server.state
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Read when the test instance is built, before any test touches the property, so close can put
     * back the exact prior value or clear it if it was unset.
     */
    private val savedSsdp = System.getProperty("galvevan.ssdp")
    private var tv: DlnaRendererStandIn? = null
    private var chromecast: ChromecastStandIn? = null

    @After fun close() {
        scenario?.close()
        // tv is only non-null when the test called startTv.
        tv?.stop()
        // Only tests that registered a ChromecastStandIn have a provider to remove.
        chromecast?.let { MediaRouter.getInstance(stub.context).removeProvider(it) }
        // The framework's router is reset after each test; androidx's global one must go with it.
        MediaRouter.resetGlobalRouter()
        // Restores the saved property, so a port set by one test never leaks into the next.
        if (savedSsdp == null) System.clearProperty("galvevan.ssdp") else System.setProperty("galvevan.ssdp", savedSsdp)
    }

    /**
     * The property is set after start() because ssdpAddress is only known then. Tests that call
     * this before opening the cast sheet get the renderer in the first search. The empty-state
     * test calls it later and relies on "Buscar de nuevo" to search again.
     */
    private fun startTv() = DlnaRendererStandIn("TV Living").start().also {
        tv = it
        System.setProperty("galvevan.ssdp", it.ssdpAddress)
    }

    private fun open() {
        // A seeded session lets launch skip the login screen, so enterHome only has to pick the
        // profile.
        stub.seedSession("ana", "ana12345")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.enterHome("Ana")
    }

    private fun openCastFromDetail(itemId: Long) {
        open()
        // Set once Home is showing, so the app opens that item's detail, and click waits for that
        // screen's "Reproducir en TV" button.
        PendingOpenItem.id.value = itemId
        click("Reproducir en TV")
    }

    /**
     * Waits for a device's state, letting the main looper run meanwhile, then lets the device's
     * answer reach the app (the state changes before the answer is sent).
     */
    private fun waitState(done: () -> Boolean) {
        compose.waitState(done)
        // Four 50 ms sleeps, each followed by waitForIdle, give the device's reply about 200 ms to
        // arrive and let the main looper handle it. Without them, the next step could run before
        // the app has seen the reply.
        repeat(4) { Thread.sleep(50); compose.waitForIdle() }
    }

    /** Waits for the node described as [description], then clicks it. */
    private fun click(description: String) {
        compose.waitUntil(10_000) {
            // runCatching turns assertExists's failure into false, so a missing node means keep
            // polling for up to 10 s instead of failing at once.
            runCatching { compose.onNodeWithContentDescription(description).assertExists() }.isSuccess
        }
        compose.onNodeWithContentDescription(description).performClick()
    }

    /** Another Galvevan device of the same account makes a request, so the stub sees its id. */
    private fun seenAsOtherDevice(deviceId: String) {
        // A separate client logs in as ana to get a bearer token of the same account. runBlocking
        // is needed because login suspends.
        val token = runBlocking { GalvevanClient.create(stub.server.baseUrl).login(LoginRequest("ana", "ana12345")).token }
        // The timestamp is sent as a header and also signed together with the method and path, so
        // both must describe this very request.
        val ts = System.currentTimeMillis()
        val request = Request.Builder().url(stub.server.baseUrl + "api/v1/devices/active")
            .header("X-Galvevan-Client", "tv")
            .header("X-Galvevan-Device-Id", deviceId)
            .header("Authorization", "Bearer $token")
            .header("X-Galvevan-Timestamp", ts.toString())
            .header("X-App-Signature", AppSignature.sign(ts, "GET", "/api/v1/devices/active"))
            .build()
        // use closes the response. Requiring 200 means the stub has recorded the device id before
        // the test opens the app.
        OkHttpClient().newCall(request).execute().use { assertEquals(200, it.code) }
    }

    @Test
    fun sendsToAnotherGalvevanDeviceWithItsPosition() {
        startTv()
        // Seeds 600 s of progress for item 103 on ana's owner profile. The dispatch checked at the
        // end must carry it, as 600.0 becomes 600L.
        s.progressOf(s.ownerProfile(s.accountByName("ana")!!.id)!!.id)[103] = Progress(600.0, System.currentTimeMillis())
        seenAsOtherDevice("tv-sala-1")
        openCastFromDetail(103)
        // 15 s covers the cast sheet's discovery.
        compose.waitForText("Dispositivo tv-sal", 15_000)
        // The phone's own device, looked up at the stub by its cached id, must not be offered as a
        // target.
        val mine = s.devices[DeviceIdentity.cachedIdOrNull()!!]!!
        assertFalse(compose.shows(mine.name))
        compose.clickText("Dispositivo tv-sal")
        compose.waitForText("Reproduciendo en Dispositivo tv-sal")
        // single() fails on zero or on several dispatches, so exactly one send is required.
        val dispatch = s.castDispatches.single()
        assertEquals("tv-sala-1", dispatch.targetDeviceId)
        assertEquals(103L, dispatch.itemId)
        assertEquals(600L, dispatch.positionSeconds)
    }

    @Test
    fun playsOnTheDlnaRendererControlsItAndPollsItsPosition() {
        val tv = startTv()
        openCastFromDetail(103)
        compose.clickText("TV Living", 15_000)
        waitState { tv.transportState == "PLAYING" }
        // The renderer was given the stub's stream URL for item 103, with a token in the query.
        assertTrue(tv.currentUri!!.startsWith(stub.server.baseUrl + "api/v1/streams/media/103.mkv?token="))
        // The DIDL metadata sent with the URI carries the item's title.
        assertTrue(tv.currentMetadata!!.contains("<dc:title>Noche de Tormenta</dc:title>"))

        click("Play/Pausa")
        waitState { tv.transportState == "PAUSED_PLAYBACK" }
        click("Play/Pausa")
        waitState { tv.transportState == "PLAYING" }
        // The TV moved on by itself; the next poll (every 2 s) shows it.
        tv.positionSec = 125
        // Position and duration are changed on the renderer alone; nothing in the app has moved
        // them.
        tv.durationSec = 5400
        // Advancing the paused main looper by 2 s fires the next poll, which reads 125 s, shown as
        // "2:05", and 5400 s, shown as "1:30:00".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.waitForText("2:05")
        assertTrue(compose.shows("1:30:00"))
        // Forward moves 125 to 135, and back returns to 125; each is one Seek action.
        click("Adelante 10s")
        waitState { tv.positionSec == 135 }
        click("Atrás 10s")
        waitState { tv.positionSec == 125 }
        compose.clickText("Detener y volver al celular")
        waitState { tv.transportState == "STOPPED" }
        // GetPositionInfo calls are dropped because their count depends on how many polls ran.
        // Every other action must appear exactly in this order.
        assertEquals(
            listOf("SetAVTransportURI", "Play", "Pause", "Play", "Seek", "Seek", "Stop"),
            tv.actions.filter { it != "GetPositionInfo" },
        )
    }

    @Test
    fun castsToTheChromecastRouteAndControlsIt() {
        startTv()
        val cast = ChromecastStandIn(stub.context, "Chromecast Sala").also {
            chromecast = it
            // Registered on the androidx global router before the cast sheet opens, so route
            // discovery sees it. close removes it and resets the router.
            MediaRouter.getInstance(stub.context).addProvider(it)
        }
        openCastFromDetail(103)
        compose.clickText("Chromecast Sala", 15_000)
        // Waits until ChromecastStandIn reports PLAYING.
        waitState { cast.playbackState == MediaItemStatus.PLAYBACK_STATE_PLAYING }
        assertTrue(cast.url!!.startsWith(stub.server.baseUrl + "api/v1/streams/media/103.mkv?token="))
        assertEquals("video/mp4", cast.contentType)
        assertEquals("Noche de Tormenta", cast.title)

        click("Play/Pausa")
        waitState { cast.playbackState == MediaItemStatus.PLAYBACK_STATE_PAUSED }
        click("Play/Pausa")
        waitState { cast.playbackState == MediaItemStatus.PLAYBACK_STATE_PLAYING }
        click("Adelante 10s")
        // Playback started at 0, so one forward skip gives 10 000 ms.
        waitState { cast.positionMs == 10_000L }
        compose.clickText("Detener y volver al celular")
        // Stopping ends the Chromecast item as CANCELED rather than PAUSED.
        waitState { cast.playbackState == MediaItemStatus.PLAYBACK_STATE_CANCELED }
    }

    @Test
    fun castsALiveChannelToTheDlnaRendererAsMpegTs() {
        val tv = startTv()
        // Registering tv-sala-1 first means the check below shows the live channel hiding it, not
        // the device simply being absent.
        seenAsOtherDevice("tv-sala-1")
        open()
        // openTab is the top-level helper declared with LiveTvJobsTest in this package.
        compose.openTab("TV")
        compose.waitForText("Noticias 24")
        click("Reproducir en TV")
        compose.clickText("TV Living", 15_000)
        waitState { tv.transportState == "PLAYING" }
        // A live channel is never offered to other Galvevan devices.
        assertFalse(compose.shows("Dispositivo tv-sal"))
        // A live channel goes out as the stub's .ts live stream URL, with a token.
        assertTrue(tv.currentUri!!.startsWith(stub.server.baseUrl + "api/v1/livetv/stream/7101.ts?token="))
        // The protocolInfo in the metadata declares MPEG-TS.
        assertTrue(tv.currentMetadata!!.contains("http-get:*:video/mp2t:*"))
    }

    @Test
    fun showsTheEmptyStateThenTheServersRefusalToCast() {
        // Discovery goes to a loopback port nobody answers on.
        System.setProperty("galvevan.ssdp", "127.0.0.1:" + DatagramSocket().use { it.localPort })
        openCastFromDetail(102)
        compose.waitForText("No encontré dispositivos para reproducir.", 15_000)
        // The renderer starts and the property now points at it, so only the manual retry can find
        // it.
        startTv()
        compose.clickText("Buscar de nuevo")
        // 102 is the 4K copy: the stub has no cast URL for it.
        compose.clickText("TV Living", 15_000)
        compose.waitForText(
            "Esta peli necesita conversión y todavía no se puede castear a la TV por DLNA. Reproducila en el celu.",
        )
        // The renderer never got a URI, so its state is still NO_MEDIA_PRESENT. tv was set by
        // startTv.
        assertEquals("NO_MEDIA_PRESENT", tv!!.transportState)
    }
}
