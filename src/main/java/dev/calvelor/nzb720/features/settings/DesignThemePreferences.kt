package dev.calvelor.nzb720.features.settings

import android.content.Context
import android.content.SharedPreferences

import dev.calvelor.nzb720.core.ui.DesignTheme

/**
 * Synchronously reads the user's stored design-theme selection from the
 * local preferences file.
 */
object DesignThemePreferences {
    const val FILE_NAME = "nzb720.local.settings"
    /**
     * The key carries a version suffix, so a changed encoding can use a new key without misreading
     * old values.
     */
    const val KEY = "design_theme_id_v1"

    /** Reads the stored selection, decoded by [decodeDesignThemeSelection]. */
    fun read(context: Context): DesignTheme? =
        read(context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE))

    /**
     * A missing key passes null to the decoder, which decides the default theme.
     */
    internal fun read(preferences: SharedPreferences): DesignTheme? =
        decodeDesignThemeSelection(preferences.getString(KEY, null))
}
