/*
 * On every launcher update, reads the stored snapshot through UpcomingMediaWidgetRuntime and draws
 * all requested widget ids with a fresh renderer. A missing or unreadable store gives a null
 * snapshot, which renders as empty.
 */
package dev.calvelor.nzb720.features.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Renders the last stored snapshot whenever the launcher asks for an update. */
class UpcomingMediaWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        UpcomingMediaWidgetRenderer().render(context, appWidgetManager, appWidgetIds, UpcomingMediaWidgetRuntime.read())
    }
}
