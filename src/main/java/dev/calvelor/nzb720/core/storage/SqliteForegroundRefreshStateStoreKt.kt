/*
 * Reads an epoch-millisecond column as an Instant, returning null for SQL NULL.
 */
@file:JvmName("SqliteForegroundRefreshStateStoreKt")

package dev.calvelor.nzb720.core.storage

import android.database.Cursor
import java.time.Instant

internal fun Cursor.instantOrNull(index: Int): Instant? =
    if (isNull(index)) null else Instant.ofEpochMilli(getLong(index))
