/*
 * Turns each LocalSyncNotification into one platform notification. It checks the runtime
 * permission, picks the text from the preview setting read at post time, and posts under the
 * notification's id as tag. Tapping the notification opens the app's launcher activity.
 */
package dev.calvelor.nzb720.background

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import dev.calvelor.nzb720.R
import dev.calvelor.nzb720.features.settings.DesignThemePreferences
import dev.calvelor.nzb720.features.settings.NotificationPreview

/**
 * Posts background sync notifications with the text the privacy setting allows: GENERIC says only
 * that something changed, COUNT_ONLY adds how many items did.
 */
class LocalNotificationPublisher(context: Context) {
    /**
     * Only the application context is kept, so the publisher holds no activity.
     */
    private val context = context.applicationContext

    fun publish(notification: LocalSyncNotification) {
        // Without the runtime permission the platform drops the post anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val text = when (preview()) {
            NotificationPreview.GENERIC -> "Your services have new activity."
            // For a changedEntityCount of 3 this reads "3 items changed on your services."
            NotificationPreview.COUNT_ONLY -> "${notification.changedEntityCount} items changed on your services."
        }
        // With no launch intent, the notification has no tap action.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // Request code 0 makes every post share one PendingIntent, updated in place. Newer
            // platforms require the mutability flag to be chosen explicitly.
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        val posted = Notification.Builder(context, LocalNotificationChannels.BACKGROUND_SYNC)
            .setSmallIcon(R.drawable.ic_widget_orbit)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setWhen(notification.observedAt.toEpochMilli())
            .setShowWhen(true)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The platform keys a notification by tag and id. With the id constant, a post replaces
        // only an earlier one with the same LocalSyncNotification id.
        context.getSystemService(NotificationManager::class.java)?.notify(notification.id, NOTIFICATION_ID, posted)
    }

    /** Read from the settings file at post time, so a change applies to the next notification. */
    private fun preview(): NotificationPreview =
        context.getSharedPreferences(DesignThemePreferences.FILE_NAME, Context.MODE_PRIVATE)
            .getString(KEY_NOTIFICATION_PREVIEW, null)
            ?.let { runCatching { NotificationPreview.valueOf(it) }.getOrNull() }
            ?: NotificationPreview.GENERIC

    private companion object {
        const val NOTIFICATION_ID = 1
        const val KEY_NOTIFICATION_PREVIEW = "notification_preview"
    }
}
