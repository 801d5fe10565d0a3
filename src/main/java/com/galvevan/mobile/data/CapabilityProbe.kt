/*
 * Detects the device's media playback capabilities by querying hardware video decoders, all audio
 * decoders, the audio encodings that HDMI-type outputs advertise, the default display's HDR types
 * and the FFmpeg extension, then packs the results into a compact JSON object with short keys.
 * probeAndCache is the entry point: it returns the stored JSON when the stored schema version
 * matches, and otherwise runs probe, substitutes a fixed minimal set if probing throws, then
 * persists the result and publishes it in cachedJson. invalidate clears the stored entry so that
 * the next probeAndCache probes again. supportsSurroundOutput is separate from the cache and
 * queries the output devices live on every call.
 */
package com.galvevan.mobile.data

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.view.Display
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import org.json.JSONObject

/**
 * Capability set の検出。
 *
 * デコーダ / オーディオ出力 / ディスプレイを直接問い合わせ、対応コーデック・
 * コンテナ・HDR・最大解像度を JSON にまとめる。
 *
 * 結果は SharedPreferences に 1 行 JSON で永続化。
 */
object CapabilityProbe {

    private const val TAG = "CapabilityProbe"
    private const val PREFS_NAME = "capability_probe"
    /**
     * A missing value reads as 0, which never equals PROBE_SCHEMA_VERSION, so the first run after
     * install or invalidate always probes.
     */
    private const val KEY_VERSION = "schema_version"
    private const val KEY_JSON = "caps_json"

    /**
     * 保存済み JSON のスキーマバージョン。一致しない場合 [probeAndCache] は
     * キャッシュを使わずに取り直す。
     */
    const val PROBE_SCHEMA_VERSION = 5

    /**
     * Volatile makes a value written by probeAndCache on one thread visible to readers on other
     * threads. It stays null until probeAndCache runs in this process, and invalidate does not
     * reset it.
     */
    @Volatile
    var cachedJson: String? = null
        private set

    /**
     * プロセス内メモリ + SharedPreferences 両方に JSON を保持し、後続の
     * [cachedJson] はメモリ上の値を返す。
     *
     * 保存済みのスキーマバージョンが一致しなければ検出し直して上書きする。
     */
    fun probeAndCache(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val storedVersion = prefs.getInt(KEY_VERSION, 0)
        val stored = prefs.getString(KEY_JSON, null)
        // Both conditions must hold, so a matching version with no stored JSON still leads to a
        // fresh probe.
        if (storedVersion == PROBE_SCHEMA_VERSION && stored != null) {
            cachedJson = stored
            Log.i(TAG, "caps=$stored (cached)")
            return stored
        }

        // A failed probe is still stored under the current schema version, so the fallback from
        // fallbackCaps is reused on later launches until invalidate runs or PROBE_SCHEMA_VERSION
        // changes.
        val fresh = runCatching { probe(context).toString() }
            .getOrElse {
                // The fallback lacks the mpeg4, truehd, avc10, avi and mov keys that probe writes,
                // so readers see those keys as absent rather than false.
                Log.w(TAG, "probe failed, emitting empty caps", it)
                fallbackCaps().toString()
            }

        // apply writes to disk asynchronously, so the value is returned and published in memory
        // before the write is guaranteed to finish.
        prefs.edit()
            .putInt(KEY_VERSION, PROBE_SCHEMA_VERSION)
            .putString(KEY_JSON, fresh)
            .apply()
        cachedJson = fresh
        Log.i(TAG, "caps=$fresh (fresh)")
        return fresh
    }

    /** 保存済みの検出結果を破棄する。 */
    fun invalidate(context: Context) {
        // Clearing removes both the version and the JSON. cachedJson keeps its value until
        // probeAndCache runs again.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    private fun probe(context: Context): JSONObject {
        val video = videoSupport()
        val audio = audioSupport(context)
        val hdrDisplay = hdrSupport(context)
        val hdrDecoder = video.hevcHdrProfiles
        // HDR is reported when either source says yes. For example, a display with no HDR types
        // combined with an HEVC decoder that advertises HDR10 still gives hdr=true.
        val hdrPipeline = hdrDisplay || hdrDecoder
        Log.i(TAG, "hdr=$hdrPipeline (display=$hdrDisplay decoder=$hdrDecoder)")
        // The extension check is evaluated once and drives three keys: mpeg4, truehd and avi.
        val hasFfmpegExt = isFfmpegExtensionAvailable()

        return JSONObject().apply {
            put("v", JSONObject().apply {
                put("h264", video.h264)
                put("hevc", video.hevc)
                put("av1", video.av1)
                put("vp9", video.vp9)
                put("mpeg4", hasFfmpegExt)           // FFmpeg extension の有無に従う
            })
            put("hdr", hdrPipeline)
            put("v10", video.tenBit)
            put("avc10", video.avc10)
            put("a", JSONObject().apply {
                put("aac", audio.aac)
                put("ac3", audio.ac3)
                put("eac3", audio.eac3)
                put("dts", audio.dts)
                put("opus", audio.opus)
                put("flac", audio.flac)
                put("truehd", hasFfmpegExt)          // FFmpeg extension の有無に従う
            })
            put("c", JSONObject().apply {
                // All containers except avi are written as true without any probing.
                put("mp4", true)
                put("webm", true)
                put("mkv", true)
                put("ts", true)
                put("avi", hasFfmpegExt)             // FFmpeg extension の有無に従う
                put("mov", true)
            })
            // The maximum comes from hardware decoders only, and videoSupport substitutes
            // 1920x1080 when none reports a size.
            put("max", JSONObject().apply {
                put("w", video.maxWidth)
                put("h", video.maxHeight)
            })
        }
    }

