/*
 * Stateless startup helpers for the main activity that map graph readiness, bootstrap settings,
 * configuration, launch appearance, bar styling and kind strings to app or platform values.
 * ReportFirstDraw alone holds state: a draw listener that stays registered while its composition
 * is active.
 */
package dev.calvelor.nzb720

import android.content.res.Configuration
import android.view.ViewTreeObserver
import androidx.activity.SystemBarStyle
import androidx.annotation.StyleRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalView
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.ui.LaunchAppearance
import dev.calvelor.nzb720.features.settings.BootstrapSettingsSnapshot
import dev.calvelor.nzb720.features.settings.SettingsState
import dev.calvelor.nzb720.integration.OperationalGraphReadiness
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import java.util.Locale

/** Initializes the operational graph; anything short of ready requires recovery. */
internal suspend fun OperationalUiDependencies.resolveStartupMigration(): StartupMigrationOutcome = when (initializeOperational()) {
    is OperationalGraphReadiness.Ready -> StartupMigrationOutcome.Complete
    else -> {
        // Every non-Ready state yields the same fixed message, so callers can't tell failure kinds
        // apart from it.
        StartupMigrationOutcome.RecoveryRequired(
            "Cached content is available; network configuration is temporarily unavailable."
        )
    }
}

@Composable
internal fun ReportFirstDraw(onDrawn: () -> Unit) {
    val view = LocalView.current
    // Lets the long-lived listener call the newest onDrawn without re-registering when the caller
    // passes a new lambda.
    val currentOnDrawn by rememberUpdatedState(onDrawn)
    DisposableEffect(view) {
        // OnDrawListener fires every frame, so this flag limits the callback to once per
        // registration and resets only when the view changes and the effect restarts.
        var reported = false
        val listener = ViewTreeObserver.OnDrawListener {
            if (!reported) {
                reported = true
                // Posted so onDrawn runs after the draw pass rather than inside the listener.
                view.post {
                    currentOnDrawn()
                }
            }
        }
        view.viewTreeObserver.addOnDrawListener(listener)
        onDispose {
            // Removing a listener from a dead observer throws, so removal is skipped once the
            // observer is no longer alive.
            if (view.viewTreeObserver.isAlive) {
                view.viewTreeObserver.removeOnDrawListener(listener)
            }
        }
    }
}

/**
 * Only these four fields are replaced; copy keeps every other field of the receiver.
 */
internal fun SettingsState.withBootstrap(bootstrap: BootstrapSettingsSnapshot): SettingsState =
    copy(
        designTheme = bootstrap.designTheme,
        theme = bootstrap.theme,
        dynamicColor = bootstrap.dynamicColor,
        appLock = bootstrap.appLock
    )

internal fun Configuration.isNightMode(): Boolean =
    uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

@StyleRes
internal fun LaunchAppearance.themeResource(): Int = when (this) {
    LaunchAppearance.NEUTRAL_LIGHT,
    LaunchAppearance.NEUTRAL_DARK -> R.style.Theme_Nzb720_Neutral
    LaunchAppearance.ORBITAL_DARK -> R.style.Theme_Nzb720_Orbital
    LaunchAppearance.PRINTED_LIGHT -> R.style.Theme_Nzb720_Printed
    LaunchAppearance.SOFT_LIGHT -> R.style.Theme_Nzb720_Soft
}

fun transparentSystemBarStyle(darkTheme: Boolean): SystemBarStyle =
    if (darkTheme) {
        SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
    } else {
        SystemBarStyle.light(
            android.graphics.Color.TRANSPARENT,
            android.graphics.Color.argb(0x66, 0x00, 0x00, 0x00)
        )
    }

/**
 * Lowercases with Locale.ROOT, so 'Movie' and 'MOVIE' both give MOVIE on any device locale;
 * unrecognized strings return null.
 */
internal fun String.toItemKind(): ItemKind? = when (lowercase(Locale.ROOT)) {
    "host" -> ItemKind.HOST
    "download" -> ItemKind.DOWNLOAD
    "movie" -> ItemKind.MOVIE
    "album" -> ItemKind.ALBUM
    "series" -> ItemKind.SERIES
    "season" -> ItemKind.SEASON
    "episode" -> ItemKind.EPISODE
    "container" -> ItemKind.CONTAINER
    "book" -> ItemKind.BOOK
    "author" -> ItemKind.AUTHOR
    "request" -> ItemKind.REQUEST
    "virtual-machine" -> ItemKind.VIRTUAL_MACHINE
    "indexer" -> ItemKind.INDEXER
    "artist" -> ItemKind.ARTIST
    else -> null
}
