/*
 * Provides shared SQLite helpers: an update-then-insert upsert, cursor readers that throw on
 * unknown columns, and a joiner that turns strings into bytes.
 */
package dev.calvelor.nzb720.core.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import java.nio.charset.StandardCharsets

// Updates matching rows, inserting a new row when none matched.
internal fun SQLiteDatabase.upsert(
    table: String,
    values: ContentValues,
    whereClause: String,
    vararg whereArgs: String,
) {
    val updated = update(table, values, whereClause, whereArgs)
    // insertOrThrow raises an exception if the insert fails.
    if (updated == 0) insertOrThrow(table, null, values)
}

// Typed column readers.
internal fun Cursor.int(column: String): Int =
    getInt(getColumnIndexOrThrow(column))
internal fun Cursor.nullableBlob(column: String): ByteArray? {
    val i = getColumnIndexOrThrow(column)
    return if (isNull(i)) null else getBlob(i)
}
/**
 * Joins the parts with U+001F before UTF-8 encoding, so bytes("a","b") gives three bytes: a, 0x1F,
 * b.
 */
internal fun bytes(vararg parts: String): ByteArray =
    parts.joinToString("\u001F").toByteArray(StandardCharsets.UTF_8)
