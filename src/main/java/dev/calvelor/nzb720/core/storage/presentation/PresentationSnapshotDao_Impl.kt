/*
 * Stores and reads the presentation cache through a Room database. It covers entity and timeline
 * snapshots, local actions, capability probes, refresh bookkeeping, search rows and artwork
 * metadata, turning each into SQLite rows and back. The constructor builds one adapter per written
 * table. Each write method passes its input to the matching adapter inside a writable transaction
 * opened by performSuspending. Upserts try an INSERT and, on a uniqueness conflict, fall back to a
 * paired UPDATE matched on the identifying columns, while the two search tables use INSERT OR
 * REPLACE instead. Reads run once as read-only suspending queries or, for the entity and timeline
 * pages, as Flows that re-query when their table changes.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The constructor parameter and the field are both named __db, and every local starts with an
 * underscore, so these warnings are muted for the whole class rather than per line.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
public class PresentationSnapshotDao_Impl(
  __db: RoomDatabase,
) : PresentationSnapshotDao {
  /**
   * Every method works through this database. Writes and one-shot reads hand it to
   * performSuspending, and the two observed pages hand it to createFlow, which re-runs their query
   * after writes to the named table.
   */
  private val __db: RoomDatabase

  /**
   * There is no paired update adapter here. On a key conflict SQLite's REPLACE deletes the
   * existing row and inserts the new one, so no column of the old row survives.
   */
  private val __insertAdapterOfSearchProjectionEntity: EntityInsertAdapter<SearchProjectionEntity>

  /**
   * Same REPLACE behaviour as the projection adapter. Every search_index column is bound as
   * non-null text, so a null in any of the four fields cannot be stored through this path.
   */
  private val __insertAdapterOfSearchIndexEntity: EntityInsertAdapter<SearchIndexEntity>

  /**
   * Each upsert adapter pairs an INSERT with an UPDATE. The UPDATE runs only for an entity whose
   * INSERT failed on a uniqueness conflict, so an existing row is changed in place instead of
   * being deleted and recreated.
   */
  private val __upsertAdapterOfEntitySnapshotEntity: EntityUpsertAdapter<EntitySnapshotEntity>

  private val __upsertAdapterOfTimelineSnapshotEntity: EntityUpsertAdapter<TimelineSnapshotEntity>

  private val __upsertAdapterOfLocalActionSnapshotEntity: EntityUpsertAdapter<LocalActionSnapshotEntity>

  private val __upsertAdapterOfCapabilitySnapshotEntity: EntityUpsertAdapter<CapabilitySnapshotEntity>

  private val __upsertAdapterOfRefreshMetadataEntity: EntityUpsertAdapter<RefreshMetadataEntity>

  private val __upsertAdapterOfArtworkMetadataEntity: EntityUpsertAdapter<ArtworkMetadataEntity>

  /**
   * All adapters are built once here and then reused by every write call. They hold only SQL text
   * and binding code, and no per-call state.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfSearchProjectionEntity = object : EntityInsertAdapter<SearchProjectionEntity>() {
      // The eight placeholders line up one-to-one with bind positions 1 to 8 in the listed column
      // order. Adding, removing or reordering a column here means renumbering every bind call
      // below to match.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `search_projection` (`source`,`stableResultId`,`serviceId`,`configurationGeneration`,`resultKind`,`projectionVersion`,`projectionPayload`,`expiresAt`) VALUES (?,?,?,?,?,?,?,?)"

      // SQLiteStatement binds integers only as Long, so the Int projectionVersion is widened
      // first. The two nullable columns go through bindNull rather than bindText, because bindText
      // takes a non-null String.
      protected override fun bind(statement: SQLiteStatement, entity: SearchProjectionEntity) {
        statement.bindText(1, entity.source)
        statement.bindText(2, entity.stableResultId)
        val _tmpServiceId: String? = entity.serviceId
        if (_tmpServiceId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpServiceId)
        }
        val _tmpConfigurationGeneration: String? = entity.configurationGeneration
        if (_tmpConfigurationGeneration == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpConfigurationGeneration)
        }
        // resultKind, projectionPayload and expiresAt have no null branch, so their entity fields
        // are expected to be non-null. The payload is stored as a BLOB exactly as given.
        statement.bindText(5, entity.resultKind)
        statement.bindLong(6, entity.projectionVersion.toLong())
        statement.bindBlob(7, entity.projectionPayload)
        statement.bindLong(8, entity.expiresAt)
      }
    }
    this.__insertAdapterOfSearchIndexEntity = object : EntityInsertAdapter<SearchIndexEntity>() {
      // A conflict on this table replaces the whole row. Which columns count as a conflict is
      // decided by the table's key or unique indexes, not by this statement.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `search_index` (`token`,`serviceId`,`entityKind`,`remoteId`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SearchIndexEntity) {
        statement.bindText(1, entity.token)
        statement.bindText(2, entity.serviceId)
        statement.bindText(3, entity.entityKind)
        statement.bindText(4, entity.remoteId)
      }
    }
    // An existing entity_snapshot row is matched on serviceId, configurationGeneration, entityKind
    // and remoteId together. For example, a second write with the same four values but a new
    // payload overwrites parentId, sortTime, coarseState, projectionVersion, projectionPayload and
    // updatedAt of that row.
    this.__upsertAdapterOfEntitySnapshotEntity = EntityUpsertAdapter<EntitySnapshotEntity>(
      object : EntityInsertAdapter<EntitySnapshotEntity>() {
        protected override fun createQuery(): String = "INSERT INTO `entity_snapshot` (`serviceId`,`configurationGeneration`,`entityKind`,`remoteId`,`parentId`,`sortTime`,`coarseState`,`projectionVersion`,`projectionPayload`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

        // The insert half binds ten values. parentId and sortTime are the only nullable ones; a
        // null sortTime later sorts last in observeEntityPage.
        protected override fun bind(statement: SQLiteStatement, entity: EntitySnapshotEntity) {
          statement.bindText(1, entity.serviceId)
          statement.bindText(2, entity.configurationGeneration)
          statement.bindText(3, entity.entityKind)
          statement.bindText(4, entity.remoteId)
          val _tmpParentId: String? = entity.parentId
          if (_tmpParentId == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpParentId)
          }
          val _tmpSortTime: Long? = entity.sortTime
          if (_tmpSortTime == null) {
            statement.bindNull(6)
          } else {
            statement.bindLong(6, _tmpSortTime)
          }
          statement.bindText(7, entity.coarseState)
          statement.bindLong(8, entity.projectionVersion.toLong())
          statement.bindBlob(9, entity.projectionPayload)
          statement.bindLong(10, entity.updatedAt)
        }
      },
      object : EntityDeleteOrUpdateAdapter<EntitySnapshotEntity>() {
        // The four match columns appear both in SET and in WHERE. Because they are bound to the
        // same values in both places, assigning them in SET changes nothing, and only the other
        // six columns actually change.
        protected override fun createQuery(): String = "UPDATE `entity_snapshot` SET `serviceId` = ?,`configurationGeneration` = ?,`entityKind` = ?,`remoteId` = ?,`parentId` = ?,`sortTime` = ?,`coarseState` = ?,`projectionVersion` = ?,`projectionPayload` = ?,`updatedAt` = ? WHERE `serviceId` = ? AND `configurationGeneration` = ? AND `entityKind` = ? AND `remoteId` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: EntitySnapshotEntity) {
          // Positions 1 to 10 repeat the insert binding exactly. That keeps the SET values
          // identical to what the INSERT would have written.
          statement.bindText(1, entity.serviceId)
          statement.bindText(2, entity.configurationGeneration)
          statement.bindText(3, entity.entityKind)
          statement.bindText(4, entity.remoteId)
          val _tmpParentId: String? = entity.parentId
          if (_tmpParentId == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpParentId)
          }
          val _tmpSortTime: Long? = entity.sortTime
          if (_tmpSortTime == null) {
            statement.bindNull(6)
          } else {
            statement.bindLong(6, _tmpSortTime)
          }
          statement.bindText(7, entity.coarseState)
          statement.bindLong(8, entity.projectionVersion.toLong())
          statement.bindBlob(9, entity.projectionPayload)
          statement.bindLong(10, entity.updatedAt)
          // Positions 11 to 14 feed the WHERE clause. They must follow the WHERE terms in order:
          // serviceId, configurationGeneration, entityKind, then remoteId.
          statement.bindText(11, entity.serviceId)
          statement.bindText(12, entity.configurationGeneration)
          statement.bindText(13, entity.entityKind)
          statement.bindText(14, entity.remoteId)
        }
      }
    )
    // Timeline rows are matched on serviceId, configurationGeneration and eventIdentity only. A
    // later write with the same event identity but a different itemKind or itemId therefore
    // rewrites the existing row instead of adding a second one.
    this.__upsertAdapterOfTimelineSnapshotEntity = EntityUpsertAdapter<TimelineSnapshotEntity>(
      object : EntityInsertAdapter<TimelineSnapshotEntity>() {
        protected override fun createQuery(): String = "INSERT INTO `timeline_snapshot` (`serviceId`,`configurationGeneration`,`eventIdentity`,`itemKind`,`itemId`,`parentId`,`occurredAt`,`eventType`,`provenance`,`projectionVersion`,`projectionPayload`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

        // Only parentId is nullable in this table. occurredAt is always bound, which is why
        // observeTimelinePage can read it without a null check.
        protected override fun bind(statement: SQLiteStatement, entity: TimelineSnapshotEntity) {
          statement.bindText(1, entity.serviceId)
          statement.bindText(2, entity.configurationGeneration)
          statement.bindText(3, entity.eventIdentity)
          statement.bindText(4, entity.itemKind)
          statement.bindText(5, entity.itemId)
          val _tmpParentId: String? = entity.parentId
          if (_tmpParentId == null) {
            statement.bindNull(6)
          } else {
            statement.bindText(6, _tmpParentId)
          }
          statement.bindLong(7, entity.occurredAt)
          statement.bindText(8, entity.eventType)
          statement.bindText(9, entity.provenance)
          statement.bindLong(10, entity.projectionVersion.toLong())
          statement.bindBlob(11, entity.projectionPayload)
        }
      },
      object : EntityDeleteOrUpdateAdapter<TimelineSnapshotEntity>() {
        // The SET list covers all eleven columns, including the three used in WHERE. Those three
        // receive the values they already hold.
        protected override fun createQuery(): String = "UPDATE `timeline_snapshot` SET `serviceId` = ?,`configurationGeneration` = ?,`eventIdentity` = ?,`itemKind` = ?,`itemId` = ?,`parentId` = ?,`occurredAt` = ?,`eventType` = ?,`provenance` = ?,`projectionVersion` = ?,`projectionPayload` = ? WHERE `serviceId` = ? AND `configurationGeneration` = ? AND `eventIdentity` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: TimelineSnapshotEntity) {
          statement.bindText(1, entity.serviceId)
          statement.bindText(2, entity.configurationGeneration)
          statement.bindText(3, entity.eventIdentity)
          statement.bindText(4, entity.itemKind)
          statement.bindText(5, entity.itemId)
          val _tmpParentId: String? = entity.parentId
          if (_tmpParentId == null) {
            statement.bindNull(6)
          } else {
            statement.bindText(6, _tmpParentId)
          }
          statement.bindLong(7, entity.occurredAt)
          statement.bindText(8, entity.eventType)
          statement.bindText(9, entity.provenance)
          statement.bindLong(10, entity.projectionVersion.toLong())
          statement.bindBlob(11, entity.projectionPayload)
          // Positions 12 to 14 bind the WHERE terms and must stay in the order serviceId,
          // configurationGeneration, eventIdentity.
          statement.bindText(12, entity.serviceId)
          statement.bindText(13, entity.configurationGeneration)
          statement.bindText(14, entity.eventIdentity)
        }
      }
    )
    // Local actions are matched on actionId alone. serviceId and configurationGeneration are
    // ordinary columns here, so an upsert that reuses an actionId rewrites those columns too and
    // can move the row to another service or generation.
    this.__upsertAdapterOfLocalActionSnapshotEntity = EntityUpsertAdapter<LocalActionSnapshotEntity>(
      object : EntityInsertAdapter<LocalActionSnapshotEntity>() {
        protected override fun createQuery(): String = "INSERT INTO `local_action_snapshot` (`actionId`,`serviceId`,`configurationGeneration`,`itemKind`,`itemId`,`actionType`,`requestedAt`,`completedAt`,`outcomeCode`,`projectionVersion`,`projectionPayload`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

        // Four columns are optional: itemKind, itemId, completedAt and outcomeCode. Each has its
        // own null branch, so an action can be stored before it has a result and updated once
        // completedAt and outcomeCode are known.
        protected override fun bind(statement: SQLiteStatement, entity: LocalActionSnapshotEntity) {
          statement.bindText(1, entity.actionId)
          statement.bindText(2, entity.serviceId)
          statement.bindText(3, entity.configurationGeneration)
          val _tmpItemKind: String? = entity.itemKind
          if (_tmpItemKind == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpItemKind)
          }
          val _tmpItemId: String? = entity.itemId
          if (_tmpItemId == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpItemId)
          }
          statement.bindText(6, entity.actionType)
          statement.bindLong(7, entity.requestedAt)
          val _tmpCompletedAt: Long? = entity.completedAt
          if (_tmpCompletedAt == null) {
            statement.bindNull(8)
          } else {
            statement.bindLong(8, _tmpCompletedAt)
          }
          val _tmpOutcomeCode: String? = entity.outcomeCode
          if (_tmpOutcomeCode == null) {
            statement.bindNull(9)
          } else {
            statement.bindText(9, _tmpOutcomeCode)
          }
          statement.bindLong(10, entity.projectionVersion.toLong())
          statement.bindBlob(11, entity.projectionPayload)
        }
      },
      object : EntityDeleteOrUpdateAdapter<LocalActionSnapshotEntity>() {
        // Only actionId appears in WHERE, so a single trailing bind at position 12 follows the
        // eleven SET values.
        protected override fun createQuery(): String = "UPDATE `local_action_snapshot` SET `actionId` = ?,`serviceId` = ?,`configurationGeneration` = ?,`itemKind` = ?,`itemId` = ?,`actionType` = ?,`requestedAt` = ?,`completedAt` = ?,`outcomeCode` = ?,`projectionVersion` = ?,`projectionPayload` = ? WHERE `actionId` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: LocalActionSnapshotEntity) {
          statement.bindText(1, entity.actionId)
          statement.bindText(2, entity.serviceId)
          statement.bindText(3, entity.configurationGeneration)
          val _tmpItemKind: String? = entity.itemKind
          if (_tmpItemKind == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpItemKind)
          }
          val _tmpItemId: String? = entity.itemId
          if (_tmpItemId == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpItemId)
          }
          statement.bindText(6, entity.actionType)
          statement.bindLong(7, entity.requestedAt)
          val _tmpCompletedAt: Long? = entity.completedAt
          if (_tmpCompletedAt == null) {
            statement.bindNull(8)
          } else {
            statement.bindLong(8, _tmpCompletedAt)
          }
          val _tmpOutcomeCode: String? = entity.outcomeCode
          if (_tmpOutcomeCode == null) {
            statement.bindNull(9)
          } else {
            statement.bindText(9, _tmpOutcomeCode)
          }
          statement.bindLong(10, entity.projectionVersion.toLong())
          statement.bindBlob(11, entity.projectionPayload)
          // Position 12 repeats actionId for the WHERE clause. If it differed from position 1, the
          // update would move the row to a new id.
          statement.bindText(12, entity.actionId)
        }
      }
    )
    // A capability row is matched on serviceId, configurationGeneration and key. Re-probing the
    // same key for the same service and generation overwrites available, publicExplanationCode and
    // probedAt.
    this.__upsertAdapterOfCapabilitySnapshotEntity = EntityUpsertAdapter<CapabilitySnapshotEntity>(
      object : EntityInsertAdapter<CapabilitySnapshotEntity>() {
        protected override fun createQuery(): String = "INSERT INTO `capability_snapshot` (`serviceId`,`configurationGeneration`,`key`,`available`,`publicExplanationCode`,`probedAt`) VALUES (?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: CapabilitySnapshotEntity) {
          statement.bindText(1, entity.serviceId)
          statement.bindText(2, entity.configurationGeneration)
          statement.bindText(3, entity.key)
          // SQLite has no boolean type, so available is stored as the integer 1 for true and 0 for
          // false. Anything reading the column has to treat it by those two numbers.
          val _tmp: Int = if (entity.available) 1 else 0
          statement.bindLong(4, _tmp.toLong())
          val _tmpPublicExplanationCode: String? = entity.publicExplanationCode
          if (_tmpPublicExplanationCode == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpPublicExplanationCode)
          }
          statement.bindLong(6, entity.probedAt)
        }
      },
      object : EntityDeleteOrUpdateAdapter<CapabilitySnapshotEntity>() {
        // Positions 7 to 9 in the bind below repeat the three match columns for the WHERE clause,
        // in the same order as the WHERE terms.
        protected override fun createQuery(): String = "UPDATE `capability_snapshot` SET `serviceId` = ?,`configurationGeneration` = ?,`key` = ?,`available` = ?,`publicExplanationCode` = ?,`probedAt` = ? WHERE `serviceId` = ? AND `configurationGeneration` = ? AND `key` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: CapabilitySnapshotEntity) {
          statement.bindText(1, entity.serviceId)
          statement.bindText(2, entity.configurationGeneration)
          statement.bindText(3, entity.key)
          val _tmp: Int = if (entity.available) 1 else 0
          statement.bindLong(4, _tmp.toLong())
          val _tmpPublicExplanationCode: String? = entity.publicExplanationCode
          if (_tmpPublicExplanationCode == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpPublicExplanationCode)
          }
          statement.bindLong(6, entity.probedAt)
          statement.bindText(7, entity.serviceId)
          statement.bindText(8, entity.configurationGeneration)
          statement.bindText(9, entity.key)
        }
      }
    )
    // Refresh bookkeeping is matched on serviceId, configurationGeneration and facet, giving one
    // row per facet of a service generation. lastSuccessAt, lastAttemptAt and retryAfter may be
    // null, while failureCount and freshnessCode are always written.
    this.__upsertAdapterOfRefreshMetadataEntity = EntityUpsertAdapter<RefreshMetadataEntity>(
      object : EntityInsertAdapter<RefreshMetadataEntity>() {
        protected override fun createQuery(): String = "INSERT INTO `refresh_metadata` (`serviceId`,`configurationGeneration`,`facet`,`lastSuccessAt`,`lastAttemptAt`,`failureCount`,`retryAfter`,`freshnessCode`) VALUES (?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: RefreshMetadataEntity) {
          statement.bindText(1, entity.serviceId)
          statement.bindText(2, entity.configurationGeneration)
          statement.bindText(3, entity.facet)
          val _tmpLastSuccessAt: Long? = entity.lastSuccessAt
          if (_tmpLastSuccessAt == null) {
            statement.bindNull(4)
          } else {
            statement.bindLong(4, _tmpLastSuccessAt)
          }
          val _tmpLastAttemptAt: Long? = entity.lastAttemptAt
          if (_tmpLastAttemptAt == null) {
            statement.bindNull(5)
          } else {
            statement.bindLong(5, _tmpLastAttemptAt)
          }
          // failureCount is an Int widened to Long for binding. A value of 3, for example, is
          // stored as the integer 3.
          statement.bindLong(6, entity.failureCount.toLong())
          val _tmpRetryAfter: Long? = entity.retryAfter
          if (_tmpRetryAfter == null) {
            statement.bindNull(7)
          } else {
            statement.bindLong(7, _tmpRetryAfter)
          }
          statement.bindText(8, entity.freshnessCode)
        }
      },
      object : EntityDeleteOrUpdateAdapter<RefreshMetadataEntity>() {
        // Positions 9 to 11 in the bind below feed the WHERE clause with serviceId,
        // configurationGeneration and facet, in that order.
        protected override fun createQuery(): String = "UPDATE `refresh_metadata` SET `serviceId` = ?,`configurationGeneration` = ?,`facet` = ?,`lastSuccessAt` = ?,`lastAttemptAt` = ?,`failureCount` = ?,`retryAfter` = ?,`freshnessCode` = ? WHERE `serviceId` = ? AND `configurationGeneration` = ? AND `facet` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: RefreshMetadataEntity) {
          statement.bindText(1, entity.serviceId)
          statement.bindText(2, entity.configurationGeneration)
          statement.bindText(3, entity.facet)
          val _tmpLastSuccessAt: Long? = entity.lastSuccessAt
          if (_tmpLastSuccessAt == null) {
            statement.bindNull(4)
          } else {
            statement.bindLong(4, _tmpLastSuccessAt)
          }
          val _tmpLastAttemptAt: Long? = entity.lastAttemptAt
          if (_tmpLastAttemptAt == null) {
            statement.bindNull(5)
          } else {
            statement.bindLong(5, _tmpLastAttemptAt)
          }
          statement.bindLong(6, entity.failureCount.toLong())
          val _tmpRetryAfter: Long? = entity.retryAfter
          if (_tmpRetryAfter == null) {
            statement.bindNull(7)
          } else {
            statement.bindLong(7, _tmpRetryAfter)
          }
          statement.bindText(8, entity.freshnessCode)
          statement.bindText(9, entity.serviceId)
          statement.bindText(10, entity.configurationGeneration)
          statement.bindText(11, entity.facet)
        }
      }
    )
    // Artwork metadata is matched on artworkId alone. A new revision or fileName for the same
    // artworkId overwrites the old values rather than adding a row.
    this.__upsertAdapterOfArtworkMetadataEntity = EntityUpsertAdapter<ArtworkMetadataEntity>(
      object : EntityInsertAdapter<ArtworkMetadataEntity>() {
        protected override fun createQuery(): String = "INSERT INTO `artwork_metadata` (`artworkId`,`serviceId`,`configurationGeneration`,`remoteItemId`,`revision`,`fileName`,`mimeType`,`width`,`height`,`byteCount`,`expiresAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: ArtworkMetadataEntity) {
          statement.bindText(1, entity.artworkId)
          statement.bindText(2, entity.serviceId)
          statement.bindText(3, entity.configurationGeneration)
          statement.bindText(4, entity.remoteItemId)
          statement.bindText(5, entity.revision)
          statement.bindText(6, entity.fileName)
          statement.bindText(7, entity.mimeType)
          // width and height are nullable Ints, widened to Long only when present. A null
          // dimension is stored as SQL NULL, not as 0.
          val _tmpWidth: Int? = entity.width
          if (_tmpWidth == null) {
            statement.bindNull(8)
          } else {
            statement.bindLong(8, _tmpWidth.toLong())
          }
          val _tmpHeight: Int? = entity.height
          if (_tmpHeight == null) {
            statement.bindNull(9)
          } else {
            statement.bindLong(9, _tmpHeight.toLong())
          }
          statement.bindLong(10, entity.byteCount)
          // expiresAt may be null. The two artwork list queries below treat a null expiry
          // differently, so whether it is set here decides the row's place in both orderings.
          val _tmpExpiresAt: Long? = entity.expiresAt
          if (_tmpExpiresAt == null) {
            statement.bindNull(11)
          } else {
            statement.bindLong(11, _tmpExpiresAt)
          }
        }
      },
      object : EntityDeleteOrUpdateAdapter<ArtworkMetadataEntity>() {
        // Position 12 in the bind below repeats artworkId for the WHERE clause, after the eleven
        // SET values.
        protected override fun createQuery(): String = "UPDATE `artwork_metadata` SET `artworkId` = ?,`serviceId` = ?,`configurationGeneration` = ?,`remoteItemId` = ?,`revision` = ?,`fileName` = ?,`mimeType` = ?,`width` = ?,`height` = ?,`byteCount` = ?,`expiresAt` = ? WHERE `artworkId` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: ArtworkMetadataEntity) {
          statement.bindText(1, entity.artworkId)
          statement.bindText(2, entity.serviceId)
          statement.bindText(3, entity.configurationGeneration)
          statement.bindText(4, entity.remoteItemId)
          statement.bindText(5, entity.revision)
          statement.bindText(6, entity.fileName)
          statement.bindText(7, entity.mimeType)
          val _tmpWidth: Int? = entity.width
          if (_tmpWidth == null) {
            statement.bindNull(8)
          } else {
            statement.bindLong(8, _tmpWidth.toLong())
          }
          val _tmpHeight: Int? = entity.height
          if (_tmpHeight == null) {
            statement.bindNull(9)
          } else {
            statement.bindLong(9, _tmpHeight.toLong())
          }
          statement.bindLong(10, entity.byteCount)
          val _tmpExpiresAt: Long? = entity.expiresAt
          if (_tmpExpiresAt == null) {
            statement.bindNull(11)
          } else {
            statement.bindLong(11, _tmpExpiresAt)
          }
          statement.bindText(12, entity.artworkId)
        }
      }
    )
  }

  /**
   * Runs on a writable connection inside one transaction, because of the flags false and true.
   * Only rows whose key conflicts with an element of values are replaced; rows not mentioned in
   * the list are left as they are, and an empty list writes nothing.
   */
  public override suspend fun replaceSearchProjections(values: List<SearchProjectionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSearchProjectionEntity.insert(_connection, values)
  }

  /**
   * Follows the same transaction and REPLACE rules as replaceSearchProjections. If two elements of
   * the list collide on the table's key, the later one is the row that remains.
   */
  public override suspend fun replaceSearchIndex(values: List<SearchIndexEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSearchIndexEntity.insert(_connection, values)
  }

  /**
   * Each element is inserted or updated in list order within one transaction, so an exception
   * part-way rolls back the earlier elements of the same call. For example, two elements with the
   * same four match values and payloads P1 then P2 leave one row holding P2.
   */
  public override suspend fun upsertEntities(values: List<EntitySnapshotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfEntitySnapshotEntity.upsert(_connection, values)
  }

  /**
   * Same flow as upsertEntities, with rows matched on serviceId, configurationGeneration and
   * eventIdentity.
   */
  public override suspend fun upsertTimeline(values: List<TimelineSnapshotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfTimelineSnapshotEntity.upsert(_connection, values)
  }

  /**
   * Same flow as upsertEntities, with rows matched on actionId alone.
   */
  public override suspend fun upsertLocalActions(values: List<LocalActionSnapshotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLocalActionSnapshotEntity.upsert(_connection, values)
  }

  /**
   * Same flow as upsertEntities, with rows matched on serviceId, configurationGeneration and key.
   */
  public override suspend fun upsertCapabilities(values: List<CapabilitySnapshotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCapabilitySnapshotEntity.upsert(_connection, values)
  }

  /**
   * Writes a single row through the same insert-then-update path, still inside its own write
   * transaction.
   */
  public override suspend fun upsertRefreshMetadata(`value`: RefreshMetadataEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRefreshMetadataEntity.upsert(_connection, value)
  }

  /**
   * Writes a single row, matched on artworkId. Callers replacing artwork need no delete first,
   * because the upsert overwrites the existing row.
   */
  public override suspend fun upsertArtworkMetadata(`value`: ArtworkMetadataEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfArtworkMetadataEntity.upsert(_connection, value)
  }

  /**
   * Returns a Flow whose block runs on collection and again after writes to entity_snapshot. Any
   * write to that table triggers a re-query, even one for another service or kind, and each run
   * emits a fresh list.
   */
  public override fun observeEntityPage(
    serviceId: String,
    generation: String,
    kind: String,
    limit: Int,
  ): Flow<List<EntitySnapshotEntity>> {
    // SQLite sorts NULL below every value, so with DESC the rows without a sortTime come last, and
    // equal sortTime values are ordered by remoteId ascending. For example, rows r1 at 30, r2 with
    // null and r0 at 30 with limit 2 yield r0 then r1. A limit of 0 gives an empty list, and a
    // negative limit removes the bound.
    val _sql: String = "SELECT * FROM entity_snapshot WHERE serviceId = ? AND configurationGeneration = ? AND entityKind = ? ORDER BY sortTime DESC, remoteId LIMIT ?"
    // The false flag means the query runs without a surrounding transaction. The table name array
    // is what ties re-emission to entity_snapshot.
    return createFlow(__db, false, arrayOf("entity_snapshot")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex follows the placeholders from left to right: serviceId, generation, kind, then
      // limit.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, serviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, generation)
        _argIndex = 3
        _stmt.bindText(_argIndex, kind)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are located by name once per run, before any row is read. With SELECT *, an
        // extra column in the table is simply ignored, while a missing or renamed one makes
        // getColumnIndexOrThrow throw.
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfConfigurationGeneration: Int = getColumnIndexOrThrow(_stmt, "configurationGeneration")
        val _columnIndexOfEntityKind: Int = getColumnIndexOrThrow(_stmt, "entityKind")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfSortTime: Int = getColumnIndexOrThrow(_stmt, "sortTime")
        val _columnIndexOfCoarseState: Int = getColumnIndexOrThrow(_stmt, "coarseState")
        val _columnIndexOfProjectionVersion: Int = getColumnIndexOrThrow(_stmt, "projectionVersion")
        val _columnIndexOfProjectionPayload: Int = getColumnIndexOrThrow(_stmt, "projectionPayload")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<EntitySnapshotEntity> = mutableListOf()
        // Each step advances to the next row until none are left. When no row matches, the loop
        // never runs and an empty list is emitted.
        while (_stmt.step()) {
          val _item: EntitySnapshotEntity
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpConfigurationGeneration: String
          _tmpConfigurationGeneration = _stmt.getText(_columnIndexOfConfigurationGeneration)
          val _tmpEntityKind: String
          _tmpEntityKind = _stmt.getText(_columnIndexOfEntityKind)
          val _tmpRemoteId: String
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpSortTime: Long?
          if (_stmt.isNull(_columnIndexOfSortTime)) {
            _tmpSortTime = null
          } else {
            _tmpSortTime = _stmt.getLong(_columnIndexOfSortTime)
          }
          val _tmpCoarseState: String
          _tmpCoarseState = _stmt.getText(_columnIndexOfCoarseState)
          val _tmpProjectionVersion: Int
          // The version comes back as a Long and is narrowed with toInt(). This round-trips any
          // value that was written from an Int.
          _tmpProjectionVersion = _stmt.getLong(_columnIndexOfProjectionVersion).toInt()
          val _tmpProjectionPayload: ByteArray
          _tmpProjectionPayload = _stmt.getBlob(_columnIndexOfProjectionPayload)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The constructor arguments are positional, so their order must match the entity's
          // declared parameter order, not the column order in the table.
          _item = EntitySnapshotEntity(_tmpServiceId,_tmpConfigurationGeneration,_tmpEntityKind,_tmpRemoteId,_tmpParentId,_tmpSortTime,_tmpCoarseState,_tmpProjectionVersion,_tmpProjectionPayload,_tmpUpdatedAt)
          _result.add(_item)
        }
        // The list is the value of the block, and createFlow emits it as the Flow's next element.
        _result
      } finally {
        // Closing in finally releases the statement even when binding, column lookup or reading
        // throws. Each emission prepares and closes its own statement.
        _stmt.close()
      }
    }
  }

  /**
   * Filters only on serviceId and generation, so every item kind of that service generation
   * appears in one page. The Flow re-queries after any write to timeline_snapshot.
   */
  public override fun observeTimelinePage(
    serviceId: String,
    generation: String,
    limit: Int,
  ): Flow<List<TimelineSnapshotEntity>> {
    // occurredAt is never null, so the order is newest first, with ties broken by eventIdentity
    // ascending. For example, events e2 and e1 both at 500 and e3 at 400 with limit 2 yield e1
    // then e2.
    val _sql: String = "SELECT * FROM timeline_snapshot WHERE serviceId = ? AND configurationGeneration = ? ORDER BY occurredAt DESC, eventIdentity LIMIT ?"
    return createFlow(__db, false, arrayOf("timeline_snapshot")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Bind positions run serviceId, generation, then limit, in the order the placeholders
      // appear.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, serviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, generation)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfConfigurationGeneration: Int = getColumnIndexOrThrow(_stmt, "configurationGeneration")
        val _columnIndexOfEventIdentity: Int = getColumnIndexOrThrow(_stmt, "eventIdentity")
        val _columnIndexOfItemKind: Int = getColumnIndexOrThrow(_stmt, "itemKind")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _columnIndexOfProjectionVersion: Int = getColumnIndexOrThrow(_stmt, "projectionVersion")
        val _columnIndexOfProjectionPayload: Int = getColumnIndexOrThrow(_stmt, "projectionPayload")
        val _result: MutableList<TimelineSnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TimelineSnapshotEntity
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpConfigurationGeneration: String
          _tmpConfigurationGeneration = _stmt.getText(_columnIndexOfConfigurationGeneration)
          val _tmpEventIdentity: String
          _tmpEventIdentity = _stmt.getText(_columnIndexOfEventIdentity)
          val _tmpItemKind: String
          _tmpItemKind = _stmt.getText(_columnIndexOfItemKind)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpOccurredAt: Long
          _tmpOccurredAt = _stmt.getLong(_columnIndexOfOccurredAt)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          val _tmpProjectionVersion: Int
          _tmpProjectionVersion = _stmt.getLong(_columnIndexOfProjectionVersion).toInt()
          val _tmpProjectionPayload: ByteArray
          _tmpProjectionPayload = _stmt.getBlob(_columnIndexOfProjectionPayload)
          _item = TimelineSnapshotEntity(_tmpServiceId,_tmpConfigurationGeneration,_tmpEventIdentity,_tmpItemKind,_tmpItemId,_tmpParentId,_tmpOccurredAt,_tmpEventType,_tmpProvenance,_tmpProjectionVersion,_tmpProjectionPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs once as a read-only query outside a transaction, because of the flags true and false. It
   * returns null when no row has this artworkId.
   */
  public override suspend fun artworkMetadata(artworkId: String): ArtworkMetadataEntity? {
    val _sql: String = "SELECT * FROM artwork_metadata WHERE artworkId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, artworkId)
        val _columnIndexOfArtworkId: Int = getColumnIndexOrThrow(_stmt, "artworkId")
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfConfigurationGeneration: Int = getColumnIndexOrThrow(_stmt, "configurationGeneration")
        val _columnIndexOfRemoteItemId: Int = getColumnIndexOrThrow(_stmt, "remoteItemId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfByteCount: Int = getColumnIndexOrThrow(_stmt, "byteCount")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        // Only one step is taken. LIMIT 1 together with the artworkId match means at most one row
        // can come back.
        val _result: ArtworkMetadataEntity?
        if (_stmt.step()) {
          val _tmpArtworkId: String
          _tmpArtworkId = _stmt.getText(_columnIndexOfArtworkId)
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpConfigurationGeneration: String
          _tmpConfigurationGeneration = _stmt.getText(_columnIndexOfConfigurationGeneration)
          val _tmpRemoteItemId: String
          _tmpRemoteItemId = _stmt.getText(_columnIndexOfRemoteItemId)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpByteCount: Long
          _tmpByteCount = _stmt.getLong(_columnIndexOfByteCount)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          // Arguments follow ArtworkMetadataEntity's constructor order: artworkId, serviceId,
          // configurationGeneration, remoteItemId, revision, fileName, mimeType, width, height,
          // byteCount, expiresAt.
          _result = ArtworkMetadataEntity(_tmpArtworkId,_tmpServiceId,_tmpConfigurationGeneration,_tmpRemoteItemId,_tmpRevision,_tmpFileName,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpByteCount,_tmpExpiresAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same name as the single-row lookup but takes a count, and returns up to limit rows as a list.
   * It is a one-shot read and does not watch the table.
   */
  public override suspend fun artworkMetadata(limit: Int): List<ArtworkMetadataEntity> {
    // In ascending order SQLite places NULL first, so rows without an expiry come before the
    // soonest-expiring ones, with artworkId breaking ties. For example, A with null, B at 100 and
    // C at 50 with limit 2 yield A then C.
    val _sql: String = "SELECT * FROM artwork_metadata ORDER BY expiresAt ASC, artworkId ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Here the bind index lives inside try, unlike the other queries. Only the single limit
        // placeholder is bound.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfArtworkId: Int = getColumnIndexOrThrow(_stmt, "artworkId")
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfConfigurationGeneration: Int = getColumnIndexOrThrow(_stmt, "configurationGeneration")
        val _columnIndexOfRemoteItemId: Int = getColumnIndexOrThrow(_stmt, "remoteItemId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfByteCount: Int = getColumnIndexOrThrow(_stmt, "byteCount")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<ArtworkMetadataEntity> = mutableListOf()
        // Every matching row up to the limit is mapped with the same null handling as the
        // single-row lookup. No rows give an empty list.
        while (_stmt.step()) {
          val _item: ArtworkMetadataEntity
          val _tmpArtworkId: String
          _tmpArtworkId = _stmt.getText(_columnIndexOfArtworkId)
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpConfigurationGeneration: String
          _tmpConfigurationGeneration = _stmt.getText(_columnIndexOfConfigurationGeneration)
          val _tmpRemoteItemId: String
          _tmpRemoteItemId = _stmt.getText(_columnIndexOfRemoteItemId)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpByteCount: Long
          _tmpByteCount = _stmt.getLong(_columnIndexOfByteCount)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _item = ArtworkMetadataEntity(_tmpArtworkId,_tmpServiceId,_tmpConfigurationGeneration,_tmpRemoteItemId,_tmpRevision,_tmpFileName,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpByteCount,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction. A missing artworkId deletes nothing and raises no error, and the
   * method does not report how many rows went.
   */
  public override suspend fun deleteArtworkMetadata(artworkId: String): Unit {
    val _sql: String = "DELETE FROM artwork_metadata WHERE artworkId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, artworkId)
        // A single step executes the DELETE. The statement returns no rows, so nothing is read
        // back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // Keeps `keep` rows (entries without expiry first, then the latest expiring) and returns the number of deleted rows.
  public override suspend fun trimArtworkMetadata(keep: Int): Int {
    // The subquery picks the rows to keep, and every other row is deleted. For example, A with
    // null, B at 100, D at 100 and C at 50 with keep 2: the order is A, D, B, C (D before B
    // because artworkId sorts DESC), so B and C are deleted and 2 is returned.
    val _sql: String = "DELETE FROM artwork_metadata WHERE artworkId NOT IN (SELECT artworkId FROM artwork_metadata ORDER BY CASE WHEN expiresAt IS NULL THEN 1 ELSE 0 END DESC, expiresAt DESC, artworkId DESC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // keep 0 makes the kept set empty, so NOT IN matches every row and the table is emptied. A
        // negative keep removes the LIMIT, so nothing is deleted and the method returns 0.
        _stmt.bindLong(_argIndex, keep.toLong())
        _stmt.step()
        // Reads SQLite's changes() count for this connection, which reflects the most recent
        // INSERT, UPDATE or DELETE. It must run right after the step and before any other write on
        // the connection, or it would count that write instead.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every artwork_metadata row in one write transaction. No other table is touched.
   */
  public override suspend fun clearArtworkMetadata(): Unit {
    val _sql: String = "DELETE FROM artwork_metadata"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * An empty list means this DAO relies on no type converters. The only non-native value, the
     * boolean available, is converted by hand to 1 or 0 in the capability adapters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
