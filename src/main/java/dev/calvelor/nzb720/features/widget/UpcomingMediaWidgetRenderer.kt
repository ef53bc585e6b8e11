/*
 * Builds one RemoteViews and applies it to every requested widget id. The background and text
 * colors come from the saved design theme, followed by a title, one line per item with its due
 * day, and a tap target for the whole widget. Due days come from the injected Clock and its zone,
 * so a fixed clock fixes "today".
 */
package dev.calvelor.nzb720.features.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import dev.calvelor.nzb720.R
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.core.ui.IntrinsicLuminance
import dev.calvelor.nzb720.features.settings.DesignThemePreferences
import java.time.Clock
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Draws the widget in the chosen design theme. Only titles and due days are shown, and a tap
 * opens the soonest item through the app's own deep link.
 */
class UpcomingMediaWidgetRenderer(
    private val clock: Clock = Clock.systemDefaultZone(),
) {
    fun render(
        context: Context,
        manager: AppWidgetManager,
        appWidgetIds: IntArray,
        snapshot: UpcomingMediaWidgetSnapshot?,
    ) {
        // Without a saved theme, the orbital console theme is used.
        val theme = DesignThemePreferences.read(context) ?: DesignTheme.ORBITAL_CONSOLE
        val light = theme.intrinsicLuminance == IntrinsicLuminance.LIGHT
        // A null snapshot renders the same as an empty one.
        val items = snapshot?.items.orEmpty()
        val views = RemoteViews(context.packageName, R.layout.upcoming_media_widget).apply {
            setInt(R.id.widget_root, "setBackgroundResource", theme.background())
            // Light themes get dark text, and every other theme gets light text.
            setTextColor(R.id.widget_title, if (light) 0xFF1B1B1F.toInt() else 0xFFFFFFFF.toInt())
            setTextColor(R.id.widget_detail, if (light) 0xFF44474E.toInt() else 0xFFC8D0DC.toInt())
            setTextViewText(R.id.widget_title, context.getString(R.string.upcoming_media_widget_name))
            setTextViewText(
                R.id.widget_detail,
                if (items.isEmpty()) "No upcoming movies or episodes"
                else items.joinToString("\n") { "${it.title} · ${dueLabel(it)}" },
            )
            // Only the first item is reachable from a tap. With no items, the tap opens the app's
            // launch screen.
            setOnClickPendingIntent(R.id.widget_root, openIntent(context, items.firstOrNull()))
        }
        manager.updateAppWidget(appWidgetIds, views)
    }

    private fun dueLabel(item: UpcomingMediaWidgetItem): String {
        // Both sides are compared as calendar days in the clock's zone, so an item due late
        // tonight still reads "Today". Every other day, past days included, prints as a short
        // weekday, day and month in the default locale.
        val today = LocalDate.now(clock)
        val day = item.dueAt.atZone(clock.zone).toLocalDate()
        return when (day) {
            today -> "Today"
            today.plusDays(1) -> "Tomorrow"
            else -> day.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))
        }
    }

    private fun openIntent(context: Context, item: UpcomingMediaWidgetItem?): PendingIntent {
        val intent = if (item == null) {
            // If the package has no launch intent, an empty Intent is used.
            context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        } else {
            Intent(
                Intent.ACTION_VIEW,
                Uri.Builder()
                    .scheme("nzb720")
                    .authority(item.serviceRoute)
                    .appendPath(item.kind.name.lowercase(Locale.ROOT))
                    .appendPath(item.localServiceId)
                    .appendPath(item.remoteId)
                    .build(),
            ).setPackage(context.packageName)
        }
        // FLAG_IMMUTABLE stops other apps from changing the intent. FLAG_UPDATE_CURRENT makes an
        // existing matching PendingIntent take this intent's extras.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The when is exhaustive, so adding a design theme fails to compile until it gets a widget
     * background here.
     */
    private fun DesignTheme.background(): Int = when (this) {
        DesignTheme.ORBITAL_CONSOLE -> R.drawable.widget_background_orbital
        DesignTheme.PRINTED_CONTROL_SHEET -> R.drawable.widget_background_printed
        DesignTheme.SOFT_UTILITY -> R.drawable.widget_background_soft
    }
}
