/*
 * Writes one service row through the Room DAO and closes the database. It then reopens the
 * database with PresentationDatabase.create and expects an equal row back by id.
 */
package dev.calvelor.nzb720.core.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.core.storage.presentation.PresentationDatabase
import dev.calvelor.nzb720.core.storage.presentation.ServicePublicEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresentationDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun theRoomSchemaValidatesAndKeepsRowsAcrossAReopen() = runBlocking {
        val service = ServicePublicEntity("svc-1", "RADARR", "Movies", true, "OK", "g1", false, null, null, "fp")
        PresentationDatabase.create(context).let { database ->
            database.configurationDao().upsertService(service)
            // Closed before the second create, so the read comes from the file rather than from an
            // open instance.
            database.close()
        }
        PresentationDatabase.create(context).let { database ->
            assertEquals(service, database.configurationDao().service("svc-1"))
            database.close()
        }
    }
}
