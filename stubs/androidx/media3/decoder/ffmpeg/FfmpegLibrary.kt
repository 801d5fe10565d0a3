package androidx.media3.decoder.ffmpeg

/**
 * Stand-in for media3-decoder-ffmpeg's FfmpegLibrary (the extension is served by no registry
 * here): answers only whether the extension's native library loads.
 */
object FfmpegLibrary {
    @JvmStatic
    fun isAvailable(): Boolean = try {
        System.loadLibrary("ffmpegJNI")
        true
    } catch (e: UnsatisfiedLinkError) {
        false
    }
}
