/*
 * Stores and reads four bookkeeping tables, migration_journal, mutation_journal,
 * compatibility_outbox and deletion_tombstone, through Room's SQLite driver API. The constructor
 * builds one upsert adapter per table, pairing an INSERT with an UPDATE matched on that table's id
 * column, and each upsert method runs its adapter on a writable connection inside a transaction.
 * Each read method prepares SQL on a read-only connection, binds its parameters by 1-based
 * position, finds result columns by name, maps each row into an entity and closes the statement in
 * a finally block. observeMigrations instead returns a Flow that runs its query again whenever
 * migration_journal is invalidated. The only state is the database handle and the four adapters,
 * all fixed at construction, so no call order between methods is required.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements PresentationMigrationDao on top of a RoomDatabase; the suppressions cover unchecked
 * casts and the double-underscore and underscore-prefixed names used for members and locals
 * throughout the class.
 */
@Suppress("UNCHECKED_CAST", "ktlint:standard:function-naming", "ktlint:standard:max-line-length", "ktlint:standard:property-naming")
class PresentationMigrationDao_Impl(
  __db: RoomDatabase,
) : PresentationMigrationDao {
  /**
   * Database handle behind every performSuspending and createFlow call; connections, transactions
   * and the table invalidation that drives observeMigrations all come from it.
   */
  private val __db: RoomDatabase

  /**
   * Upsert for migration_journal rows; its update half finds the existing row by serviceId.
   */
  private val __upsertAdapterOfMigrationJournalEntity: EntityUpsertAdapter<MigrationJournalEntity>

  /**
   * Upsert for mutation_journal rows; its update half finds the existing row by transactionId.
   */
  private val __upsertAdapterOfMutationJournalEntity: EntityUpsertAdapter<MutationJournalEntity>

  /**
   * Upsert for compatibility_outbox rows; its update half finds the existing row by outboxId.
   */
  private val __upsertAdapterOfCompatibilityOutboxEntity: EntityUpsertAdapter<CompatibilityOutboxEntity>

  /**
   * Upsert for deletion_tombstone rows; its update half finds the existing row by tombstoneId.
   */
  private val __upsertAdapterOfDeletionTombstoneEntity: EntityUpsertAdapter<DeletionTombstoneEntity>

  /**
   * Builds every adapter once. Placeholders are filled by position, not by name, so each SQL
   * column list and its bind method must keep exactly the same order; reordering one without the
   * other silently writes values into the wrong columns.
   */
  init {
    this.__db = __db
    // Room's EntityUpsertAdapter runs the insert half first and, when that fails on a unique-key
    // conflict, runs the update half with the same entity instead, so one call either creates or
    // overwrites the row.
    this.__upsertAdapterOfMigrationJournalEntity =
        EntityUpsertAdapter<MigrationJournalEntity>(
            object : EntityInsertAdapter<MigrationJournalEntity>() {
              // Column order here fixes placeholder positions 1 to 11, which bind below follows
              // one for one.
              protected override fun createQuery(): String =
                  "INSERT INTO `migration_journal` (`serviceId`,`phase`,`sourceFingerprint`,`expectedDestinationGeneration`,`cursor`,`sourceRevision`,`migratedRowCount`,`leaseOwner`,`leaseExpiresAt`,`attemptedAt`,`redactedErrorCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

              // Sets all 11 positions on each call; nullable properties go through an explicit
              // bindNull branch so a missing value is stored as SQL NULL.
              protected override fun bind(statement: SQLiteStatement, entity: MigrationJournalEntity) {
                statement.bindText(1, entity.serviceId)
                statement.bindText(2, entity.phase)
                statement.bindText(3, entity.sourceFingerprint)
                statement.bindText(4, entity.expectedDestinationGeneration)
                // cursor is optional; a null is stored as SQL NULL, and the readers turn it back
                // into null through their isNull checks.
                val _tmpCursor: String? = entity.cursor
                if (_tmpCursor == null) {
                  statement.bindNull(5)
                } else {
                  statement.bindText(5, _tmpCursor)
                }
                // sourceRevision is an optional Long in this table, bound with bindLong only when
                // present.
                val _tmpSourceRevision: Long? = entity.sourceRevision
                if (_tmpSourceRevision == null) {
                  statement.bindNull(6)
                } else {
                  statement.bindLong(6, _tmpSourceRevision)
                }
                // migratedRowCount is required and always bound as a Long, with no null branch.
                statement.bindLong(7, entity.migratedRowCount)
                // leaseOwner and leaseExpiresAt are separate nullable columns; nothing here
                // requires them to be set or cleared together.
                val _tmpLeaseOwner: String? = entity.leaseOwner
                if (_tmpLeaseOwner == null) {
                  statement.bindNull(8)
                } else {
                  statement.bindText(8, _tmpLeaseOwner)
                }
                val _tmpLeaseExpiresAt: Long? = entity.leaseExpiresAt
                if (_tmpLeaseExpiresAt == null) {
                  statement.bindNull(9)
                } else {
                  statement.bindLong(9, _tmpLeaseExpiresAt)
                }
                // attemptedAt is required; it is the sort key for latestMigration and the primary
                // sort key for observeMigrations.
                statement.bindLong(10, entity.attemptedAt)
                // A null redactedErrorCode is stored as SQL NULL, so the readers return null for
                // it rather than text.
                val _tmpRedactedErrorCode: String? = entity.redactedErrorCode
                if (_tmpRedactedErrorCode == null) {
                  statement.bindNull(11)
                } else {
                  statement.bindText(11, _tmpRedactedErrorCode)
                }
              }
            }, object : EntityDeleteOrUpdateAdapter<MigrationJournalEntity>() {
              // Rewrites all eleven columns, serviceId included with the value it already has, on
              // the row whose serviceId equals the 12th placeholder.
              protected override fun createQuery(): String =
                  "UPDATE `migration_journal` SET `serviceId` = ?,`phase` = ?,`sourceFingerprint` = ?,`expectedDestinationGeneration` = ?,`cursor` = ?,`sourceRevision` = ?,`migratedRowCount` = ?,`leaseOwner` = ?,`leaseExpiresAt` = ?,`attemptedAt` = ?,`redactedErrorCode` = ? WHERE `serviceId` = ?"

              // Binds positions 1 to 11 the same way the insert half does, then repeats the key at
              // position 12 for the WHERE clause.
              protected override fun bind(statement: SQLiteStatement, entity: MigrationJournalEntity) {
                statement.bindText(1, entity.serviceId)
                statement.bindText(2, entity.phase)
                statement.bindText(3, entity.sourceFingerprint)
                statement.bindText(4, entity.expectedDestinationGeneration)
                val _tmpCursor: String? = entity.cursor
                if (_tmpCursor == null) {
                  statement.bindNull(5)
                } else {
                  statement.bindText(5, _tmpCursor)
                }
                val _tmpSourceRevision: Long? = entity.sourceRevision
                if (_tmpSourceRevision == null) {
                  statement.bindNull(6)
                } else {
                  statement.bindLong(6, _tmpSourceRevision)
                }
                statement.bindLong(7, entity.migratedRowCount)
                val _tmpLeaseOwner: String? = entity.leaseOwner
                if (_tmpLeaseOwner == null) {
                  statement.bindNull(8)
                } else {
                  statement.bindText(8, _tmpLeaseOwner)
                }
                val _tmpLeaseExpiresAt: Long? = entity.leaseExpiresAt
                if (_tmpLeaseExpiresAt == null) {
                  statement.bindNull(9)
                } else {
                  statement.bindLong(9, _tmpLeaseExpiresAt)
                }
                statement.bindLong(10, entity.attemptedAt)
                val _tmpRedactedErrorCode: String? = entity.redactedErrorCode
                if (_tmpRedactedErrorCode == null) {
                  statement.bindNull(11)
                } else {
                  statement.bindText(11, _tmpRedactedErrorCode)
                }
                // Position 12 feeds WHERE serviceId = ?; without it the placeholder would stay
                // NULL, and a comparison with NULL matches no row, so the update would change
                // nothing.
                statement.bindText(12, entity.serviceId)
              }
            },
        )
    // Mutation journal adapter, with the same insert-then-update behaviour keyed on transactionId.
    this.__upsertAdapterOfMutationJournalEntity =
        EntityUpsertAdapter<MutationJournalEntity>(
            object : EntityInsertAdapter<MutationJournalEntity>() {
              // Thirteen columns, so bind must set positions 1 to 13 in this order.
              protected override fun createQuery(): String =
                  "INSERT INTO `mutation_journal` (`transactionId`,`operationType`,`serviceId`,`expectedSourceGeneration`,`intendedDestinationGeneration`,`sourceFingerprint`,`intendedVaultIds`,`aadVersion`,`keyVersion`,`state`,`redactedErrorCode`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

              // Fills the 13 positions in column order; expectedSourceGeneration and
              // redactedErrorCode are the only nullable ones and get bindNull when absent.
              protected override fun bind(statement: SQLiteStatement, entity: MutationJournalEntity) {
                statement.bindText(1, entity.transactionId)
                statement.bindText(2, entity.operationType)
                statement.bindText(3, entity.serviceId)
                // expectedSourceGeneration may be absent; null is stored as SQL NULL, and both
                // mutation readers restore it as null.
                val _tmpExpectedSourceGeneration: String? = entity.expectedSourceGeneration
                if (_tmpExpectedSourceGeneration == null) {
                  statement.bindNull(4)
                } else {
                  statement.bindText(4, _tmpExpectedSourceGeneration)
                }
                // intendedDestinationGeneration, sourceFingerprint and intendedVaultIds are
                // required text; intendedVaultIds is kept as one string column, not a child table.
                statement.bindText(5, entity.intendedDestinationGeneration)
                statement.bindText(6, entity.sourceFingerprint)
                statement.bindText(7, entity.intendedVaultIds)
                // aadVersion and keyVersion are Int properties widened to Long for bindLong;
                // mutation and incompleteMutations narrow them back with toInt.
                statement.bindLong(8, entity.aadVersion.toLong())
                statement.bindLong(9, entity.keyVersion.toLong())
                // state is free text; incompleteMutations skips rows by matching the exact strings
                // 'COMPLETE' and 'ROLLED_BACK', so the values written here must use that spelling
                // to count as finished.
                statement.bindText(10, entity.state)
                val _tmpRedactedErrorCode: String? = entity.redactedErrorCode
                if (_tmpRedactedErrorCode == null) {
                  statement.bindNull(11)
                } else {
                  statement.bindText(11, _tmpRedactedErrorCode)
                }
                // createdAt sets the oldest-first order of incompleteMutations; updatedAt is
                // stored but not used by any query here.
                statement.bindLong(12, entity.createdAt)
                statement.bindLong(13, entity.updatedAt)
              }
            }, object : EntityDeleteOrUpdateAdapter<MutationJournalEntity>() {
              // Rewrites all thirteen columns on the row whose transactionId equals the 14th
              // placeholder.
              protected override fun createQuery(): String =
                  "UPDATE `mutation_journal` SET `transactionId` = ?,`operationType` = ?,`serviceId` = ?,`expectedSourceGeneration` = ?,`intendedDestinationGeneration` = ?,`sourceFingerprint` = ?,`intendedVaultIds` = ?,`aadVersion` = ?,`keyVersion` = ?,`state` = ?,`redactedErrorCode` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `transactionId` = ?"

              // Same thirteen positions as the insert half, followed by the key again at position
              // 14.
              protected override fun bind(statement: SQLiteStatement, entity: MutationJournalEntity) {
                statement.bindText(1, entity.transactionId)
                statement.bindText(2, entity.operationType)
                statement.bindText(3, entity.serviceId)
                val _tmpExpectedSourceGeneration: String? = entity.expectedSourceGeneration
                if (_tmpExpectedSourceGeneration == null) {
                  statement.bindNull(4)
                } else {
                  statement.bindText(4, _tmpExpectedSourceGeneration)
                }
                statement.bindText(5, entity.intendedDestinationGeneration)
                statement.bindText(6, entity.sourceFingerprint)
                statement.bindText(7, entity.intendedVaultIds)
                statement.bindLong(8, entity.aadVersion.toLong())
                statement.bindLong(9, entity.keyVersion.toLong())
                statement.bindText(10, entity.state)
                val _tmpRedactedErrorCode: String? = entity.redactedErrorCode
                if (_tmpRedactedErrorCode == null) {
                  statement.bindNull(11)
                } else {
                  statement.bindText(11, _tmpRedactedErrorCode)
                }
                statement.bindLong(12, entity.createdAt)
                statement.bindLong(13, entity.updatedAt)
                // Position 14 is the WHERE key; it must equal the transactionId the conflicting
                // insert tried to use, or the fallback update would touch no row.
                statement.bindText(14, entity.transactionId)
              }
            },
        )
    // Compatibility outbox adapter, keyed on outboxId.
    this.__upsertAdapterOfCompatibilityOutboxEntity =
        EntityUpsertAdapter<CompatibilityOutboxEntity>(
            object : EntityInsertAdapter<CompatibilityOutboxEntity>() {
              // Eight columns, bound as positions 1 to 8.
              protected override fun createQuery(): String =
                  "INSERT INTO `compatibility_outbox` (`outboxId`,`serviceId`,`configurationGeneration`,`facet`,`sourceRevision`,`state`,`createdAt`,`completedAt`) VALUES (?,?,?,?,?,?,?,?)"

              // Fills positions 1 to 8; completedAt is the only nullable column of this table.
              protected override fun bind(statement: SQLiteStatement, entity: CompatibilityOutboxEntity) {
                statement.bindText(1, entity.outboxId)
                statement.bindText(2, entity.serviceId)
                statement.bindText(3, entity.configurationGeneration)
                statement.bindText(4, entity.facet)
                // sourceRevision is required here, unlike the optional column of the same name in
                // migration_journal.
                statement.bindLong(5, entity.sourceRevision)
                // pendingOutbox treats every state other than the exact text 'COMPLETE' as
                // pending.
                statement.bindText(6, entity.state)
                statement.bindLong(7, entity.createdAt)
                // completedAt is stored as NULL when absent and read back as null by
                // pendingOutbox.
                val _tmpCompletedAt: Long? = entity.completedAt
                if (_tmpCompletedAt == null) {
                  statement.bindNull(8)
                } else {
                  statement.bindLong(8, _tmpCompletedAt)
                }
              }
            }, object : EntityDeleteOrUpdateAdapter<CompatibilityOutboxEntity>() {
              // Rewrites all eight columns on the row whose outboxId equals the 9th placeholder.
              protected override fun createQuery(): String =
                  "UPDATE `compatibility_outbox` SET `outboxId` = ?,`serviceId` = ?,`configurationGeneration` = ?,`facet` = ?,`sourceRevision` = ?,`state` = ?,`createdAt` = ?,`completedAt` = ? WHERE `outboxId` = ?"

              // Positions 1 to 8 match the insert half; position 9 repeats outboxId for the WHERE
              // clause.
              protected override fun bind(statement: SQLiteStatement, entity: CompatibilityOutboxEntity) {
                statement.bindText(1, entity.outboxId)
                statement.bindText(2, entity.serviceId)
                statement.bindText(3, entity.configurationGeneration)
                statement.bindText(4, entity.facet)
                statement.bindLong(5, entity.sourceRevision)
                statement.bindText(6, entity.state)
                statement.bindLong(7, entity.createdAt)
                val _tmpCompletedAt: Long? = entity.completedAt
                if (_tmpCompletedAt == null) {
                  statement.bindNull(8)
                } else {
                  statement.bindLong(8, _tmpCompletedAt)
                }
                // The repeated outboxId selects the row to overwrite; it is the same value already
                // bound at position 1.
                statement.bindText(9, entity.outboxId)
              }
            },
        )
    // Deletion tombstone adapter, keyed on tombstoneId.
    this.__upsertAdapterOfDeletionTombstoneEntity =
        EntityUpsertAdapter<DeletionTombstoneEntity>(
            object : EntityInsertAdapter<DeletionTombstoneEntity>() {
              // Seven columns, bound as positions 1 to 7.
              protected override fun createQuery(): String =
                  "INSERT INTO `deletion_tombstone` (`tombstoneId`,`serviceId`,`operationType`,`facet`,`operationSequence`,`sourceFingerprint`,`createdAt`) VALUES (?,?,?,?,?,?,?)"

              // Fills positions 1 to 7; facet is the only nullable column here.
              protected override fun bind(statement: SQLiteStatement, entity: DeletionTombstoneEntity) {
                statement.bindText(1, entity.tombstoneId)
                statement.bindText(2, entity.serviceId)
                statement.bindText(3, entity.operationType)
                // facet may be absent; a null is stored as SQL NULL.
                val _tmpFacet: String? = entity.facet
                if (_tmpFacet == null) {
                  statement.bindNull(4)
                } else {
                  statement.bindText(4, _tmpFacet)
                }
                // operationSequence is the number isTombstoned compares against a caller's
                // sourceRevision.
                statement.bindLong(5, entity.operationSequence)
                statement.bindText(6, entity.sourceFingerprint)
                statement.bindLong(7, entity.createdAt)
              }
            }, object : EntityDeleteOrUpdateAdapter<DeletionTombstoneEntity>() {
              // Rewrites all seven columns on the row whose tombstoneId equals the 8th
              // placeholder.
              protected override fun createQuery(): String =
                  "UPDATE `deletion_tombstone` SET `tombstoneId` = ?,`serviceId` = ?,`operationType` = ?,`facet` = ?,`operationSequence` = ?,`sourceFingerprint` = ?,`createdAt` = ? WHERE `tombstoneId` = ?"

              // Positions 1 to 7 match the insert half; position 8 carries the key for the WHERE
              // clause.
              protected override fun bind(statement: SQLiteStatement, entity: DeletionTombstoneEntity) {
                statement.bindText(1, entity.tombstoneId)
                statement.bindText(2, entity.serviceId)
                statement.bindText(3, entity.operationType)
                val _tmpFacet: String? = entity.facet
                if (_tmpFacet == null) {
                  statement.bindNull(4)
                } else {
                  statement.bindText(4, _tmpFacet)
                }
                statement.bindLong(5, entity.operationSequence)
                statement.bindText(6, entity.sourceFingerprint)
                statement.bindLong(7, entity.createdAt)
                // WHERE key for the update; without it no tombstone row would match.
                statement.bindText(8, entity.tombstoneId)
              }
            },
        )
  }

  /**
   * Runs on a writable connection inside a transaction (isReadOnly false, inTransaction true), so
   * the insert attempt and any fallback update commit or roll back as one unit.
   */
  override suspend fun upsertMigration(value: MigrationJournalEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
        __upsertAdapterOfMigrationJournalEntity.upsert(_connection, value)
      }

  /**
   * Same write path as upsertMigration, applied to mutation_journal rows matched by transactionId.
   */
  override suspend fun upsertMutation(value: MutationJournalEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
        __upsertAdapterOfMutationJournalEntity.upsert(_connection, value)
      }

  /**
   * Same write path, applied to compatibility_outbox rows matched by outboxId.
   */
  override suspend fun upsertOutbox(value: CompatibilityOutboxEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
        __upsertAdapterOfCompatibilityOutboxEntity.upsert(_connection, value)
      }

  /**
   * Same write path, applied to deletion_tombstone rows matched by tombstoneId.
   */
  override suspend fun upsertTombstone(value: DeletionTombstoneEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
        __upsertAdapterOfDeletionTombstoneEntity.upsert(_connection, value)
      }

  /**
   * Returns the serviceId row with the largest attemptedAt, or null if the service has none. If
   * several rows share that attemptedAt, which one is returned is left to SQLite.
   */
  override suspend fun latestMigration(serviceId: String): MigrationJournalEntity? {
    val _sql: String =
        "SELECT * FROM migration_journal WHERE serviceId = ? ORDER BY attemptedAt DESC LIMIT 1"
    // Arguments true, false select a read-only connection without a transaction; the value the
    // block returns becomes the method result.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Placeholder numbering starts at 1; the single placeholder takes serviceId.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, serviceId)
        // Columns are found by name, so the order of SELECT * does not matter, but a column
        // missing from the table throws here before any row is read.
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfExpectedDestinationGeneration: Int =
            getColumnIndexOrThrow(_stmt, "expectedDestinationGeneration")
        val _columnIndexOfCursor: Int = getColumnIndexOrThrow(_stmt, "cursor")
        val _columnIndexOfSourceRevision: Int = getColumnIndexOrThrow(_stmt, "sourceRevision")
        val _columnIndexOfMigratedRowCount: Int = getColumnIndexOrThrow(_stmt, "migratedRowCount")
        val _columnIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "leaseOwner")
        val _columnIndexOfLeaseExpiresAt: Int = getColumnIndexOrThrow(_stmt, "leaseExpiresAt")
        val _columnIndexOfAttemptedAt: Int = getColumnIndexOrThrow(_stmt, "attemptedAt")
        val _columnIndexOfRedactedErrorCode: Int = getColumnIndexOrThrow(_stmt, "redactedErrorCode")
        // Only one step is taken, matching LIMIT 1; when step reports no row the result is null
        // rather than an exception.
        val _result: MigrationJournalEntity?
        if (_stmt.step()) {
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpSourceFingerprint: String
          _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          val _tmpExpectedDestinationGeneration: String
          _tmpExpectedDestinationGeneration = _stmt.getText(_columnIndexOfExpectedDestinationGeneration)
          // Nullable columns are tested with isNull first, because getText or getLong alone would
          // not give back a Kotlin null for a stored NULL.
          val _tmpCursor: String?
          if (_stmt.isNull(_columnIndexOfCursor)) {
            _tmpCursor = null
          } else {
            _tmpCursor = _stmt.getText(_columnIndexOfCursor)
          }
          val _tmpSourceRevision: Long?
          if (_stmt.isNull(_columnIndexOfSourceRevision)) {
            _tmpSourceRevision = null
          } else {
            _tmpSourceRevision = _stmt.getLong(_columnIndexOfSourceRevision)
          }
          // Required columns are read without an isNull check, matching the non-null entity
          // fields.
          val _tmpMigratedRowCount: Long
          _tmpMigratedRowCount = _stmt.getLong(_columnIndexOfMigratedRowCount)
          val _tmpLeaseOwner: String?
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner)
          }
          val _tmpLeaseExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAt)) {
            _tmpLeaseExpiresAt = null
          } else {
            _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt)
          }
          val _tmpAttemptedAt: Long
          _tmpAttemptedAt = _stmt.getLong(_columnIndexOfAttemptedAt)
          val _tmpRedactedErrorCode: String?
          if (_stmt.isNull(_columnIndexOfRedactedErrorCode)) {
            _tmpRedactedErrorCode = null
          } else {
            _tmpRedactedErrorCode = _stmt.getText(_columnIndexOfRedactedErrorCode)
          }
          // Arguments are positional and must follow MigrationJournalEntity's constructor order.
          _result =
              MigrationJournalEntity(_tmpServiceId,_tmpPhase,_tmpSourceFingerprint,_tmpExpectedDestinationGeneration,_tmpCursor,_tmpSourceRevision,_tmpMigratedRowCount,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpAttemptedAt,_tmpRedactedErrorCode)
        } else {
          _result = null
        }
        // Leaves only the lambda; the finally block still runs and closes the statement.
        return@performSuspending _result
      } finally {
        // Releases the prepared statement whether mapping succeeded or threw.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of every migration row ordered by attemptedAt, with serviceId breaking ties,
   * and runs the query again to emit a fresh list whenever migration_journal changes.
   */
  override fun observeMigrations(): Flow<List<MigrationJournalEntity>> {
    val _sql: String = "SELECT * FROM migration_journal ORDER BY attemptedAt, serviceId"
    // false means no transaction; the table-name array is what Room watches, so a write only to
    // the other three tables does not trigger a new emission.
    return createFlow(__db, false, arrayOf<String>("migration_journal")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Each run of the query prepares and closes its own statement, so one emission never shares
      // a cursor with the next.
      try {
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfExpectedDestinationGeneration: Int =
            getColumnIndexOrThrow(_stmt, "expectedDestinationGeneration")
        val _columnIndexOfCursor: Int = getColumnIndexOrThrow(_stmt, "cursor")
        val _columnIndexOfSourceRevision: Int = getColumnIndexOrThrow(_stmt, "sourceRevision")
        val _columnIndexOfMigratedRowCount: Int = getColumnIndexOrThrow(_stmt, "migratedRowCount")
        val _columnIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "leaseOwner")
        val _columnIndexOfLeaseExpiresAt: Int = getColumnIndexOrThrow(_stmt, "leaseExpiresAt")
        val _columnIndexOfAttemptedAt: Int = getColumnIndexOrThrow(_stmt, "attemptedAt")
        val _columnIndexOfRedactedErrorCode: Int = getColumnIndexOrThrow(_stmt, "redactedErrorCode")
        // An empty table gives an empty list, never null.
        val _result: MutableList<MigrationJournalEntity> = mutableListOf()
        // Each step moves to the next row; the loop ends when step reports no more rows, in query
        // order.
        while (_stmt.step()) {
          val _item: MigrationJournalEntity
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpSourceFingerprint: String
          _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          val _tmpExpectedDestinationGeneration: String
          _tmpExpectedDestinationGeneration = _stmt.getText(_columnIndexOfExpectedDestinationGeneration)
          val _tmpCursor: String?
          if (_stmt.isNull(_columnIndexOfCursor)) {
            _tmpCursor = null
          } else {
            _tmpCursor = _stmt.getText(_columnIndexOfCursor)
          }
          val _tmpSourceRevision: Long?
          if (_stmt.isNull(_columnIndexOfSourceRevision)) {
            _tmpSourceRevision = null
          } else {
            _tmpSourceRevision = _stmt.getLong(_columnIndexOfSourceRevision)
          }
          val _tmpMigratedRowCount: Long
          _tmpMigratedRowCount = _stmt.getLong(_columnIndexOfMigratedRowCount)
          val _tmpLeaseOwner: String?
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner)
          }
          val _tmpLeaseExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAt)) {
            _tmpLeaseExpiresAt = null
          } else {
            _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt)
          }
          val _tmpAttemptedAt: Long
          _tmpAttemptedAt = _stmt.getLong(_columnIndexOfAttemptedAt)
          val _tmpRedactedErrorCode: String?
          if (_stmt.isNull(_columnIndexOfRedactedErrorCode)) {
            _tmpRedactedErrorCode = null
          } else {
            _tmpRedactedErrorCode = _stmt.getText(_columnIndexOfRedactedErrorCode)
          }
          // Builds one entity per row with the same positional constructor order used by
          // latestMigration.
          _item =
              MigrationJournalEntity(_tmpServiceId,_tmpPhase,_tmpSourceFingerprint,_tmpExpectedDestinationGeneration,_tmpCursor,_tmpSourceRevision,_tmpMigratedRowCount,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpAttemptedAt,_tmpRedactedErrorCode)
          _result.add(_item)
        }
        // The list is the value of the block and so becomes the Flow's emission.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every migration row ordered by serviceId, unlike the attemptedAt order of
   * observeMigrations.
   */
  override suspend fun migrationsSnapshot(): List<MigrationJournalEntity> {
    val _sql: String = "SELECT * FROM migration_journal ORDER BY serviceId"
    // Read-only and outside a transaction, the same mode as latestMigration.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfExpectedDestinationGeneration: Int =
            getColumnIndexOrThrow(_stmt, "expectedDestinationGeneration")
        val _columnIndexOfCursor: Int = getColumnIndexOrThrow(_stmt, "cursor")
        val _columnIndexOfSourceRevision: Int = getColumnIndexOrThrow(_stmt, "sourceRevision")
        val _columnIndexOfMigratedRowCount: Int = getColumnIndexOrThrow(_stmt, "migratedRowCount")
        val _columnIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "leaseOwner")
        val _columnIndexOfLeaseExpiresAt: Int = getColumnIndexOrThrow(_stmt, "leaseExpiresAt")
        val _columnIndexOfAttemptedAt: Int = getColumnIndexOrThrow(_stmt, "attemptedAt")
        val _columnIndexOfRedactedErrorCode: Int = getColumnIndexOrThrow(_stmt, "redactedErrorCode")
        // Filled row by row; an empty table returns an empty list.
        val _result: MutableList<MigrationJournalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MigrationJournalEntity
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpSourceFingerprint: String
          _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          val _tmpExpectedDestinationGeneration: String
          _tmpExpectedDestinationGeneration = _stmt.getText(_columnIndexOfExpectedDestinationGeneration)
          val _tmpCursor: String?
          if (_stmt.isNull(_columnIndexOfCursor)) {
            _tmpCursor = null
          } else {
            _tmpCursor = _stmt.getText(_columnIndexOfCursor)
          }
          val _tmpSourceRevision: Long?
          if (_stmt.isNull(_columnIndexOfSourceRevision)) {
            _tmpSourceRevision = null
          } else {
            _tmpSourceRevision = _stmt.getLong(_columnIndexOfSourceRevision)
          }
          val _tmpMigratedRowCount: Long
          _tmpMigratedRowCount = _stmt.getLong(_columnIndexOfMigratedRowCount)
          val _tmpLeaseOwner: String?
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner)
          }
          val _tmpLeaseExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAt)) {
            _tmpLeaseExpiresAt = null
          } else {
            _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt)
          }
          val _tmpAttemptedAt: Long
          _tmpAttemptedAt = _stmt.getLong(_columnIndexOfAttemptedAt)
          val _tmpRedactedErrorCode: String?
          if (_stmt.isNull(_columnIndexOfRedactedErrorCode)) {
            _tmpRedactedErrorCode = null
          } else {
            _tmpRedactedErrorCode = _stmt.getText(_columnIndexOfRedactedErrorCode)
          }
          _item =
              MigrationJournalEntity(_tmpServiceId,_tmpPhase,_tmpSourceFingerprint,_tmpExpectedDestinationGeneration,_tmpCursor,_tmpSourceRevision,_tmpMigratedRowCount,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpAttemptedAt,_tmpRedactedErrorCode)
          _result.add(_item)
        }
        // The finished list is the value returned from performSuspending.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single mutation by transactionId and returns null when no row has it.
   */
  override suspend fun mutation(transactionId: String): MutationJournalEntity? {
    val _sql: String = "SELECT * FROM mutation_journal WHERE transactionId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // transactionId fills the only placeholder, position 1.
        _stmt.bindText(_argIndex, transactionId)
        val _columnIndexOfTransactionId: Int = getColumnIndexOrThrow(_stmt, "transactionId")
        val _columnIndexOfOperationType: Int = getColumnIndexOrThrow(_stmt, "operationType")
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfExpectedSourceGeneration: Int =
            getColumnIndexOrThrow(_stmt, "expectedSourceGeneration")
        val _columnIndexOfIntendedDestinationGeneration: Int =
            getColumnIndexOrThrow(_stmt, "intendedDestinationGeneration")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfIntendedVaultIds: Int = getColumnIndexOrThrow(_stmt, "intendedVaultIds")
        val _columnIndexOfAadVersion: Int = getColumnIndexOrThrow(_stmt, "aadVersion")
        val _columnIndexOfKeyVersion: Int = getColumnIndexOrThrow(_stmt, "keyVersion")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRedactedErrorCode: Int = getColumnIndexOrThrow(_stmt, "redactedErrorCode")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Only the first row is read, matching LIMIT 1.
        val _result: MutationJournalEntity?
        if (_stmt.step()) {
          val _tmpTransactionId: String
          _tmpTransactionId = _stmt.getText(_columnIndexOfTransactionId)
          val _tmpOperationType: String
          _tmpOperationType = _stmt.getText(_columnIndexOfOperationType)
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          // expectedSourceGeneration is the one optional column besides redactedErrorCode, so only
          // these two get an isNull check.
          val _tmpExpectedSourceGeneration: String?
          if (_stmt.isNull(_columnIndexOfExpectedSourceGeneration)) {
            _tmpExpectedSourceGeneration = null
          } else {
            _tmpExpectedSourceGeneration = _stmt.getText(_columnIndexOfExpectedSourceGeneration)
          }
          val _tmpIntendedDestinationGeneration: String
          _tmpIntendedDestinationGeneration = _stmt.getText(_columnIndexOfIntendedDestinationGeneration)
          val _tmpSourceFingerprint: String
          _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          val _tmpIntendedVaultIds: String
          _tmpIntendedVaultIds = _stmt.getText(_columnIndexOfIntendedVaultIds)
          val _tmpAadVersion: Int
          // The stored integer comes back as a Long and is narrowed to Int for the entity's Int
          // field, mirroring the widening done when binding.
          _tmpAadVersion = _stmt.getLong(_columnIndexOfAadVersion).toInt()
          val _tmpKeyVersion: Int
          _tmpKeyVersion = _stmt.getLong(_columnIndexOfKeyVersion).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpRedactedErrorCode: String?
          if (_stmt.isNull(_columnIndexOfRedactedErrorCode)) {
            _tmpRedactedErrorCode = null
          } else {
            _tmpRedactedErrorCode = _stmt.getText(_columnIndexOfRedactedErrorCode)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Positional arguments follow MutationJournalEntity's constructor order of thirteen
          // values.
          _result =
              MutationJournalEntity(_tmpTransactionId,_tmpOperationType,_tmpServiceId,_tmpExpectedSourceGeneration,_tmpIntendedDestinationGeneration,_tmpSourceFingerprint,_tmpIntendedVaultIds,_tmpAadVersion,_tmpKeyVersion,_tmpState,_tmpRedactedErrorCode,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit mutations whose state is neither 'COMPLETE' nor 'ROLLED_BACK', oldest
   * createdAt first. Example: rows created at 10 (other state), 20 (COMPLETE), 30 (ROLLED_BACK)
   * and 40 (other state) give only the row from 10 with limit 1, and the rows from 10 and 40 with
   * limit 5.
   */
  override suspend fun incompleteMutations(limit: Int): List<MutationJournalEntity> {
    val _sql: String =
        "SELECT * FROM mutation_journal WHERE state NOT IN ('COMPLETE', 'ROLLED_BACK') ORDER BY createdAt LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit fills LIMIT ?; a limit of 0 returns an empty list, and in SQLite a negative limit
        // removes the cap.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfTransactionId: Int = getColumnIndexOrThrow(_stmt, "transactionId")
        val _columnIndexOfOperationType: Int = getColumnIndexOrThrow(_stmt, "operationType")
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfExpectedSourceGeneration: Int =
            getColumnIndexOrThrow(_stmt, "expectedSourceGeneration")
        val _columnIndexOfIntendedDestinationGeneration: Int =
            getColumnIndexOrThrow(_stmt, "intendedDestinationGeneration")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfIntendedVaultIds: Int = getColumnIndexOrThrow(_stmt, "intendedVaultIds")
        val _columnIndexOfAadVersion: Int = getColumnIndexOrThrow(_stmt, "aadVersion")
        val _columnIndexOfKeyVersion: Int = getColumnIndexOrThrow(_stmt, "keyVersion")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRedactedErrorCode: Int = getColumnIndexOrThrow(_stmt, "redactedErrorCode")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // An empty list means no unfinished mutations within the current filter.
        val _result: MutableList<MutationJournalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MutationJournalEntity
          val _tmpTransactionId: String
          _tmpTransactionId = _stmt.getText(_columnIndexOfTransactionId)
          val _tmpOperationType: String
          _tmpOperationType = _stmt.getText(_columnIndexOfOperationType)
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpExpectedSourceGeneration: String?
          if (_stmt.isNull(_columnIndexOfExpectedSourceGeneration)) {
            _tmpExpectedSourceGeneration = null
          } else {
            _tmpExpectedSourceGeneration = _stmt.getText(_columnIndexOfExpectedSourceGeneration)
          }
          val _tmpIntendedDestinationGeneration: String
          _tmpIntendedDestinationGeneration = _stmt.getText(_columnIndexOfIntendedDestinationGeneration)
          val _tmpSourceFingerprint: String
          _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          val _tmpIntendedVaultIds: String
          _tmpIntendedVaultIds = _stmt.getText(_columnIndexOfIntendedVaultIds)
          val _tmpAadVersion: Int
          _tmpAadVersion = _stmt.getLong(_columnIndexOfAadVersion).toInt()
          val _tmpKeyVersion: Int
          _tmpKeyVersion = _stmt.getLong(_columnIndexOfKeyVersion).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpRedactedErrorCode: String?
          if (_stmt.isNull(_columnIndexOfRedactedErrorCode)) {
            _tmpRedactedErrorCode = null
          } else {
            _tmpRedactedErrorCode = _stmt.getText(_columnIndexOfRedactedErrorCode)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Same mapping as mutation, repeated for each row in oldest-first order.
          _item =
              MutationJournalEntity(_tmpTransactionId,_tmpOperationType,_tmpServiceId,_tmpExpectedSourceGeneration,_tmpIntendedDestinationGeneration,_tmpSourceFingerprint,_tmpIntendedVaultIds,_tmpAadVersion,_tmpKeyVersion,_tmpState,_tmpRedactedErrorCode,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit outbox rows whose state is anything other than 'COMPLETE', oldest
   * createdAt first; unlike incompleteMutations, no other state is excluded.
   */
  override suspend fun pendingOutbox(limit: Int): List<CompatibilityOutboxEntity> {
    val _sql: String =
        "SELECT * FROM compatibility_outbox WHERE state != 'COMPLETE' ORDER BY createdAt LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // limit fills LIMIT ?, with the same zero and negative behaviour as in
        // incompleteMutations.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOutboxId: Int = getColumnIndexOrThrow(_stmt, "outboxId")
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfConfigurationGeneration: Int =
            getColumnIndexOrThrow(_stmt, "configurationGeneration")
        val _columnIndexOfFacet: Int = getColumnIndexOrThrow(_stmt, "facet")
        val _columnIndexOfSourceRevision: Int = getColumnIndexOrThrow(_stmt, "sourceRevision")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<CompatibilityOutboxEntity> = mutableListOf()
        // Reads rows in oldest-first order until step reports no more.
        while (_stmt.step()) {
          val _item: CompatibilityOutboxEntity
          val _tmpOutboxId: String
          _tmpOutboxId = _stmt.getText(_columnIndexOfOutboxId)
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpConfigurationGeneration: String
          _tmpConfigurationGeneration = _stmt.getText(_columnIndexOfConfigurationGeneration)
          val _tmpFacet: String
          _tmpFacet = _stmt.getText(_columnIndexOfFacet)
          val _tmpSourceRevision: Long
          // sourceRevision is read without an isNull check because this table's column is
          // required.
          _tmpSourceRevision = _stmt.getLong(_columnIndexOfSourceRevision)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // completedAt is the only nullable column read here.
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          // Positional arguments follow CompatibilityOutboxEntity's constructor order of eight
          // values.
          _item =
              CompatibilityOutboxEntity(_tmpOutboxId,_tmpServiceId,_tmpConfigurationGeneration,_tmpFacet,_tmpSourceRevision,_tmpState,_tmpCreatedAt,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * True when any tombstone for serviceId has operationSequence at or above sourceRevision.
   * Example: a tombstone with operationSequence 7 makes sourceRevision 5 and 7 report true and 8
   * report false.
   */
  override suspend fun isTombstoned(serviceId: String, sourceRevision: Long): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM deletion_tombstone WHERE serviceId = ? AND operationSequence >= ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, serviceId)
        // The second placeholder carries sourceRevision, compared with operationSequence using >=.
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceRevision)
        val _result: Boolean
        // The EXISTS query always yields one row holding 0 or 1; the false branch only covers a
        // step that returns no row.
        if (_stmt.step()) {
          val _tmp: Int
          // The single expression column is read by position 0, and any non-zero value counts as
          // true.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that none of the entities here need Room type converters; every column is bound and
   * read as text or integer directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
