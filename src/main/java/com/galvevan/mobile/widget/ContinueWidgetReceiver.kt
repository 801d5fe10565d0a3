/*
 * Connects the system's widget updates to a ContinueWidget instance, which Glance renders.
 */
package com.galvevan.mobile.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * Home-screen receiver of the "Continuar viendo" widget, declared in the manifest with
 * @xml/continue_widget_info.
 */
class ContinueWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * A new ContinueWidget is created with each receiver instance.
     */
    override val glanceAppWidget: GlanceAppWidget = ContinueWidget()
}