    /**
     * FFmpeg extension が利用可能か。判定は FfmpegLibrary.isAvailable() の static check。
     */
    private fun isFfmpegExtensionAvailable(): Boolean =
        runCatching { FfmpegLibrary.isAvailable() }
            .getOrElse { e ->
                Log.w(TAG, "FfmpegLibrary check failed", e)
                // runCatching catches any Throwable, including a class that fails to load, so the
                // probe treats the extension as absent instead of failing as a whole.
                false
            }

    /**
     * Assumes only H.264, AAC and the four basic containers at 1080p. probeAndCache stores this
     * under the current schema version just like a real result.
     */
    private fun fallbackCaps(): JSONObject = JSONObject().also { obj ->
        obj.put("v", JSONObject().put("h264", true).put("hevc", false).put("av1", false).put("vp9", false))
        obj.put("hdr", false)
        obj.put("v10", false)
        obj.put("a", JSONObject().put("aac", true).put("ac3", false).put("eac3", false).put("dts", false).put("opus", false).put("flac", false))
        obj.put("c", JSONObject().put("mp4", true).put("webm", true).put("mkv", true).put("ts", true))
        obj.put("max", JSONObject().put("w", 1920).put("h", 1080))
    }

    // ─── video ──────────────────────────────────────────────────────────
    private data class VideoCaps(
        val h264: Boolean,
        val hevc: Boolean,
        val av1: Boolean,
        val vp9: Boolean,
        val tenBit: Boolean,
        val avc10: Boolean,
        val hevcHdrProfiles: Boolean,
        val maxWidth: Int,
        val maxHeight: Int,
    )

    /**
     * Each flag becomes true if at least one decoder that passes isHardwareDecoder lists the MIME
     * type. Software decoders contribute neither flags nor sizes.
     */
    private fun videoSupport(): VideoCaps {
        var h264 = false
        var hevc = false
        var av1 = false
        var vp9 = false
        var tenBit = false
        var avc10 = false
        var hevcHdrProfiles = false

        // Max resolution across all *hardware* video decoders. If none
        // reports a usable size we fall back to 1920x1080.
        var maxWidth = 0
        var maxHeight = 0
        /**
         * Encoders are listed alongside decoders, so the next line skips them.
         */
        for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
            if (info.isEncoder) continue
            if (!isHardwareDecoder(info)) continue
            for (mime in info.supportedTypes) {
                when (mime.lowercase()) {
                    MIME_AV1 -> {
                        // Candidates are compared by pixel area, and width and height are kept as
                        // a pair from the same decoder. For example, 4096x2176 (8,912,896 pixels)
                        // replaces 3840x2160 (8,294,400 pixels).
                        updateMax(info, mime) { w, h -> if (w * h > maxWidth * maxHeight) { maxWidth = w; maxHeight = h } }
                        av1 = true
                    }
                    MIME_HEVC -> {
                        // tenBit is derived from HEVC profiles only. High10 for AVC is tracked
                        // separately in avc10.
                        if (hasHevc10Bit(info)) tenBit = true
                        if (hasHevcHdrProfiles(info)) hevcHdrProfiles = true
                        updateMax(info, mime) { w, h -> if (w * h > maxWidth * maxHeight) { maxWidth = w; maxHeight = h } }
                        hevc = true
                    }
                    MIME_H264 -> {
                        if (hasAvcHigh10(info)) avc10 = true
                        updateMax(info, mime) { w, h -> if (w * h > maxWidth * maxHeight) { maxWidth = w; maxHeight = h } }
                        h264 = true
                    }
                    MIME_VP9 -> {
                        updateMax(info, mime) { w, h -> if (w * h > maxWidth * maxHeight) { maxWidth = w; maxHeight = h } }
                        vp9 = true
                    }
                    else -> Unit
                }
            }
        }
        /**
         * This happens when there are no hardware decoders for these four types, or when every
         * capability query failed or reported a non-positive size.
         */
        if (maxWidth == 0 || maxHeight == 0) {
            maxWidth = 1920
            maxHeight = 1080
        }

