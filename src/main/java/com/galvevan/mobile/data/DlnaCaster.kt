package com.galvevan.mobile.data

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Xml
import java.io.StringReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParser

/** Dirección SSDP (host:puerto) a la que va el M-SEARCH: el grupo multicast UPnP salvo que la
 *  propiedad de sistema `galvevan.ssdp` nombre otra. */
val SSDP_TARGET: String
    get() = System.getProperty("galvevan.ssdp") ?: "239.255.255.250:1900"

/**
 * Cast a TVs DLNA/UPnP de la LAN.
 *
 * - Descubrimiento SSDP: M-SEARCH de MediaRenderer, y de cada respuesta se lee la descripción
 *   (LOCATION) para sacar el controlURL del servicio AVTransport.
 * - Control: acciones SOAP de AVTransport (SetAVTransportURI con metadata DIDL-Lite, Play, Pause,
 *   Seek, Stop, GetPositionInfo).
 */
object DlnaCaster {

    /** Un renderer DLNA: su nombre legible y la URL de control de su AVTransport. */
    data class Renderer(
        val friendlyName: String,
        val location: String,
        val controlUrl: String,
        val udn: String? = null,
    )

    /** Posición del renderer, en segundos; -1 cuando el renderer no la informa. */
    data class Position(val relTimeSec: Int, val durationSec: Int)

