/*
 * Builds the Retrofit API for a server URL, with one interceptor that shapes every request before
 * the BASIC logging interceptor sees it. The interceptor adds fixed identity headers, an optional
 * device id and capabilities header taken from caches on each call, and the bearer token captured
 * when create ran. It then stamps and signs the request, logs a short fingerprint of the auth
 * header, and sends it on. A changed token needs a new create call, while cache updates apply to
 * the next request.
 */
package com.galvevan.mobile.data

import android.util.Base64
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object GalvevanClient {
    fun normalizeUrl(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return ""
        val withScheme = if (t.startsWith("http://", true) || t.startsWith("https://", true)) t else "http://$t"
        return if (withScheme.endsWith("/")) withScheme else "$withScheme/"
    }

    fun create(baseUrl: String, token: String? = null): GalvevanApi {
        val log = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        val okHttp = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val r = chain.request().newBuilder()
                    .header("Accept", "application/json")
                    .header("X-Galvevan-Client", ClientIdentity.clientId)
                DeviceIdentity.cachedIdOrNull()?.let { r.header("X-Galvevan-Device-Id", it) }
                // Cached capabilities JSON, sent as unpadded URL-safe base64.
                CapabilityProbe.cachedJson?.let { json ->
                    val encoded = Base64.encodeToString(
                        json.toByteArray(Charsets.UTF_8),
                        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                    )
                    r.header("X-Galvevan-Caps", encoded)
                }
                // An empty token sends no Authorization header, the same as a null one.
                if (!token.isNullOrEmpty()) {
                    r.header("Authorization", "Bearer $token")
                }
                val unsigned = r.build()
                val ts = System.currentTimeMillis()
                // The signature gets only the timestamp, method and encoded path, so query and
                // body are not passed to it. It is made after the first build, so the timestamp
                // and signature headers are not among its inputs.
                val sig = AppSignature.sign(ts, unsigned.method, unsigned.url.encodedPath)
                val signed = unsigned.newBuilder()
                    .header("X-Galvevan-Timestamp", ts.toString())
                    .header("X-App-Signature", sig)
                    .build()
                // Log every call with only the last 12 chars of the
                // Authorization header, never the full value.
                val auth = signed.header("Authorization")
                // Only the final 12 characters of "Bearer <token>" reach the log, and "(no-auth)"
                // is logged when no token is set.
                val authFp = auth?.takeLast(12) ?: "(no-auth)"
                Log.i(
                    "GalvevanClient",
                    "→ ${signed.method} ${signed.url.encodedPath} authFp=$authFp"
                )
                chain.proceed(signed)
            }
            .addInterceptor(log)
            .build()
        return Retrofit.Builder()
            .baseUrl(normalizeUrl(baseUrl))
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(GalvevanApi::class.java)
    }
}
