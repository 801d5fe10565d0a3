package com.galvevan.mobile.data

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Request signature: HMAC-SHA256, keyed with the app's key, over "timestamp\nMETHOD\nencodedPath",
 * as lowercase hex. Not suspending: it runs inside the OkHttp interceptor. The server computes the
 * same value to check X-App-Signature.
 */
object AppSignature {
    private val KEY = "galvevan-mobile-app-signature-v1".toByteArray(Charsets.UTF_8)

    fun sign(timestampMs: Long, method: String, encodedPath: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(KEY, "HmacSHA256"))
        val bytes = mac.doFinal("$timestampMs\n${method.uppercase()}\n$encodedPath".toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
