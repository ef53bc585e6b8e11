/*
 * Keeps placed widgets in step with data. update stores a snapshot before rendering it.
 * refreshAppearance renders whatever the store returns, which may be null.
 */
package dev.calvelor.nzb720.features.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import java.time.Clock

class UpcomingMediaWidgetUpdater(
    private val context: Context,
    private val store: UpcomingMediaWidgetStore,
    private val clock: Clock = Clock.systemDefaultZone(),
) {
    fun update(snapshot: UpcomingMediaWidgetSnapshot) {
        store.write(snapshot)
        render(snapshot)
    }

    fun refreshAppearance() {
        render(store.read())
    }

    private fun render(snapshot: UpcomingMediaWidgetSnapshot?) {
        val applicationContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(applicationContext)
        val component = ComponentName(applicationContext, UpcomingMediaWidgetProvider::class.java)
        val ids = manager.getAppWidgetIds(component)
        // With no placed widgets, nothing is drawn, though update has already stored the snapshot.
        if (ids.isEmpty()) return
        UpcomingMediaWidgetRenderer(clock).render(applicationContext, manager, ids, snapshot)
    }
}
