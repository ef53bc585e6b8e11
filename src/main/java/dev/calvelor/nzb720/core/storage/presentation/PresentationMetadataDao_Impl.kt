/*
 * Stores and reads presentation metadata rows, each holding a key, a text value and an updatedAt
 * time. Writes run inside a write transaction through performSuspending, and the read runs
 * read-only without a transaction. Each adapter compiles its SQL and binds the entity's fields by
 * position. Upsert inserts first and, when the key already exists, updates that row instead, so a
 * key never holds more than one row.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Written as Room writes it from the PresentationMetadataDao interface; `presentation_meta` is
 * keyed on `key` alone, so each adapter's WHERE clause binds that one column.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class PresentationMetadataDao_Impl(
  __db: RoomDatabase,
) : PresentationMetadataDao {
  /**
   * The database every call runs against; performSuspending takes it and supplies the connection.
   */
  private val __db: RoomDatabase

  private val __deleteAdapterOfPresentationMetaEntity:
      EntityDeleteOrUpdateAdapter<PresentationMetaEntity>

  private val __upsertAdapterOfPresentationMetaEntity: EntityUpsertAdapter<PresentationMetaEntity>
  init {
    this.__db = __db
    // Only the entity's key decides which row is deleted, since key is the only column the WHERE
    // binds. A key with no row deletes nothing.
    this.__deleteAdapterOfPresentationMetaEntity = object :
        EntityDeleteOrUpdateAdapter<PresentationMetaEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `presentation_meta` WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PresentationMetaEntity) {
        statement.bindText(1, entity.key)
      }
    }
    // The upsert pairs an insert with an update, and the update runs only when the insert hits a
    // key that already exists.
    this.__upsertAdapterOfPresentationMetaEntity = EntityUpsertAdapter<PresentationMetaEntity>(object :
        EntityInsertAdapter<PresentationMetaEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `presentation_meta` (`key`,`value`,`updatedAt`) VALUES (?,?,?)"

      // Positions follow the column list: 1 is key, 2 is value, 3 is updatedAt.
      protected override fun bind(statement: SQLiteStatement, entity: PresentationMetaEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
        statement.bindLong(3, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<PresentationMetaEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `presentation_meta` SET `key` = ?,`value` = ?,`updatedAt` = ? WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PresentationMetaEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
        statement.bindLong(3, entity.updatedAt)
        // The fourth parameter binds the same key for the WHERE clause. The SET of key therefore
        // writes back the value it already has, and a row is never re-keyed.
        statement.bindText(4, entity.key)
      }
    })
  }

  /**
   * The flags passed are isReadOnly false and inTransaction true, so the upsert commits as one
   * write transaction.
   */
  public override suspend fun upsert(value: PresentationMetaEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPresentationMetaEntity.upsert(_connection, value)
  }

  /**
   * Runs in a write transaction like upsert.
   */
  public override suspend fun delete(value: PresentationMetaEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfPresentationMetaEntity.handle(_connection, value)
  }

  public override suspend fun `get`(key: String): PresentationMetaEntity? {
    val _sql: String = "SELECT * FROM presentation_meta WHERE `key` = ? LIMIT 1"
    // The flags passed are isReadOnly true and inTransaction false: a plain read on a reader
    // connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // Columns are looked up by name in the SELECT * result, so the table's column order does
        // not matter. A missing column throws.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: PresentationMetaEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = PresentationMetaEntity(_tmpKey,_tmpValue,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closes the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because no type converters are needed: key and value are text and
     * updatedAt is an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
