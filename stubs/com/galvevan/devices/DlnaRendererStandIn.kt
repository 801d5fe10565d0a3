/**
 * Stand-in for a DLNA TV on the LAN (a UPnP MediaRenderer): answers SSDP M-SEARCH on 127.0.0.1,
 * serves its device description and the AVTransport SOAP actions, and keeps the transport state,
 * URI and position it is told (no rendering). Point the app at it with
 * `System.setProperty("galvevan.ssdp", renderer.ssdpAddress)`.
 */
package com.galvevan.devices

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class DlnaRendererStandIn(val friendlyName: String = "TV Living") {
    /** UPnP transport state: NO_MEDIA_PRESENT, STOPPED, PLAYING, PAUSED_PLAYBACK. */
    @Volatile var transportState = "NO_MEDIA_PRESENT"
    @Volatile var currentUri: String? = null
    /** The DIDL-Lite metadata given with the URI. */
    @Volatile var currentMetadata: String? = null
    /**
     * positionSec changes only on SetAVTransportURI, Seek and Stop; it does not advance while
     * PLAYING, as a real renderer's position would.
     */
    @Volatile var positionSec = 0
    /** The media's length as the TV would report it; 0 = unknown ("0:00:00"). */
    @Volatile var durationSec = 0
    /** The AVTransport actions received, in order. */
    val actions = CopyOnWriteArrayList<String>()

    private val udn = "uuid:" + UUID.randomUUID()
    private val loopback = InetAddress.getLoopbackAddress()
    private val udp = DatagramSocket(InetSocketAddress(loopback, 0))
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)

    /** host:port where it answers M-SEARCH. */
    val ssdpAddress: String get() = "${loopback.hostAddress}:${udp.localPort}"
    private val baseUrl get() = "http://${loopback.hostAddress}:${http.address.port}"

    fun start(): DlnaRendererStandIn {
        http.createContext("/description.xml") { ex -> send(ex, 200, description()) }
        http.createContext("/upnp/control/AVTransport1") { ex -> control(ex) }
        http.start()
        Thread({ ssdpLoop() }, "dlna-standin-ssdp").apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        udp.close()
        http.stop(0)
    }

    private fun ssdpLoop() {
        val buf = ByteArray(2048)
        while (!udp.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try { udp.receive(packet) } catch (e: SocketException) { return }
            val text = String(packet.data, 0, packet.length, Charsets.UTF_8)
            val st = text.lines().firstOrNull { it.startsWith("ST:", ignoreCase = true) }?.substringAfter(':')?.trim()
            val wanted = st == "ssdp:all" || st == "upnp:rootdevice" || st == MEDIA_RENDERER
            if (!text.startsWith("M-SEARCH") || !wanted) continue
            // Exactly one reply goes out per search, echoing the asked ST in ST and USN; for
            // ssdp:all a real device sends a separate reply for the root device, its uuid, its
            // device type and each service type.
            val answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                "LOCATION: $baseUrl/description.xml\r\nSERVER: StandIn/1.0 UPnP/1.0\r\n" +
                "ST: $st\r\nUSN: $udn::$st\r\n\r\n"
            val bytes = answer.toByteArray(Charsets.US_ASCII)
            runCatching { udp.send(DatagramPacket(bytes, bytes.size, packet.socketAddress)) }
        }
    }

    /**
     * The RenderingControl control URL and the AVTransport SCPD and event URLs are listed but have
     * no context, so requests to them get HttpServer's 404; a real renderer serves them.
     */
    private fun description() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
 <specVersion><major>1</major><minor>0</minor></specVersion>
 <device>
  <deviceType>$MEDIA_RENDERER</deviceType>
  <friendlyName>${esc(friendlyName)}</friendlyName>
  <manufacturer>Stand-in</manufacturer>
  <UDN>$udn</UDN>
  <serviceList>
   <service>
    <serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>
    <serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>
    <controlURL>/upnp/control/RenderingControl1</controlURL>
   </service>
   <service>
    <serviceType>$AV_TRANSPORT</serviceType>
    <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
    <SCPDURL>/AVTransport.xml</SCPDURL>
    <controlURL>/upnp/control/AVTransport1</controlURL>
    <eventSubURL>/upnp/event/AVTransport1</eventSubURL>
   </service>
  </serviceList>
 </device>
</root>"""

    private fun control(ex: HttpExchange) {
        val action = ex.requestHeaders.getFirst("SOAPACTION")?.trim('"', ' ')?.substringAfter('#') ?: ""
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        fun arg(name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)?.let(::unesc)
        actions += action
        val out: String? = synchronized(this) {
            when (action) {
                "SetAVTransportURI" -> {
                    currentUri = arg("CurrentURI"); currentMetadata = arg("CurrentURIMetaData")
                    transportState = "STOPPED"; positionSec = 0; ""
                }
                "Play" -> if (currentUri == null) null else { transportState = "PLAYING"; "" }
                "Pause" -> if (transportState != "PLAYING") null else { transportState = "PAUSED_PLAYBACK"; "" }
                "Stop" -> { if (currentUri != null) transportState = "STOPPED"; positionSec = 0; "" }
                "Seek" -> arg("Target")?.let(::seconds)?.takeIf { arg("Unit") == "REL_TIME" && currentUri != null }
                    ?.let { positionSec = it; "" }
                "GetPositionInfo" -> "<Track>1</Track><TrackDuration>${time(durationSec)}</TrackDuration>" +
                    "<TrackMetaData>${esc(currentMetadata ?: "")}</TrackMetaData><TrackURI>${esc(currentUri ?: "")}</TrackURI>" +
                    "<RelTime>${time(positionSec)}</RelTime><AbsTime>${time(positionSec)}</AbsTime>" +
                    "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>"
                "GetTransportInfo" -> "<CurrentTransportState>$transportState</CurrentTransportState>" +
                    "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
                else -> null
            }
        }
        if (out == null) {
            // UPnP error 701: the action is not possible in the current state (or unknown).
            send(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>" +
                "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>701</errorCode>" +
                "<errorDescription>Transition not available</errorDescription></UPnPError></detail></s:Fault>"))
        } else {
            send(ex, 200, envelope("<u:${action}Response xmlns:u=\"$AV_TRANSPORT\">$out</u:${action}Response>"))
        }
    }

    private fun envelope(inner: String) = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$inner</s:Body></s:Envelope>"

    private fun send(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "text/xml; charset=\"utf-8\"")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun time(s: Int) = "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
    private fun seconds(t: String): Int? = t.substringBefore('.').split(':').takeIf { it.size == 3 }
        ?.map { it.toIntOrNull() ?: return null }?.let { (h, m, s) -> h * 3600 + m * 60 + s }

    private fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun unesc(t: String) = t.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")

    private companion object {
        const val MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
    }
}