    private const val SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1"
    private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
    private const val WAIT_MS = 2_000L

    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    /** Busca renderers por SSDP durante ~2 s; uno por cada descripción distinta. */
    suspend fun discover(context: Context): List<Renderer> = withContext(Dispatchers.IO) {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = runCatching { wifi?.createMulticastLock("galvevan-ssdp")?.apply { acquire() } }.getOrNull()
        try {
            val locations = LinkedHashSet<String>()
            val (host, port) = SSDP_TARGET.split(':').let { it[0] to (it.getOrNull(1)?.toIntOrNull() ?: 1900) }
            DatagramSocket().use { socket ->
                val msg = "M-SEARCH * HTTP/1.1\r\nHOST: $host:$port\r\nMAN: \"ssdp:discover\"\r\n" +
                    "MX: 2\r\nST: $SEARCH_TARGET\r\n\r\n"
                val bytes = msg.toByteArray(Charsets.US_ASCII)
                socket.send(DatagramPacket(bytes, bytes.size, InetSocketAddress(host, port)))
                val end = System.currentTimeMillis() + WAIT_MS
                val buf = ByteArray(4096)
                while (true) {
                    val left = end - System.currentTimeMillis()
                    if (left <= 0) break
                    socket.soTimeout = left.toInt()
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(packet)
                    } catch (e: SocketTimeoutException) {
                        break
                    }
                    val headers = ssdpHeaders(String(packet.data, 0, packet.length, Charsets.UTF_8))
                    headers["location"]?.let { locations.add(it) }
                }
            }
            locations.mapNotNull { loc -> runCatching { describe(loc) }.getOrNull() }
        } finally {
            runCatching { lock?.release() }
        }
    }

    /** Carga la URL en el renderer y arranca la reproducción. */
    suspend fun playUrl(renderer: Renderer, url: String, title: String, mime: String): Boolean {
        val meta = didlLite(url, title, mime)
        val set = action(
            renderer, "SetAVTransportURI",
            "<CurrentURI>${escape(url)}</CurrentURI><CurrentURIMetaData>${escape(meta)}</CurrentURIMetaData>",
        )
        return set != null && action(renderer, "Play", "<Speed>1</Speed>") != null
    }

    suspend fun pause(renderer: Renderer): Boolean = action(renderer, "Pause", "") != null

    suspend fun resume(renderer: Renderer): Boolean = action(renderer, "Play", "<Speed>1</Speed>") != null

    suspend fun seek(renderer: Renderer, targetSec: Int): Boolean =
        action(renderer, "Seek", "<Unit>REL_TIME</Unit><Target>${formatTime(targetSec)}</Target>") != null

    suspend fun stop(renderer: Renderer): Boolean = action(renderer, "Stop", "") != null

    suspend fun getPosition(renderer: Renderer): Position? {
        val body = action(renderer, "GetPositionInfo", "") ?: return null
        val rel = xmlText(body, "RelTime") ?: return null
        return Position(parseTime(rel), parseTime(xmlText(body, "TrackDuration") ?: ""))
    }

    // ---- SOAP ----

    /** Manda la acción AVTransport; devuelve el cuerpo de la respuesta si fue 2xx. */
    private suspend fun action(renderer: Renderer, name: String, args: String): String? =
        withContext(Dispatchers.IO) {
            val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
                "<u:$name xmlns:u=\"$AV_TRANSPORT\"><InstanceID>0</InstanceID>$args</u:$name>" +
                "</s:Body></s:Envelope>"
            val request = Request.Builder()
                .url(renderer.controlUrl)
                .header("SOAPACTION", "\"$AV_TRANSPORT#$name\"")
                .post(envelope.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
                .build()
            http.newCall(request).execute().use { res ->
                if (res.isSuccessful) res.body?.string().orEmpty() else null
            }
        }

    /** Lee la descripción del dispositivo y arma el Renderer si tiene AVTransport. */
    private fun describe(location: String): Renderer? {
        val xml = http.newCall(Request.Builder().url(location).build()).execute().use { res ->
            if (!res.isSuccessful) return null
            res.body?.string() ?: return null
        }
        val parser = pullParser(xml)
        var name: String? = null
        var udn: String? = null
        var base: String? = null
        var serviceType: String? = null
        var control: String? = null
        var avControl: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "friendlyName" -> if (name == null) name = parser.nextText().trim()
                "UDN" -> if (udn == null) udn = parser.nextText().trim()
                "URLBase" -> base = parser.nextText().trim()
                "service" -> { serviceType = null; control = null }
                "serviceType" -> serviceType = parser.nextText().trim()
                "controlURL" -> control = parser.nextText().trim()
            }
            if (avControl == null && control != null && serviceType?.contains(":AVTransport:") == true) {
                avControl = control
            }
        }
        val path = avControl ?: return null
        val controlUrl = URL(URL(base?.takeIf { it.isNotBlank() } ?: location), path).toString()
        return Renderer(name ?: "TV", location, controlUrl, udn)
    }

    // ---- formatos ----

    /** Cabeceras de una respuesta SSDP, con el nombre en minúsculas. */
    internal fun ssdpHeaders(text: String): Map<String, String> =
        text.split("\r\n", "\n").drop(1).mapNotNull { line ->
            val i = line.indexOf(':')
            if (i <= 0) null else line.substring(0, i).trim().lowercase() to line.substring(i + 1).trim()
        }.toMap()

    /** Metadata DIDL-Lite del ítem que se manda en SetAVTransportURI. */
    internal fun didlLite(url: String, title: String, mime: String): String =
        "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${escape(title)}</dc:title><upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:$mime:*\">${escape(url)}</res></item></DIDL-Lite>"

    /** Texto del primer elemento con ese nombre local (sin prefijo), ya sin escapes. */
    internal fun xmlText(xml: String, localName: String): String? {
        val parser = pullParser(xml)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == localName) return parser.nextText()
        }
        return null
    }

    /** Un parser de [xml] que separa los prefijos de los nombres locales. */
    private fun pullParser(xml: String): XmlPullParser = Xml.newPullParser().apply {
        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        setInput(StringReader(xml))
    }

    /** "H+:MM:SS[.F]" → segundos; -1 si no es un tiempo (p. ej. NOT_IMPLEMENTED). */
    internal fun parseTime(text: String): Int {
        val parts = text.trim().substringBefore('.').split(':')
        if (parts.size != 3) return -1
        val (h, m, s) = parts.map { it.toIntOrNull() ?: return -1 }
        return h * 3600 + m * 60 + s
    }

    /** Segundos → "H:MM:SS", el formato REL_TIME de Seek. */
    internal fun formatTime(seconds: Int): String {
        val s = seconds.coerceAtLeast(0)
        return "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
    }

    private fun escape(text: String): String = text
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")
}