        return VideoCaps(
            h264 = h264, hevc = hevc, av1 = av1, vp9 = vp9,
            tenBit = tenBit, avc10 = avc10,
            hevcHdrProfiles = hevcHdrProfiles,
            maxWidth = maxWidth, maxHeight = maxHeight,
        )
    }

    /** デコーダが広告する最大幅 / 高さが取れた場合のみ [sink] に渡す。 */
    private inline fun updateMax(info: MediaCodecInfo, mime: String, sink: (Int, Int) -> Unit) {
        // getCapabilitiesForType can throw for some codecs. In that case the decoder contributes
        // no size, and the caller still sets its codec flag.
        val caps = runCatching { info.getCapabilitiesForType(mime) }.getOrNull() ?: return
        val vc = caps.videoCapabilities ?: return
        // Uses the upper bound of the supported range. A failing query becomes 0, which the
        // positive check below filters out.
        val w = runCatching { vc.supportedWidths.upper }.getOrDefault(0)
        val h = runCatching { vc.supportedHeights.upper }.getOrDefault(0)
        if (w > 0 && h > 0) sink(w, h)
    }

    private fun hasAvcHigh10(info: MediaCodecInfo): Boolean {
        val caps = runCatching { info.getCapabilitiesForType(MIME_H264) }.getOrNull() ?: return false
        // A null profileLevels array is treated as empty, which yields false.
        return (caps.profileLevels ?: emptyArray()).any {
            it.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10
        }
    }

    private fun isHardwareDecoder(info: MediaCodecInfo): Boolean {
        // From API 29 the platform flag decides. Earlier releases fall back to the name heuristic
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {  // API 29
            return info.isHardwareAccelerated
        }
        // Names starting with the listed software prefixes, or containing ".sw.", are rejected.
        // For example, "omx.google.h264.decoder" is excluded, while any name not matched by these
        // patterns counts as hardware.
        val n = info.name.lowercase()
        return !n.startsWith("c2.android.") &&
            !n.startsWith("omx.google.") &&
            !n.startsWith("omx.ffmpeg.") &&
            !n.contains(".sw.")
    }

    private fun hasHevc10Bit(info: MediaCodecInfo): Boolean {
        val caps = runCatching { info.getCapabilitiesForType(MIME_HEVC) }.getOrNull() ?: return false
        return (caps.profileLevels ?: emptyArray()).any {
            // The HDR10 and HDR10+ profiles also count here, so any decoder that sets
            // hevcHdrProfiles also sets tenBit.
            it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 ||
                it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10 ||
                it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus
        }
    }

    /** True if the HEVC decoder advertises an HDR10 / HDR10+ profile. */
    private fun hasHevcHdrProfiles(info: MediaCodecInfo): Boolean {
        val caps = runCatching { info.getCapabilitiesForType(MIME_HEVC) }.getOrNull() ?: return false
        return (caps.profileLevels ?: emptyArray()).any {
            it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10 ||
                it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus
        }
    }

    // ─── audio ──────────────────────────────────────────────────────────
    private data class AudioCaps(
        val aac: Boolean,
        val ac3: Boolean,
        val eac3: Boolean,
        val dts: Boolean,
        val opus: Boolean,
        val flac: Boolean,
    )

    /**
     * Unlike videoSupport, this walks every decoder, software included. Any single decoder listing
     * a MIME type is enough to set its flag.
     */
    private fun audioSupport(context: Context): AudioCaps {
        // MediaCodecList では passthrough 経由のコーデックは検出されない。
        // codec ベースと HDMI 出力の passthrough encoding の両方を見て立てる。
        var ac3 = false
        var eac3 = false
        var aac = false
        var dts = false
        var opus = false
        var flac = false
        for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
            if (info.isEncoder) continue
            for (mime in info.supportedTypes) {
                when (mime.lowercase()) {
                    MIME_AAC -> aac = true
                    MIME_AC3 -> ac3 = true
                    MIME_EAC3 -> eac3 = true
                    MIME_OPUS -> opus = true
                    MIME_FLAC -> flac = true
                    in MIME_DTS -> dts = true
                    else -> Unit
                }
            }
        }
        /**
         * The passthrough scan runs in runCatching, so a failure only logs and keeps the flags
         * found from the codec list. It can set ac3, eac3 and dts but never clears them.
         */
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            for (device in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                // HDMI 系デバイスのパススルー encoding を集める。
                val isHdmiLike = device.type == AudioDeviceInfo.TYPE_HDMI
                    || device.type == AudioDeviceInfo.TYPE_HDMI_ARC
                    || device.type == AudioDeviceInfo.TYPE_HDMI_EARC
                if (!isHdmiLike) continue
                // A null encodings array is treated as empty, so that device adds nothing.
                for (enc in device.encodings ?: IntArray(0)) {
                    when (enc) {
                        AudioFormat.ENCODING_AC3 -> ac3 = true
                        AudioFormat.ENCODING_E_AC3 -> eac3 = true
                        // Both DTS and DTS-HD map to the single dts flag, in the same way the
                        // MIME_DTS set groups the DTS MIME types.
                        AudioFormat.ENCODING_DTS,
                        AudioFormat.ENCODING_DTS_HD -> dts = true
                        else -> Unit
                    }
                }
            }
        }.onFailure { Log.w(TAG, "passthrough probe failed", it) }
        return AudioCaps(aac = aac, ac3 = ac3, eac3 = eac3, dts = dts, opus = opus, flac = flac)
    }

    /**
     * 接続中の HDMI 系出力デバイスが 3ch 以上（または passthrough ビットストリーム）を
     * 受け取れるか。
     *
     * 判定経路は 2 種類:
     *   1. `AudioDeviceInfo.channelCounts` に 3 以上
     *   2. `AudioDeviceInfo.encodings` に AC3 / E-AC3 / DTS / DTS-HD が含まれる
     *
     * AudioManager やデバイス一覧が取れない場合、HDMI 系出力が一つも無い場合は true。
     * HDMI 系出力があってどれも surround 非対応なら false。
     */
    fun supportsSurroundOutput(context: Context): Boolean {
        // A missing AudioManager or a failed device query both return true, so playback is not
        // limited when output cannot be inspected.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return true
        val raw = runCatching { am.getDevices(AudioManager.GET_DEVICES_OUTPUTS) }.getOrNull()
            ?: return true
        var seenOutput = false
        for (device in raw) {
            val isHdmiLike = when (device.type) {
                AudioDeviceInfo.TYPE_HDMI,
                AudioDeviceInfo.TYPE_HDMI_ARC,
                AudioDeviceInfo.TYPE_HDMI_EARC,
                -> true
                else -> false
            }
            if (!isHdmiLike) continue
            // Set as soon as one HDMI-type output is found, even if that output then fails both
            // tests.
            seenOutput = true

            // 1) 3ch 以上を直接受け取れる
            if ((device.channelCounts ?: IntArray(0)).any { it > 2 }) return true
            // 2) デバイスが bit-stream passthrough コーデックを広告した
            if ((device.encodings ?: IntArray(0)).any {
                    // A single passthrough encoding is enough. For example, a device reporting
                    // only 2 channels but advertising E-AC3 returns true.
                    it == AudioFormat.ENCODING_AC3 ||
                        it == AudioFormat.ENCODING_E_AC3 ||
                        it == AudioFormat.ENCODING_DTS ||
                        it == AudioFormat.ENCODING_DTS_HD
                }) return true
        }
        // Returns true when no HDMI-type output exists at all, for example with only built-in
        // speakers. Returns false only when HDMI-type outputs exist and none passed either test.
        return !seenOutput
    }

    // ─── HDR detection ──────────────────────────────────────────────────
    // 既定ディスプレイが何らかの HDR 形式を報告するか。
    private fun hdrSupport(context: Context): Boolean {
        // A missing DisplayManager, a missing default display or a failing HDR query each yield
        // false.
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return false
        val display = dm.getDisplay(Display.DEFAULT_DISPLAY) ?: return false
        val caps = runCatching { display.hdrCapabilities }.getOrNull() ?: return false
        // Any reported HDR type counts, without checking which one. An empty or null list yields
        // false.
        return (caps.supportedHdrTypes ?: IntArray(0)).isNotEmpty()
    }

    // ─── constants ──────────────────────────────────────────────────────
    private const val MIME_AAC = MediaFormat.MIMETYPE_AUDIO_AAC
    private const val MIME_FLAC = MediaFormat.MIMETYPE_AUDIO_FLAC
    private const val MIME_OPUS = MediaFormat.MIMETYPE_AUDIO_OPUS
    private const val MIME_AC3 = MediaFormat.MIMETYPE_AUDIO_AC3
    private const val MIME_EAC3 = MediaFormat.MIMETYPE_AUDIO_EAC3
    // DTS family — いずれも同じ dts ビットとして扱う。
    private val MIME_DTS = setOf("audio/vnd.dts", "audio/vnd.dts.hd", "audio/dts")
    /**
     * videoSupport compares these values against the lowercased supportedTypes entries in its when
     * branches.
     */
    private const val MIME_H264 = MediaFormat.MIMETYPE_VIDEO_AVC
    private const val MIME_HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC
    private const val MIME_AV1 = MediaFormat.MIMETYPE_VIDEO_AV1
    private const val MIME_VP9 = MediaFormat.MIMETYPE_VIDEO_VP9
}
