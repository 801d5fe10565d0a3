package com.galvevan.mobile.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.galvevan.mobile.BuildConfig
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * In-app update, driven by AppUpdateHost: asks the server for the latest version, downloads its
 * APK into the cache (cacheDir/updates, shared through the FileProvider's @xml/file_paths) and
 * hands it to the system installer.
 */
object AppUpdater {

    sealed interface State {
        data object Idle : State
        data object Checking : State
        data class Available(val info: AppLatestResponse) : State
        data class Downloading(val bytesRead: Long, val total: Long) : State
        data class ReadyToInstall(val file: File) : State
        data class Failed(val message: String) : State
    }

    private const val AUTHORITY = "${BuildConfig.APPLICATION_ID}.fileprovider"
    private const val APK_MIME = "application/vnd.android.package-archive"

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    // The server asked by check(); a relative apkUrl is resolved against it.
    @Volatile
    private var baseUrl: String = ""

    /**
     * Offers the update only when the server's version code is newer than this build's. A failed
     * check shows nothing.
     */
    suspend fun check(baseUrl: String) {
        this.baseUrl = GalvevanClient.normalizeUrl(baseUrl)
        _state.value = State.Checking
        val info = try {
            GalvevanClient.create(baseUrl).appLatest()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        _state.value = if (info != null && info.versionCode > BuildConfig.VERSION_CODE) State.Available(info) else State.Idle
    }

    fun dismiss() {
        _state.value = State.Idle
    }

    /** Downloads the APK into the cache, reporting progress as [State.Downloading]. */
    suspend fun download(context: Context, info: AppLatestResponse) {
        _state.value = State.Downloading(0, 0)
        _state.value = try {
            State.ReadyToInstall(withContext(Dispatchers.IO) { fetchApk(context, info) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            State.Failed("No se pudo descargar la actualización (${e.message ?: e.javaClass.simpleName})")
        }
    }

    private fun fetchApk(context: Context, info: AppLatestResponse): File {
        val url = baseUrl.toHttpUrl().resolve(info.apkUrl) ?: error("URL inválida")
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val file = File(dir, "galvevan-update.apk")
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { res ->
            if (!res.isSuccessful) error("HTTP ${res.code}")
            val body = res.body ?: error("sin contenido")
            // -1 when the server sends no length; the dialog then shows an empty bar.
            val total = body.contentLength()
            body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var read = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        read += n
                        _state.value = State.Downloading(read, total)
                    }
                }
            }
        }
        return file
    }

    /** Opens the system installer on [file] through the FileProvider. */
    fun install(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
