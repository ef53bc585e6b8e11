/*
 * Helpers shared by the SQLite stores: a transaction wrapper, builders of associated data for the
 * cipher, an uppercase hex encoder, and Cursor readers that look up columns by name.
 */
@file:JvmName("SqliteEntityAndCacheStoreKt")

package dev.calvelor.nzb720.core.storage

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import dev.calvelor.nzb720.core.model.ItemRef
import java.util.Locale

/**
 * The transaction commits only if block returns normally; if it throws, setTransactionSuccessful
 * is skipped and endTransaction rolls the whole batch back.
 */
internal fun SQLiteDatabase.entityTransaction(block: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        block()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

/**
 * Joins a fixed tag with the service, kind and remote id, separated by the unit separator;
 * parentId is left out. toSnapshot rebuilds the same bytes from the stored columns.
 */
internal fun entityAad(ref: ItemRef): ByteArray = listOf(
    "nzb720-entity-v1",
    ref.serviceId.value,
    ref.kind.name,
    ref.remoteId.value,
).joinToString("\u001f").toByteArray(Charsets.UTF_8)

internal fun cacheAad(source: String, keyHmac: ByteArray): ByteArray = listOf(
    "nzb720-search-v1",
    source,
    keyHmac.toSqlHex(),
).joinToString("\u001f").toByteArray(Charsets.UTF_8)

/**
 * Each byte becomes two uppercase hex digits, so -1 gives FF and 10 gives 0A.
 */
internal fun ByteArray.toSqlHex(): String = joinToString(separator = "") { byte ->
    (byte.toInt() and 0xff).toString(16).padStart(2, '0').uppercase(Locale.ROOT)
}

/**
 * Each of these readers throws if the cursor lacks the named column.
 */
internal fun Cursor.string(column: String): String = getString(getColumnIndexOrThrow(column))
internal fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))
internal fun Cursor.blob(column: String): ByteArray = getBlob(getColumnIndexOrThrow(column))
internal fun Cursor.nullableString(column: String): String? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getString(index)
}
internal fun Cursor.nullableLong(column: String): Long? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getLong(index)
}
