/*
 * Opens the app database once to create it, then forces the file's SQLite user_version one past
 * Nzb720Schema.VERSION, and expects the next open to refuse it.
 */
package dev.calvelor.nzb720.core.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Nzb720DatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun freshInstallCreatesTheCurrentSchemaAndRefusesADowngrade() {
        Nzb720Database(context).use { database ->
            database.writableDatabase.rawQuery("SELECT value FROM schema_meta WHERE key = ?", arrayOf("schema_version")).use {
                it.moveToFirst()
                assertEquals(Nzb720Schema.VERSION.toString(), it.getString(0))
            }
        }
        context.getDatabasePath(Nzb720Database.DEFAULT_DATABASE_NAME).let { path ->
            android.database.sqlite.SQLiteDatabase.openDatabase(path.path, null, 0).use { it.version = Nzb720Schema.VERSION + 1 }
        }
        assertThrows(IllegalStateException::class.java) { Nzb720Database(context).writableDatabase }
    }
}
