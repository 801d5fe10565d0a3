/**
 * Stand-in for the Galvevan media server: the media it serves to players, renderers and the
 * updater (title files with byte ranges, a generated MPEG-TS live stream and its HLS playlist,
 * WebVTT subtitles, poster images, the update APK). Fetched without the app's signed headers.
 */
package com.galvevan.stub

import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

internal object Media {
    private val titleFile = Regex("^/api/v1/streams/(media|trailer)/(\\d+)\\.mkv$")
    private val subtitle = Regex("^/api/v1/streams/subtitles/(\\d+)/(\\d+)\\.vtt$")
    private val liveTs = Regex("^/api/v1/livetv/stream/(\\d+)\\.ts$")
    private val liveHls = Regex("^/api/v1/livetv/cast/(\\d+)/index\\.m3u8$")

    /** Answers [ex] when its path is media; false for API paths. */
    fun serve(ex: HttpExchange, st: StubState, baseUrl: String): Boolean {
        val path = ex.requestURI.rawPath
        val token = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("token=") }?.substringAfter('=')
            ?: ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        fun authorize() {
            if (token == null || (st.tokens[token] == null && st.mediaTokens[token] == null)) throw HttpError(401, "unauthorized")
        }
        when {
            path.startsWith("/t/p/") -> send(ex, png, "image/png")
            path == "/api/v1/app/apk" -> send(ex, st.apkBytes, "application/vnd.android.package-archive")
            titleFile.matches(path) -> {
                authorize()
                st.item(titleFile.find(path)!!.groupValues[2].toLong())?.takeIf { it.playable } ?: throw HttpError(404, "not_found")
                send(ex, mediaBytes(st) ?: throw HttpError(404, "no_media_file"), "video/x-matroska")
            }
            subtitle.matches(path) -> {
                authorize()
                val (id, n) = subtitle.find(path)!!.destructured
                val s = st.item(id.toLong())?.subtitles?.getOrNull(n.toInt() - 1) ?: throw HttpError(404, "not_found")
                send(ex, "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\n${s.title ?: s.language}\n".toByteArray(), "text/vtt")
            }
            liveTs.matches(path) -> {
                authorize()
                val ch = st.channel(liveTs.find(path)!!.groupValues[1].toLong()) ?: throw HttpError(404, "not_found")
                val busy = st.liveSessions.filter { it.stoppedAt == null }.map { it.channelId }.toSet()
                if (ch.id !in busy && busy.size >= st.liveTuners) throw HttpError(503, "Todos los sintonizadores están ocupados")
                send(ex, ts, "video/mp2t")
            }
            liveHls.matches(path) -> {
                authorize()
                val id = liveHls.find(path)!!.groupValues[1]
                st.channel(id.toLong()) ?: throw HttpError(404, "not_found")
                val list = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                    "#EXTINF:10.0,\n${baseUrl}api/v1/livetv/stream/$id.ts?token=$token\n"
                send(ex, list.toByteArray(), "application/vnd.apple.mpegurl")
            }
            else -> return false
        }
        return true
    }

    fun mediaBytes(st: StubState): ByteArray? = cache.getOrPut(st.mediaResource) {
        Media::class.java.getResourceAsStream(st.mediaResource)?.use { it.readBytes() } ?: return null
    }

    fun mediaSize(st: StubState): Long = mediaBytes(st)?.size?.toLong() ?: 0

    private val cache = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

    /** Whole body, or the asked byte range (206). */
    private fun send(ex: HttpExchange, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val m = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
        var start = 0; var end = bytes.size - 1; var status = 200
        if (m != null) {
            val (a, b) = m.destructured
            if (a.isEmpty()) start = maxOf(0, bytes.size - (b.toIntOrNull() ?: 0))
            else { start = a.toLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt(); if (b.isNotEmpty()) end = minOf(end, b.toLong().toInt()) }
            if (start >= bytes.size || start > end) {
                ex.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
                ex.sendResponseHeaders(416, -1)
                return
            }
            ex.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
            status = 206
        }
        val len = end - start + 1
        if (ex.requestMethod.equals("HEAD", true)) { ex.sendResponseHeaders(status, -1); return }
        ex.sendResponseHeaders(status, len.toLong())
        ex.responseBody.use { it.write(bytes, start, len) }
    }

    val png: ByteArray by lazy {
        val img = BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 2) for (y in 0 until 3) img.setRGB(x, y, 0xFF7A1A)
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** A small zip named like an APK, carrying the release it stands for. */
    fun apk(r: AppRelease): ByteArray = ByteArrayOutputStream().also { bos ->
        ZipOutputStream(bos).use { z ->
            z.putNextEntry(ZipEntry("AndroidManifest.xml").apply { time = 315_532_800_000L })
            z.write("versionCode=${r.versionCode}\nversionName=${r.versionName}\n".toByteArray())
            z.closeEntry()
        }
    }.toByteArray()

    /** About 10 s of MPEG-TS: PAT, PMT and PES packets of ADTS AAC (silent stereo frames). */
    val ts: ByteArray by lazy {
        val out = ByteArrayOutputStream()
        val cc = IntArray(0x2000)
        fun packets(pid: Int, data: ByteArray, pcr: Long?) {
            var off = 0; var first = true
            while (first || off < data.size) {
                var af = if (first && pcr != null) 7 else -1 // bytes after the adaptation length byte
                val afTotal = if (af >= 0) af + 1 else 0
                val n = minOf(184 - afTotal, data.size - off)
                val stuff = 184 - afTotal - n
                if (stuff > 0) af = if (af < 0) stuff - 1 else af + stuff
                out.write(0x47)
                out.write((if (first) 0x40 else 0) or (pid shr 8 and 0x1F)); out.write(pid and 0xFF)
                out.write((if (af >= 0) 0x30 else 0x10) or cc[pid]); cc[pid] = (cc[pid] + 1) and 0x0F
                if (af >= 0) {
                    out.write(af)
                    if (af > 0) {
                        var left = af - 1
                        if (first && pcr != null) {
                            out.write(0x10)
                            out.write(byteArrayOf((pcr shr 25).toByte(), (pcr shr 17).toByte(), (pcr shr 9).toByte(),
                                (pcr shr 1).toByte(), ((pcr and 1) shl 7 or 0x7E).toByte(), 0))
                            left -= 6
                        } else out.write(0x00)
                        repeat(left) { out.write(0xFF) }
                    }
                }
                out.write(data, off, n); off += n; first = false
            }
        }
        fun section(body: ByteArray): ByteArray {
            var crc = -1
            for (b in body) {
                crc = crc xor ((b.toInt() and 0xFF) shl 24)
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
            }
            return byteArrayOf(0) + body + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
        }
        val pat = section(byteArrayOf(0x00, 0xB0.toByte(), 0x0D, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0x00, 0x01, 0xF0.toByte(), 0x00))
        val pmt = section(byteArrayOf(0x02, 0xB0.toByte(), 0x12, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0xE1.toByte(), 0x01,
            0xF0.toByte(), 0x00, 0x0F, 0xE1.toByte(), 0x01, 0xF0.toByte(), 0x00))
        val silent = byteArrayOf(0x21, 0x00, 0x49, 0x90.toByte(), 0x02, 0x19, 0x00, 0x23, 0x80.toByte())
        val len = 7 + silent.size
        val adts = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x4C, (0x80 or (len shr 11 and 3)).toByte(),
            (len shr 3).toByte(), ((len and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()) + silent
        var pts = 126_000L
        for (pes in 0 until 118) {
            if (pes % 12 == 0) { packets(0, pat, null); packets(0x1000, pmt, null) }
            val payload = ByteArrayOutputStream().apply { repeat(4) { write(adts) } }.toByteArray()
            val p = byteArrayOf((0x21L or (pts shr 29 and 0x0E)).toByte(), (pts shr 22).toByte(),
                (0x01L or (pts shr 14 and 0xFE)).toByte(), (pts shr 7).toByte(), (0x01L or (pts shl 1 and 0xFE)).toByte())
            val pesLen = 3 + p.size + payload.size
            val header = byteArrayOf(0, 0, 1, 0xC0.toByte(), (pesLen shr 8).toByte(), pesLen.toByte(), 0x80.toByte(), 0x80.toByte(), 5)
            packets(0x101, header + p + payload, pts - 9_000)
            pts += 4 * 1920
        }
        out.toByteArray()
    }
}
