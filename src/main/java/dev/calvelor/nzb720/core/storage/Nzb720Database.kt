/*
 * Opens the app's SQLite database at schema version 7 and turns on foreign-key enforcement for
 * every connection. A new database gets each statement from Nzb720Schema.createStatements. An
 * older one is migrated inside a transaction, and a newer one is refused.
 */
package dev.calvelor.nzb720.core.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class Nzb720Database(
    context: Context,
    databaseName: String = DEFAULT_DATABASE_NAME,
) : SQLiteOpenHelper(context.applicationContext, databaseName, null, 7) {
    override fun onConfigure(database: SQLiteDatabase) {
        super.onConfigure(database)
        // onConfigure runs on each open before create or upgrade, so these steps already enforce
        // constraints.
        database.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(database: SQLiteDatabase) {
        // Statements run in list order, so each table must come after any table it references.
        for (statement in Nzb720Schema.createStatements) {
            database.execSQL(statement)
        }
    }

    override fun onUpgrade(
        database: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int,
    ) {
        // If migrate throws, the transaction is rolled back.
        database.transaction { sql ->
            Nzb720Schema.migrate(oldVersion, newVersion, sql::execSQL)
        }
    }

    override fun onDowngrade(
        database: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int,
    ) {
        // Opening a database written by a newer schema version fails with this exception.
        throw IllegalStateException("Database downgrade is not supported")
    }

    companion object {
        const val DEFAULT_DATABASE_NAME = "nzb720.db"
    }
}

/**
 * Commits only when block returns normally. An exception skips setTransactionSuccessful, so
 * endTransaction rolls back and the exception propagates.
 */
internal fun SQLiteDatabase.transaction(block: (SQLiteDatabase) -> Unit) {
    beginTransaction()
    try {
        block(this)
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}
