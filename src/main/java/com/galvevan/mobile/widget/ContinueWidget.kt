/*
 * Renders a home-screen widget that lists recently cached titles. provideGlance reads the cached
 * list, keeps at most three entries and fetches a thumbnail for each one first. Only then does it
 * pass the list and a map of bitmaps keyed by item id to WidgetBody for composition. WidgetBody
 * draws a header, then either a hint when the list is empty or one tappable row per item that
 * launches MainActivity with that item's id. loadThumb turns a backdrop path into a bitmap or
 * null, and rows without a bitmap fall back to a bundled drawable.
 */
package com.galvevan.mobile.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceComposable
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import coil.ImageLoader
import coil.request.ImageRequest
import com.galvevan.mobile.MainActivity
import com.galvevan.mobile.R
import com.galvevan.mobile.data.WidgetCache
import com.galvevan.mobile.data.WidgetItem
import com.galvevan.mobile.data.tmdbImageUrl
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnDeepBlack
import com.galvevan.mobile.ui.theme.KnMutedGray

/**
 * "Continuar viendo" widget: up to 3 cached titles with thumbnails, each
 * row opening [MainActivity] on that title.
 */
class ContinueWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // A throwing cache read is treated like an empty cache, so the widget shows the hint text
        // instead of failing to render; take(3) caps the rows, e.g. five cached items yield the
        // first three in cache order.
        val items = runCatching { WidgetCache.load(context) }.getOrElse { emptyList() }
            .take(3)
        // Pre-fetch each thumbnail bitmap outside the composition (Coil
        // `execute` is suspend). Null → the kn_mark placeholder image.
        val posters = buildMap<Long, Bitmap?> {
            // Keyed by id, so two items sharing an id keep only the later thumbnail and both rows
            // show it; a null value is stored too, which the body reads the same as a missing key.
            for (item in items) put(item.id, loadThumb(context, item.backdropPath))
        }
        // Composition only reads the already-loaded list and map and does no I/O.
        provideContent { WidgetBody(context, items, posters) }
    }

    @GlanceComposable
    @Composable
    private fun WidgetBody(context: Context, items: List<WidgetItem>, posters: Map<Long, Bitmap?>) {
        Column(
            GlanceModifier
                .fillMaxSize()
                .background(ColorProvider(KnDeepBlack))
                .cornerRadius(20.dp)
                .padding(14.dp),
        ) {
            Text(
                text = "Continuar viendo",
                style = TextStyle(
                    color = ColorProvider(KnBrandOrange),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            Spacer(GlanceModifier.height(8.dp))
            // An empty list here means the cache was empty, unreadable, or failed to load.
            if (items.isEmpty()) {
                Text(
                    text = "Abrí Galvevan para cargar tus títulos",
                    style = TextStyle(color = ColorProvider(KnMutedGray), fontSize = 12.sp),
                )
            } else {
                items.forEach { item ->
                    // Open the app on this specific title.
                    val intent = Intent(context, MainActivity::class.java).apply {
                        action = Intent.ACTION_VIEW
                        // The receiving activity reads the title's id from this Long extra under
                        // this exact key, so both sides must use the same string.
                        putExtra("galvevan.openItemId", item.id)
                        // NEW_TASK is required when an activity is started from a non-activity
                        // context such as a widget; CLEAR_TOP drops any activities stacked above
                        // an existing MainActivity in that task.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    // The whole row is the tap target, so tapping either the thumbnail or the text
                    // opens the same title.
                    Row(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clickable(actionStartActivity(intent)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Both branches use the same 68×40 size so rows stay aligned whether or
                        // not a thumbnail loaded.
                        val poster = posters[item.id]
                        if (poster != null) {
                            Image(
                                provider = ImageProvider(poster),
                                contentDescription = item.title,
                                modifier = GlanceModifier.size(68.dp, 40.dp).cornerRadius(8.dp),
                            )
                        } else {
                            Image(
                                provider = ImageProvider(R.drawable.kn_mark),
                                contentDescription = item.title,
                                modifier = GlanceModifier.size(68.dp, 40.dp).cornerRadius(8.dp),
                            )
                        }
                        Spacer(GlanceModifier.width(10.dp))
                        // defaultWeight gives the text column all the width left after the
                        // thumbnail and spacer, and maxLines = 1 keeps long titles from growing
                        // the row.
                        Column(modifier = GlanceModifier.defaultWeight()) {
                            Text(
                                text = item.title,
                                style = TextStyle(
                                    color = ColorProvider(Color.White),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium,
                                ),
                                maxLines = 1,
                            )
                            // A progress of 0 or less hides the line, so an unstarted title shows
                            // only its name.
                            if (item.progressPct > 0) {
                                Text(
                                    text = "${item.progressPct}% visto",
                                    style = TextStyle(
                                        color = ColorProvider(KnMutedGray),
                                        fontSize = 10.sp,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    private suspend fun loadThumb(context: Context, backdropPath: String?): Bitmap? {
        // A null URL from tmdbImageUrl returns early and skips the network request entirely.
        val url = tmdbImageUrl(backdropPath, "w300") ?: return null
        return runCatching {
            // allowHardware off so the decoded bitmap can be handed to the
            // widget host; any failure yields null.
            val loader = ImageLoader(context)
            // A new ImageLoader is built on each call, so every thumbnail gets its own loader; a
            // result that is not a BitmapDrawable falls through to null and the placeholder.
            val request = ImageRequest.Builder(context).data(url).allowHardware(false).build()
            (loader.execute(request).drawable as? BitmapDrawable)?.bitmap
        }.getOrNull()
    }
}
