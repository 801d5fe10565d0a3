/*
 * Checks DlnaCaster's text helpers with no network or device. xmlText pulls an element's text out
 * of SOAP and DIDL-Lite answers. parseTime and formatTime convert between H:MM:SS strings and
 * whole seconds. didlLite builds metadata that xmlText must read back unchanged. ssdpHeaders turns
 * a discovery answer into a map keyed by lower-case header names.
 */
package com.galvevan.mobile.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The SOAP / DIDL-Lite / SSDP text rules DlnaCaster rests on, with answers as real TVs write them. */
@RunWith(AndroidJUnit4::class)
class DlnaCasterTest {

    @Test
    fun readsPositionsAndDurationsFromGetPositionInfo() {
        val answer = """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>
            <u:GetPositionInfoResponse xmlns:u="urn:schemas-upnp-org:service:AVTransport:1">
            <Track>1</Track><TrackDuration>01:30:00.000</TrackDuration>
            <TrackMetaData>&lt;DIDL-Lite&gt;&lt;RelTime&gt;9:99:99&lt;/RelTime&gt;&lt;/DIDL-Lite&gt;</TrackMetaData>
            <RelTime>0:02:05.480</RelTime></u:GetPositionInfoResponse></s:Body></s:Envelope>"""
        // The escaped metadata is text, not an element: its RelTime is not the position.
        assertEquals("0:02:05.480", DlnaCaster.xmlText(answer, "RelTime"))
        // Fractional seconds are dropped rather than rounded: 0*3600 + 2*60 + 5 gives 125, even
        // though the string says 5.48.
        assertEquals(125, DlnaCaster.parseTime("0:02:05.480"))
        // 01:30:00.000 gives 1*3600 + 30*60 = 5400 seconds. The !! holds because the answer has a
        // TrackDuration element.
        assertEquals(5400, DlnaCaster.parseTime(DlnaCaster.xmlText(answer, "TrackDuration")!!))
        // Hours count as well: 3600 + 2*60 + 5 = 3725.
        assertEquals(3725, DlnaCaster.parseTime("1:02:05"))
        // Live streams and some TVs answer no duration.
        assertEquals(-1, DlnaCaster.parseTime("NOT_IMPLEMENTED"))
        // An empty string gives the same -1 as text that is not a time.
        assertEquals(-1, DlnaCaster.parseTime(""))
        assertNull(DlnaCaster.xmlText(answer, "AbsTime"))
        // Seek targets go back as H:MM:SS.
        assertEquals("1:02:05", DlnaCaster.formatTime(3725))
        // Negative seconds clamp to zero instead of printing a minus sign.
        assertEquals("0:00:00", DlnaCaster.formatTime(-4))
    }

    @Test
    fun didlLiteKeepsTitlesAndTokenUrlsIntact() {
        val url = "http://127.0.0.1:9/api/v1/streams/media/103.mkv?token=a&b=<c>"
        // The title holds &, quotes and <, and the URL holds & and <>. The round trip through
        // xmlText only matches if didlLite escapes them and xmlText unescapes them.
        val didl = DlnaCaster.didlLite(url, "Tom & Jerry \"<3\"", "video/x-matroska")
        assertEquals("Tom & Jerry \"<3\"", DlnaCaster.xmlText(didl, "title"))
        assertEquals(url, DlnaCaster.xmlText(didl, "res"))
        assertEquals("object.item.videoItem", DlnaCaster.xmlText(didl, "class"))
    }

    @Test
    fun readsSsdpAnswerHeadersWhateverTheirCase() {
        val answer = "HTTP/1.1 200 OK\r\nCache-Control: max-age=1800\r\nLocation: http://192.0.2.7:7676/dmr\r\n" +
            "st: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
        val headers = DlnaCaster.ssdpHeaders(answer)
        // Keys are lower case, so the "Location" header is found as "location". "st" already
        // arrived in lower case.
        assertEquals("http://192.0.2.7:7676/dmr", headers["location"])
        assertEquals("urn:schemas-upnp-org:device:MediaRenderer:1", headers["st"])
    }
}
