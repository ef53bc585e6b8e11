/*
 * Single-method interface that commits a SharedPreferences editor and reports success as a
 * Boolean.
 */
package dev.calvelor.nzb720.features.settings

import android.content.SharedPreferences

fun interface CheckedPreferenceWriter {
    @Throws(InterruptedException::class)
    fun commit(editor: SharedPreferences.Editor): Boolean
}
