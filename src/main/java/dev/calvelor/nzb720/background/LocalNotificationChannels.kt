/*
 * Registers the background sync channel that posted notifications use.
 */
package dev.calvelor.nzb720.background

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The app's notification channels; creating an existing channel again changes nothing. */
object LocalNotificationChannels {
    /**
     * The channel id the publisher passes to its builder.
     */
    const val BACKGROUND_SYNC = "background_sync"

    fun create(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(BACKGROUND_SYNC, "Background sync", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Changes found while the app was closed"
            },
        )
    }
}
