/*
 * Compares the highest item id on the server with the highest id seen on the previous run, and
 * posts notifications for items added since then. doWork loads the session, reads the stored
 * baseline from its own DataStore and fetches movie and tv items. On the first run it only records
 * the baseline. On later runs it keeps items above the baseline, collapses entries that share a
 * title key into one, and notifies the three newest plus a summary. The baseline advances at the
 * end whenever any items were fetched.
 */
package com.galvevan.mobile.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Separate DataStore file for new-release state.
private val Context.newReleasesStore by preferencesDataStore(name = "new_releases")

/**
 * Checks for newly-added items (fresh [MediaItem.id]s) and posts a notification
 * for each of the three newest, plus one summing up the rest. distinctBy dedups the
 * movie/tv feeds on the derived title key (seriesTmdbId ?: tmdbId ?: id).
 */
class NewReleasesWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Without a saved session there is nothing to check, so the run counts as done and the
        // baseline stays as it is.
        val session = SessionStore(applicationContext).load() ?: return Result.success()
        val prefs = applicationContext.newReleasesStore
        val lastSeen = prefs.data.map { it[KEY_LAST_MAX_ID] }.first()

        val allItems = runCatching {
            val api = GalvevanClient.create(session.serverUrl, session.token)
            // Each feed failure becomes an empty list, so only an exception outside these two
            // calls, such as one from building the client, leads to a retry.
            val movies = runCatching { api.itemsByType("movie", 5000) }.getOrDefault(emptyList())
            val shows = runCatching { api.itemsByType("tv", 5000) }.getOrDefault(emptyList())
            movies + shows
        }.getOrElse { return Result.retry() }

        // When both feeds are empty, including when both failed, the run ends without touching the
        // baseline.
        if (allItems.isEmpty()) return Result.success()
        val maxSeen = allItems.maxOf { it.id }

        // A null baseline means the first run: nothing is notified, so the existing catalogue is
        // not announced, and only the max id is stored.
        if (lastSeen != null) {
            // distinctBy keeps the first item for each key in fetch order, and the survivors are
            // then ordered newest first, so two new episodes of one series produce one entry.
            val newItems = allItems
                .filter { it.id > lastSeen }
                .distinctBy { it.seriesTmdbId ?: it.tmdbId ?: it.id }
                .sortedByDescending { it.id }
            // Without permission nothing is posted, yet the baseline still advances below, so
            // these items are not announced on a later run.
            if (newItems.isNotEmpty() && hasNotificationPermission(applicationContext)) {
                ensureChannel(applicationContext)
                val nm = applicationContext.getSystemService(NotificationManager::class.java)
                newItems.take(3).forEachIndexed { idx, item ->
                    val title = item.displayTitle.ifBlank { "Nuevo título" }
                    val prefix = if (item.seriesTmdbId != null) "Nuevos episodios: " else "Se agregó: "
                    val launch = applicationContext.packageManager
                        .getLaunchIntentForPackage(applicationContext.packageName)
                        ?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                    val pending = launch?.let {
                        PendingIntent.getActivity(
                            applicationContext, item.id.toInt(), it,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    }
                    val notif = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_notify_more)
                        .setContentTitle("Nuevo en Galvevan")
                        .setContentText(prefix + title)
                        .setAutoCancel(true)
                        .apply { if (pending != null) setContentIntent(pending) }
                        .build()
                    // Ids 4200 to 4202 are fixed slots, so a later run replaces earlier
                    // notifications instead of stacking them.
                    nm?.notify(NOTIF_BASE_ID + idx, notif)
                }
                // With 5 new titles, three get their own notification and id 4203 says "Y 2
                // títulos más"; the s is dropped when only one title remains.
                if (newItems.size > 3) {
                    val more = newItems.size - 3
                    val s = if (more > 1) "s" else ""
                    val notif = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_notify_more)
                        .setContentTitle("Nuevo en Galvevan")
                        .setContentText("Y $more título$s más")
                        .setAutoCancel(true)
                        .build()
                    nm?.notify(NOTIF_BASE_ID + 3, notif)
                }
            }
        }

        prefs.edit { it[KEY_LAST_MAX_ID] = maxSeen }
        return Result.success()
    }

    private fun hasNotificationPermission(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val ch = NotificationChannel(CHANNEL_ID, "Estrenos", NotificationManager.IMPORTANCE_DEFAULT)
        ch.description = "Avisos cuando se agregan películas o series"
        nm.createNotificationChannel(ch)
    }

    companion object {
        const val WORK_NAME = "new-releases-check"
        private const val CHANNEL_ID = "estrenos"
        private const val NOTIF_BASE_ID = 4200
        private val KEY_LAST_MAX_ID = longPreferencesKey("last_seen_max_item_id")
    }
}
