/*
 * Shared helpers for the SQLite stores. They cover a transaction wrapper that commits only when
 * its block returns normally, builders for the associated data bound to encrypted fields, and a
 * mapping from action types to timeline types. Cursor readers look up columns by name.
 */
package dev.calvelor.nzb720.core.storage

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineEventType

/**
 * An exception from block skips setTransactionSuccessful, so endTransaction rolls the transaction
 * back and the exception propagates.
 */
internal fun SQLiteDatabase.timelineTransaction(block: (SQLiteDatabase) -> Unit) {
    beginTransaction()
    try {
        block(this)
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

// Binds each encrypted field to its service, event identity and column name.
internal fun TimelineEvent.timelineAad(field: String): ByteArray =
    listOf("nzb720-timeline-v1", serviceId.value, remoteEventId ?: dedupeHash, field)
        .joinToString("\u001F")
        .toByteArray()

/**
 * Uses the same unit-separator layout as timelineAad with its own prefix, keyed by observation id,
 * service and field.
 */
internal fun LocalActionObservation.localAad(field: String): ByteArray =
    listOf("nzb720-action-v1", id.value, serviceId.value, field).joinToString("\u001F").toByteArray()

/**
 * Any action type without a listed case maps to UNKNOWN.
 */
internal fun ActionType.toTimelineType(): TimelineEventType = when (this) {
    ActionType.ADD -> TimelineEventType.ADDED
    ActionType.MONITOR, ActionType.UNMONITOR -> TimelineEventType.MONITOR_CHANGED
    ActionType.SEARCH -> TimelineEventType.SEARCHED
    ActionType.GRAB -> TimelineEventType.GRABBED
    ActionType.IMPORT -> TimelineEventType.IMPORTED
    ActionType.DELETE -> TimelineEventType.DELETED
    ActionType.RENAME -> TimelineEventType.RENAMED
    else -> TimelineEventType.UNKNOWN
}

/**
 * getColumnIndexOrThrow throws when the column name is absent from the cursor.
 */
internal fun Cursor.stringColumn(column: String): String = getString(getColumnIndexOrThrow(column))

internal fun Cursor.longColumn(column: String): Long = getLong(getColumnIndexOrThrow(column))

internal fun Cursor.blobColumn(column: String): ByteArray =
    getBlob(getColumnIndexOrThrow(column))

/**
 * The nullable readers check isNull first, so SQL NULL becomes Kotlin null instead of whatever
 * getString, getBlob or getLong return for it.
 */
internal fun Cursor.nullableStringColumn(column: String): String? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getString(index)
}

internal fun Cursor.nullableBlobColumn(column: String): ByteArray? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getBlob(index)
}

internal fun Cursor.nullableLongColumn(column: String): Long? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getLong(index)
}
