package com.galvevan.mobile.data

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Client identity of this app. It always resolves to "mobile",
 * whatever device it runs on.
 */
object ClientIdentity {
    private const val TAG = "ClientIdentity"

    /**
     * Volatile, so a value written by resolve is visible to other threads.
     */
    @Volatile
    var clientId: String = "mobile"
        private set

    /**
     * Repeat calls set the same value and log again.
     */
    fun resolve(context: Context) {
        clientId = "mobile"
        Log.i(
            TAG,
            "clientId=mobile (Build.MANUFACTURER='${Build.MANUFACTURER}', Build.MODEL='${Build.MODEL}')",
        )
    }
}
