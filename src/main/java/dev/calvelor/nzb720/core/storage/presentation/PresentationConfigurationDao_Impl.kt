/*
 * Maps eight record types to their SQLite tables through Room: service summaries, endpoints,
 * service links, service options, credential slots, trust records, dashboard layout and
 * wake-on-LAN rows. Writes go through upsert adapters built once in the constructor; each adapter
 * tries an INSERT and falls back to an UPDATE keyed on the row's identifying columns. Reads
 * prepare a fixed SQL string, bind arguments, resolve column indexes by name, turn each row into
 * an entity and close the statement in a finally block. Most tables carry a
 * configurationGeneration column: the per-service reads return only the requested generation, and
 * the two stale-delete methods drop rows from any other generation. Each public method runs as its
 * own unit on the shared RoomDatabase, so a sequence of calls is not atomic unless the caller
 * groups them.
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
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements PresentationConfigurationDao with hand-written SQL against one RoomDatabase. Every
 * method except observeServices is a suspend function that finishes one statement or one upsert
 * batch and returns. observeServices returns a Flow that Room re-runs whenever service_public
 * changes.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PresentationConfigurationDao_Impl(
  __db: RoomDatabase,
) : PresentationConfigurationDao {
  /**
   * Database handle used by every call. performSuspending and createFlow take it so Room can
   * choose a reader or writer connection, open transactions and notify observers of the tables a
   * write touched.
   */
  private val __db: RoomDatabase

  /**
   * Each upsert adapter below pairs one INSERT statement with one UPDATE statement for the same
   * table. They are built once in init and reused for every call, so the SQL and the bind order
   * are fixed for the object's lifetime.
   */
  private val __upsertAdapterOfServicePublicEntity: EntityUpsertAdapter<ServicePublicEntity>

  private val __upsertAdapterOfEndpointPublicEntity: EntityUpsertAdapter<EndpointPublicEntity>

  private val __upsertAdapterOfServiceLinkPublicEntity:
      EntityUpsertAdapter<ServiceLinkPublicEntity>

  private val __upsertAdapterOfServiceOptionPublicEntity:
      EntityUpsertAdapter<ServiceOptionPublicEntity>

  private val __upsertAdapterOfCredentialSlotEntity: EntityUpsertAdapter<CredentialSlotEntity>

  private val __upsertAdapterOfTrustRecordPublicEntity:
      EntityUpsertAdapter<TrustRecordPublicEntity>

  private val __upsertAdapterOfDashboardLayoutEntity: EntityUpsertAdapter<DashboardLayoutEntity>

  private val __upsertAdapterOfWolPublicEntity: EntityUpsertAdapter<WolPublicEntity>
  init {
    this.__db = __db
    // Upserts into service_public. The INSERT binds ten columns in declaration order. When the
    // insert hits a unique-constraint failure, Room's upsert runs the UPDATE below instead; other
    // errors propagate. Example: if a row with serviceId "s1" exists and an entity with serviceId
    // "s1" is passed, the insert fails, and the update rewrites all ten columns of that row,
    // matched by WHERE serviceId = "s1".
    this.__upsertAdapterOfServicePublicEntity = EntityUpsertAdapter<ServicePublicEntity>(object :
        EntityInsertAdapter<ServicePublicEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `service_public` (`serviceId`,`kind`,`displayLabel`,`enabled`,`statusCode`,`configurationGeneration`,`pollingEnrolled`,`lastProbeAt`,`lastSyncAt`,`sourceFingerprint`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ServicePublicEntity) {
        statement.bindText(1, entity.serviceId)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.displayLabel)
        // SQLite has no boolean type, so true is stored as the integer 1 and false as 0. The
        // readers below treat any nonzero value as true.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.statusCode)
        statement.bindText(6, entity.configurationGeneration)
        val _tmp_1: Int = if (entity.pollingEnrolled) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        // Timestamps are optional. A null Kotlin value is bound as SQL NULL rather than 0, so a
        // reader can tell "never probed" apart from an epoch value of 0.
        val _tmpLastProbeAt: Long? = entity.lastProbeAt
        if (_tmpLastProbeAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpLastProbeAt)
        }
        val _tmpLastSyncAt: Long? = entity.lastSyncAt
        if (_tmpLastSyncAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpLastSyncAt)
        }
        statement.bindText(10, entity.sourceFingerprint)
      }
    }, object : EntityDeleteOrUpdateAdapter<ServicePublicEntity>() {
      // The update sets every column, including the key itself, and then matches on serviceId.
      // That makes eleven placeholders: ten for SET and one for WHERE.
      protected override fun createQuery(): String =
          "UPDATE `service_public` SET `serviceId` = ?,`kind` = ?,`displayLabel` = ?,`enabled` = ?,`statusCode` = ?,`configurationGeneration` = ?,`pollingEnrolled` = ?,`lastProbeAt` = ?,`lastSyncAt` = ?,`sourceFingerprint` = ? WHERE `serviceId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ServicePublicEntity) {
        statement.bindText(1, entity.serviceId)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.displayLabel)
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.statusCode)
        statement.bindText(6, entity.configurationGeneration)
        val _tmp_1: Int = if (entity.pollingEnrolled) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmpLastProbeAt: Long? = entity.lastProbeAt
        if (_tmpLastProbeAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpLastProbeAt)
        }
        val _tmpLastSyncAt: Long? = entity.lastSyncAt
        if (_tmpLastSyncAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpLastSyncAt)
        }
        statement.bindText(10, entity.sourceFingerprint)
        // The WHERE key comes from the same entity as the SET values, so serviceId is rewritten to
        // the value it already had. This update can therefore never rename a service; it only
        // refreshes the remaining nine columns.
        statement.bindText(11, entity.serviceId)
      }
    })
    // Upserts into endpoint_public with twelve columns, matched on endpointId. serviceId and
    // configurationGeneration are part of SET, not part of the match. So re-upserting an existing
    // endpointId under a new generation moves that one row to the new generation rather than
    // adding a second row.
    this.__upsertAdapterOfEndpointPublicEntity = EntityUpsertAdapter<EndpointPublicEntity>(object :
        EntityInsertAdapter<EndpointPublicEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `endpoint_public` (`endpointId`,`serviceId`,`configurationGeneration`,`role`,`routeOrder`,`fallbackGroup`,`scheme`,`canonicalHost`,`port`,`basePath`,`cleartextOptIn`,`trustFingerprint`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EndpointPublicEntity) {
        statement.bindText(1, entity.endpointId)
        statement.bindText(2, entity.serviceId)
        statement.bindText(3, entity.configurationGeneration)
        statement.bindText(4, entity.role)
        // routeOrder is an Int widened to Long for binding. The readers narrow it back with toInt,
        // so any Int value round-trips exactly.
        statement.bindLong(5, entity.routeOrder.toLong())
        // fallbackGroup is optional. A null value is stored as NULL, and endpoints() reads it back
        // as null through an isNull check.
        val _tmpFallbackGroup: String? = entity.fallbackGroup
        if (_tmpFallbackGroup == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpFallbackGroup)
        }
        statement.bindText(7, entity.scheme)
        statement.bindText(8, entity.canonicalHost)
        statement.bindLong(9, entity.port.toLong())
        statement.bindText(10, entity.basePath)
        // cleartextOptIn is stored as 1 or 0, in the same way as the boolean columns of
        // service_public.
        val _tmp: Int = if (entity.cleartextOptIn) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        // trustFingerprint is optional and is bound as NULL when absent. Nothing in this class
        // checks it against trust_record_public.
        val _tmpTrustFingerprint: String? = entity.trustFingerprint
        if (_tmpTrustFingerprint == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpTrustFingerprint)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<EndpointPublicEntity>() {
      // Twelve SET placeholders plus one WHERE placeholder give thirteen bind positions. If a
      // column is added or reordered, the INSERT, this UPDATE and both bind methods must change
      // together.
      protected override fun createQuery(): String =
          "UPDATE `endpoint_public` SET `endpointId` = ?,`serviceId` = ?,`configurationGeneration` = ?,`role` = ?,`routeOrder` = ?,`fallbackGroup` = ?,`scheme` = ?,`canonicalHost` = ?,`port` = ?,`basePath` = ?,`cleartextOptIn` = ?,`trustFingerprint` = ? WHERE `endpointId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: EndpointPublicEntity) {
        statement.bindText(1, entity.endpointId)
        statement.bindText(2, entity.serviceId)
        statement.bindText(3, entity.configurationGeneration)
        statement.bindText(4, entity.role)
        statement.bindLong(5, entity.routeOrder.toLong())
        val _tmpFallbackGroup: String? = entity.fallbackGroup
        if (_tmpFallbackGroup == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpFallbackGroup)
        }
        statement.bindText(7, entity.scheme)
        statement.bindText(8, entity.canonicalHost)
        statement.bindLong(9, entity.port.toLong())
        statement.bindText(10, entity.basePath)
        val _tmp: Int = if (entity.cleartextOptIn) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmpTrustFingerprint: String? = entity.trustFingerprint
        if (_tmpTrustFingerprint == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpTrustFingerprint)
        }
        // Position 13 is the WHERE endpointId. It uses the entity's own id, so the update targets
        // the row the failed insert collided with, as long as the conflict was on endpointId.
        statement.bindText(13, entity.endpointId)
      }
    })
    // Upserts into service_link_public. The update matches on sourceServiceId, role and
    // targetServiceId together, and SET rewrites those same three to identical values. In effect
    // an update changes only configurationGeneration. Example: a link (s1, r, s2) stored under g1
    // and upserted with g2 ends as one row under g2.
    this.__upsertAdapterOfServiceLinkPublicEntity = EntityUpsertAdapter<ServiceLinkPublicEntity>(object :
        EntityInsertAdapter<ServiceLinkPublicEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `service_link_public` (`sourceServiceId`,`role`,`targetServiceId`,`configurationGeneration`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceLinkPublicEntity) {
        statement.bindText(1, entity.sourceServiceId)
        statement.bindText(2, entity.role)
        statement.bindText(3, entity.targetServiceId)
        statement.bindText(4, entity.configurationGeneration)
      }
    }, object : EntityDeleteOrUpdateAdapter<ServiceLinkPublicEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `service_link_public` SET `sourceServiceId` = ?,`role` = ?,`targetServiceId` = ?,`configurationGeneration` = ? WHERE `sourceServiceId` = ? AND `role` = ? AND `targetServiceId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceLinkPublicEntity) {
        statement.bindText(1, entity.sourceServiceId)
        statement.bindText(2, entity.role)
        statement.bindText(3, entity.targetServiceId)
        statement.bindText(4, entity.configurationGeneration)
        statement.bindText(5, entity.sourceServiceId)
        statement.bindText(6, entity.role)
        statement.bindText(7, entity.targetServiceId)
      }
    })
    // Upserts into service_option_public, matched on serviceId plus key. configurationGeneration
    // is not part of the match. So upserting the same key under a new generation overwrites the
    // older row instead of keeping one row per generation.
    this.__upsertAdapterOfServiceOptionPublicEntity = EntityUpsertAdapter<ServiceOptionPublicEntity>(object :
        EntityInsertAdapter<ServiceOptionPublicEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `service_option_public` (`serviceId`,`configurationGeneration`,`key`,`valueType`,`textValue`,`integerValue`,`booleanValue`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceOptionPublicEntity) {
        statement.bindText(1, entity.serviceId)
        statement.bindText(2, entity.configurationGeneration)
        statement.bindText(3, entity.key)
        // valueType is stored next to three optional value columns. The binder writes whichever
        // values the entity holds and does not check them against valueType.
        statement.bindText(4, entity.valueType)
        val _tmpTextValue: String? = entity.textValue
        if (_tmpTextValue == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTextValue)
        }
        val _tmpIntegerValue: Long? = entity.integerValue
        if (_tmpIntegerValue == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpIntegerValue)
        }
        val _tmpBooleanValue: Boolean? = entity.booleanValue
        // The optional Boolean has three states: null becomes SQL NULL, true becomes 1 and false
        // becomes 0. The options() reader reverses this mapping.
        val _tmp: Int? = _tmpBooleanValue?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmp.toLong())
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<ServiceOptionPublicEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `service_option_public` SET `serviceId` = ?,`configurationGeneration` = ?,`key` = ?,`valueType` = ?,`textValue` = ?,`integerValue` = ?,`booleanValue` = ? WHERE `serviceId` = ? AND `key` = ?"

      // The update repeats the seven column bindings and then appends the two match keys at
      // positions 8 and 9.
      protected override fun bind(statement: SQLiteStatement, entity: ServiceOptionPublicEntity) {
        statement.bindText(1, entity.serviceId)
        statement.bindText(2, entity.configurationGeneration)
        statement.bindText(3, entity.key)
        statement.bindText(4, entity.valueType)
        val _tmpTextValue: String? = entity.textValue
        if (_tmpTextValue == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTextValue)
        }
        val _tmpIntegerValue: Long? = entity.integerValue
        if (_tmpIntegerValue == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpIntegerValue)
        }
        val _tmpBooleanValue: Boolean? = entity.booleanValue
        val _tmp: Int? = _tmpBooleanValue?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmp.toLong())
        }
        // Positions 8 and 9 feed WHERE serviceId = ? AND key = ?. Both come from the entity, so
        // serviceId and key keep their values and the other five columns are replaced.
        statement.bindText(8, entity.serviceId)
        statement.bindText(9, entity.key)
      }
    })
    // Upserts into credential_slot with thirteen columns, matched on slotId alone. As with
    // endpoints, serviceId, endpointId and configurationGeneration are overwritten on update, so a
    // slot id maps to a single row across generations.
    this.__upsertAdapterOfCredentialSlotEntity = EntityUpsertAdapter<CredentialSlotEntity>(object :
        EntityInsertAdapter<CredentialSlotEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `credential_slot` (`slotId`,`serviceId`,`endpointId`,`configurationGeneration`,`purpose`,`sourcePurpose`,`accessClass`,`authenticationKind`,`placement`,`publicHeaderName`,`vaultId`,`aadVersion`,`authorizationDescriptorDigest`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CredentialSlotEntity) {
        statement.bindText(1, entity.slotId)
        statement.bindText(2, entity.serviceId)
        statement.bindText(3, entity.endpointId)
        statement.bindText(4, entity.configurationGeneration)
        statement.bindText(5, entity.purpose)
        statement.bindText(6, entity.sourcePurpose)
        statement.bindText(7, entity.accessClass)
        statement.bindText(8, entity.authenticationKind)
        statement.bindText(9, entity.placement)
        // publicHeaderName is the slot's only optional column. It is written as NULL when absent.
        val _tmpPublicHeaderName: String? = entity.publicHeaderName
        if (_tmpPublicHeaderName == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpPublicHeaderName)
        }
        statement.bindText(11, entity.vaultId)
        // aadVersion is an Int widened to Long. credentialSlots() narrows it back with toInt.
        statement.bindLong(12, entity.aadVersion.toLong())
        statement.bindText(13, entity.authorizationDescriptorDigest)
      }
    }, object : EntityDeleteOrUpdateAdapter<CredentialSlotEntity>() {
      // The update sets all thirteen columns and then matches on slotId, which gives fourteen
      // placeholders.
      protected override fun createQuery(): String =
          "UPDATE `credential_slot` SET `slotId` = ?,`serviceId` = ?,`endpointId` = ?,`configurationGeneration` = ?,`purpose` = ?,`sourcePurpose` = ?,`accessClass` = ?,`authenticationKind` = ?,`placement` = ?,`publicHeaderName` = ?,`vaultId` = ?,`aadVersion` = ?,`authorizationDescriptorDigest` = ? WHERE `slotId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CredentialSlotEntity) {
        statement.bindText(1, entity.slotId)
        statement.bindText(2, entity.serviceId)
        statement.bindText(3, entity.endpointId)
        statement.bindText(4, entity.configurationGeneration)
        statement.bindText(5, entity.purpose)
        statement.bindText(6, entity.sourcePurpose)
        statement.bindText(7, entity.accessClass)
        statement.bindText(8, entity.authenticationKind)
        statement.bindText(9, entity.placement)
        val _tmpPublicHeaderName: String? = entity.publicHeaderName
        if (_tmpPublicHeaderName == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpPublicHeaderName)
        }
        statement.bindText(11, entity.vaultId)
        statement.bindLong(12, entity.aadVersion.toLong())
        statement.bindText(13, entity.authorizationDescriptorDigest)
        // Position 14 is the WHERE slotId, taken from the same entity as the SET values.
        statement.bindText(14, entity.slotId)
      }
    })
    // Upserts into trust_record_public, matched on fingerprintSha256. This table has no
    // configurationGeneration column, so its rows are not tied to any generation, and neither
    // stale-delete method touches them.
    this.__upsertAdapterOfTrustRecordPublicEntity = EntityUpsertAdapter<TrustRecordPublicEntity>(object :
        EntityInsertAdapter<TrustRecordPublicEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `trust_record_public` (`fingerprintSha256`,`displayLabel`,`certificateFileName`,`notAfterEpochMillis`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrustRecordPublicEntity) {
        statement.bindText(1, entity.fingerprintSha256)
        statement.bindText(2, entity.displayLabel)
        // certificateFileName and notAfterEpochMillis are both optional and stored as NULL when
        // absent.
        val _tmpCertificateFileName: String? = entity.certificateFileName
        if (_tmpCertificateFileName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCertificateFileName)
        }
        val _tmpNotAfterEpochMillis: Long? = entity.notAfterEpochMillis
        if (_tmpNotAfterEpochMillis == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpNotAfterEpochMillis)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<TrustRecordPublicEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `trust_record_public` SET `fingerprintSha256` = ?,`displayLabel` = ?,`certificateFileName` = ?,`notAfterEpochMillis` = ? WHERE `fingerprintSha256` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TrustRecordPublicEntity) {
        statement.bindText(1, entity.fingerprintSha256)
        statement.bindText(2, entity.displayLabel)
        val _tmpCertificateFileName: String? = entity.certificateFileName
        if (_tmpCertificateFileName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCertificateFileName)
        }
        val _tmpNotAfterEpochMillis: Long? = entity.notAfterEpochMillis
        if (_tmpNotAfterEpochMillis == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpNotAfterEpochMillis)
        }
        // Position 5 repeats the fingerprint for the WHERE clause. A trust record is located only
        // by its fingerprint text.
        statement.bindText(5, entity.fingerprintSha256)
      }
    })
    // Upserts into dashboard_layout, matched on serviceId. When the insert conflicts on serviceId,
    // the update path leaves one layout row per service.
    this.__upsertAdapterOfDashboardLayoutEntity = EntityUpsertAdapter<DashboardLayoutEntity>(object :
        EntityInsertAdapter<DashboardLayoutEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `dashboard_layout` (`serviceId`,`configurationGeneration`,`position`,`enabled`,`section`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DashboardLayoutEntity) {
        statement.bindText(1, entity.serviceId)
        statement.bindText(2, entity.configurationGeneration)
        // position is an Int widened to Long for binding.
        statement.bindLong(3, entity.position.toLong())
        // The enabled flag is stored as 1 or 0, the same encoding that service_public uses.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.section)
      }
    }, object : EntityDeleteOrUpdateAdapter<DashboardLayoutEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `dashboard_layout` SET `serviceId` = ?,`configurationGeneration` = ?,`position` = ?,`enabled` = ?,`section` = ? WHERE `serviceId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DashboardLayoutEntity) {
        statement.bindText(1, entity.serviceId)
        statement.bindText(2, entity.configurationGeneration)
        statement.bindLong(3, entity.position.toLong())
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.section)
        statement.bindText(6, entity.serviceId)
      }
    })
    // Upserts into wol_public, matched on serviceId. When the insert conflicts on serviceId, the
    // stored MAC and broadcast addresses are replaced for that service.
    this.__upsertAdapterOfWolPublicEntity = EntityUpsertAdapter<WolPublicEntity>(object :
        EntityInsertAdapter<WolPublicEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `wol_public` (`serviceId`,`configurationGeneration`,`macAddress`,`broadcastAddress`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WolPublicEntity) {
        statement.bindText(1, entity.serviceId)
        statement.bindText(2, entity.configurationGeneration)
        statement.bindText(3, entity.macAddress)
        // broadcastAddress is optional and is bound as NULL when absent. macAddress is bound as
        // text without any format check here.
        val _tmpBroadcastAddress: String? = entity.broadcastAddress
        if (_tmpBroadcastAddress == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpBroadcastAddress)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<WolPublicEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `wol_public` SET `serviceId` = ?,`configurationGeneration` = ?,`macAddress` = ?,`broadcastAddress` = ? WHERE `serviceId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WolPublicEntity) {
        statement.bindText(1, entity.serviceId)
        statement.bindText(2, entity.configurationGeneration)
        statement.bindText(3, entity.macAddress)
        val _tmpBroadcastAddress: String? = entity.broadcastAddress
        if (_tmpBroadcastAddress == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpBroadcastAddress)
        }
        statement.bindText(5, entity.serviceId)
      }
    })
  }

  /**
   * Runs the insert-or-update for one service row. The flags passed to performSuspending
   * (isReadOnly = false, inTransaction = true) put the work on a writer connection inside a
   * transaction. So the failed insert and the fallback update commit together, and observers of
   * service_public are notified after the commit.
   */
  public override suspend fun upsertService(`value`: ServicePublicEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfServicePublicEntity.upsert(_connection, value)
  }

  /**
   * Upserts every endpoint in list order inside one transaction. If any element throws, the whole
   * batch rolls back. An empty list runs no statements. If two elements share an endpointId, the
   * second one updates the row the first inserted, so the last one wins.
   */
  public override suspend fun upsertEndpoints(values: List<EndpointPublicEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfEndpointPublicEntity.upsert(_connection, values)
  }

  /**
   * Upserts every link in one transaction. Duplicates by (sourceServiceId, role, targetServiceId)
   * collapse to the last element's generation.
   */
  public override suspend fun upsertLinks(values: List<ServiceLinkPublicEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfServiceLinkPublicEntity.upsert(_connection, values)
  }

  /**
   * Upserts every option in one transaction. Two entries with the same serviceId and key leave
   * only the later one's values.
   */
  public override suspend fun upsertOptions(values: List<ServiceOptionPublicEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfServiceOptionPublicEntity.upsert(_connection, values)
  }

  /**
   * Upserts every credential slot in one transaction, with rollback of the whole list on failure.
   */
  public override suspend fun upsertCredentialSlots(values: List<CredentialSlotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCredentialSlotEntity.upsert(_connection, values)
  }

  /**
   * Upserts every trust record in one transaction. Records sharing a fingerprint collapse to the
   * last one in the list.
   */
  public override suspend fun upsertTrustRecords(values: List<TrustRecordPublicEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfTrustRecordPublicEntity.upsert(_connection, values)
  }

  /**
   * Upserts the single dashboard row for one service, with the same transaction flags as the other
   * writes.
   */
  public override suspend fun upsertDashboard(`value`: DashboardLayoutEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDashboardLayoutEntity.upsert(_connection, value)
  }

  /**
   * Upserts the single wake-on-LAN row for one service.
   */
  public override suspend fun upsertWol(`value`: WolPublicEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfWolPublicEntity.upsert(_connection, value)
  }

  /**
   * Returns a live list of at most 50 service rows. Room re-runs the query and emits a new list
   * whenever a write through this database invalidates service_public.
   */
  public override fun observeServices(): Flow<List<ServicePublicEntity>> {
    // Rows are sorted by displayLabel ignoring ASCII case, with ties broken by serviceId. Example:
    // labels "beta", "Alpha" and "alpha" come out as the two alpha rows first, ordered between
    // themselves by serviceId, then "beta". The fixed LIMIT 50 drops every row after the fiftieth.
    val _sql: String = "SELECT * FROM service_public ORDER BY displayLabel COLLATE NOCASE, serviceId LIMIT 50"
    // createFlow gets inTransaction = false and the table list ["service_public"]. Only changes to
    // that table trigger re-emission; writes to endpoint_public and the other tables do not.
    return createFlow(__db, false, arrayOf("service_public"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are resolved by name once per query run, before the row loop.
        // getColumnIndexOrThrow throws if the result set lacks a named column, so a schema
        // mismatch fails loudly instead of reading the wrong column.
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfDisplayLabel: Int = getColumnIndexOrThrow(_stmt, "displayLabel")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfStatusCode: Int = getColumnIndexOrThrow(_stmt, "statusCode")
        val _columnIndexOfConfigurationGeneration: Int = getColumnIndexOrThrow(_stmt,
            "configurationGeneration")
        val _columnIndexOfPollingEnrolled: Int = getColumnIndexOrThrow(_stmt, "pollingEnrolled")
        val _columnIndexOfLastProbeAt: Int = getColumnIndexOrThrow(_stmt, "lastProbeAt")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _result: MutableList<ServicePublicEntity> = mutableListOf()
        // step() advances one row and returns false after the last one. An empty table therefore
        // yields an empty list, not null.
        while (_stmt.step()) {
          val _item: ServicePublicEntity
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpDisplayLabel: String
          _tmpDisplayLabel = _stmt.getText(_columnIndexOfDisplayLabel)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          // Any nonzero integer reads as true, so values other than 1 written outside this class
          // still map to true.
          _tmpEnabled = _tmp != 0
          val _tmpStatusCode: String
          _tmpStatusCode = _stmt.getText(_columnIndexOfStatusCode)
          val _tmpConfigurationGeneration: String
          _tmpConfigurationGeneration = _stmt.getText(_columnIndexOfConfigurationGeneration)
          val _tmpPollingEnrolled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPollingEnrolled).toInt()
          _tmpPollingEnrolled = _tmp_1 != 0
          // The isNull check comes before getLong, so a stored NULL becomes a Kotlin null instead
          // of being read as a number.
          val _tmpLastProbeAt: Long?
          if (_stmt.isNull(_columnIndexOfLastProbeAt)) {
            _tmpLastProbeAt = null
          } else {
            _tmpLastProbeAt = _stmt.getLong(_columnIndexOfLastProbeAt)
          }
          val _tmpLastSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncAt)) {
            _tmpLastSyncAt = null
          } else {
            _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          }
          val _tmpSourceFingerprint: String
          _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          // Arguments are passed by position. Their order must match ServicePublicEntity's
          // constructor, the same order the INSERT binds.
          _item =
              ServicePublicEntity(_tmpServiceId,_tmpKind,_tmpDisplayLabel,_tmpEnabled,_tmpStatusCode,_tmpConfigurationGeneration,_tmpPollingEnrolled,_tmpLastProbeAt,_tmpLastSyncAt,_tmpSourceFingerprint)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally block closes the prepared statement even when a column lookup or row read
        // throws, so no statement is left open on the connection.
        _stmt.close()
      }
    })
  }

  /**
   * Looks up one service by exact serviceId on a read-only connection without a transaction. It
   * returns null when no row matches.
   */
  public override suspend fun service(serviceId: String): ServicePublicEntity? {
    val _sql: String = "SELECT * FROM service_public WHERE serviceId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // There is one placeholder, and SQLite bind positions start at 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serviceId)
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfDisplayLabel: Int = getColumnIndexOrThrow(_stmt, "displayLabel")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfStatusCode: Int = getColumnIndexOrThrow(_stmt, "statusCode")
        val _columnIndexOfConfigurationGeneration: Int = getColumnIndexOrThrow(_stmt,
            "configurationGeneration")
        val _columnIndexOfPollingEnrolled: Int = getColumnIndexOrThrow(_stmt, "pollingEnrolled")
        val _columnIndexOfLastProbeAt: Int = getColumnIndexOrThrow(_stmt, "lastProbeAt")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        // At most one row is read. step() is called once, and LIMIT 1 stops SQLite after the first
        // match.
        val _result: ServicePublicEntity?
        if (_stmt.step()) {
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpDisplayLabel: String
          _tmpDisplayLabel = _stmt.getText(_columnIndexOfDisplayLabel)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpStatusCode: String
          _tmpStatusCode = _stmt.getText(_columnIndexOfStatusCode)
          val _tmpConfigurationGeneration: String
          _tmpConfigurationGeneration = _stmt.getText(_columnIndexOfConfigurationGeneration)
          val _tmpPollingEnrolled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPollingEnrolled).toInt()
          _tmpPollingEnrolled = _tmp_1 != 0
          val _tmpLastProbeAt: Long?
          if (_stmt.isNull(_columnIndexOfLastProbeAt)) {
            _tmpLastProbeAt = null
          } else {
            _tmpLastProbeAt = _stmt.getLong(_columnIndexOfLastProbeAt)
          }
          val _tmpLastSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncAt)) {
            _tmpLastSyncAt = null
          } else {
            _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          }
          val _tmpSourceFingerprint: String
          _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          _result =
              ServicePublicEntity(_tmpServiceId,_tmpKind,_tmpDisplayLabel,_tmpEnabled,_tmpStatusCode,_tmpConfigurationGeneration,_tmpPollingEnrolled,_tmpLastProbeAt,_tmpLastSyncAt,_tmpSourceFingerprint)
        } else {
          // The no-match case. Callers receive null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a one-off list of services in the same order as observeServices, but with a
   * caller-chosen limit. In SQLite a negative LIMIT means no upper bound and LIMIT 0 yields no
   * rows. Example: limit = 3 returns the first three rows by case-insensitive label.
   */
  public override suspend fun servicesSnapshot(limit: Int): List<ServicePublicEntity> {
    val _sql: String = "SELECT * FROM service_public ORDER BY displayLabel COLLATE NOCASE, serviceId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit is bound as a parameter instead of being concatenated, so the SQL text stays
        // constant for every call.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfDisplayLabel: Int = getColumnIndexOrThrow(_stmt, "displayLabel")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfStatusCode: Int = getColumnIndexOrThrow(_stmt, "statusCode")
        val _columnIndexOfConfigurationGeneration: Int = getColumnIndexOrThrow(_stmt,
            "configurationGeneration")
        val _columnIndexOfPollingEnrolled: Int = getColumnIndexOrThrow(_stmt, "pollingEnrolled")
        val _columnIndexOfLastProbeAt: Int = getColumnIndexOrThrow(_stmt, "lastProbeAt")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _result: MutableList<ServicePublicEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ServicePublicEntity
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpDisplayLabel: String
          _tmpDisplayLabel = _stmt.getText(_columnIndexOfDisplayLabel)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpStatusCode: String
          _tmpStatusCode = _stmt.getText(_columnIndexOfStatusCode)
          val _tmpConfigurationGeneration: String
          _tmpConfigurationGeneration = _stmt.getText(_columnIndexOfConfigurationGeneration)
          val _tmpPollingEnrolled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPollingEnrolled).toInt()
          _tmpPollingEnrolled = _tmp_1 != 0
          val _tmpLastProbeAt: Long?
          if (_stmt.isNull(_columnIndexOfLastProbeAt)) {
            _tmpLastProbeAt = null
          } else {
            _tmpLastProbeAt = _stmt.getLong(_columnIndexOfLastProbeAt)
          }
          val _tmpLastSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncAt)) {
            _tmpLastSyncAt = null
          } else {
            _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          }
          val _tmpSourceFingerprint: String
          _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          _item =
              ServicePublicEntity(_tmpServiceId,_tmpKind,_tmpDisplayLabel,_tmpEnabled,_tmpStatusCode,_tmpConfigurationGeneration,_tmpPollingEnrolled,_tmpLastProbeAt,_tmpLastSyncAt,_tmpSourceFingerprint)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the endpoints of one service for exactly one generation, ordered by routeOrder
   * ascending and capped at 50. Rows left over from other generations are excluded by the WHERE
   * clause even before deleteStaleEndpoints removes them.
   */
  public override suspend fun endpoints(serviceId: String, generation: String):
      List<EndpointPublicEntity> {
    val _sql: String = "SELECT * FROM endpoint_public WHERE serviceId = ? AND configurationGeneration = ? ORDER BY routeOrder LIMIT 50"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serviceId)
        // The second placeholder carries the generation. Both arguments are compared as text with
        // plain equality.
        _argIndex = 2
        _stmt.bindText(_argIndex, generation)
        val _columnIndexOfEndpointId: Int = getColumnIndexOrThrow(_stmt, "endpointId")
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfConfigurationGeneration: Int = getColumnIndexOrThrow(_stmt,
            "configurationGeneration")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfRouteOrder: Int = getColumnIndexOrThrow(_stmt, "routeOrder")
        val _columnIndexOfFallbackGroup: Int = getColumnIndexOrThrow(_stmt, "fallbackGroup")
        val _columnIndexOfScheme: Int = getColumnIndexOrThrow(_stmt, "scheme")
        val _columnIndexOfCanonicalHost: Int = getColumnIndexOrThrow(_stmt, "canonicalHost")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfBasePath: Int = getColumnIndexOrThrow(_stmt, "basePath")
        val _columnIndexOfCleartextOptIn: Int = getColumnIndexOrThrow(_stmt, "cleartextOptIn")
        val _columnIndexOfTrustFingerprint: Int = getColumnIndexOrThrow(_stmt, "trustFingerprint")
        val _result: MutableList<EndpointPublicEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EndpointPublicEntity
          val _tmpEndpointId: String
          _tmpEndpointId = _stmt.getText(_columnIndexOfEndpointId)
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpConfigurationGeneration: String
          _tmpConfigurationGeneration = _stmt.getText(_columnIndexOfConfigurationGeneration)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpRouteOrder: Int
          // routeOrder and port are read as Long and narrowed with toInt. Values written by the
          // adapters above always fit, because they started as Int.
          _tmpRouteOrder = _stmt.getLong(_columnIndexOfRouteOrder).toInt()
          val _tmpFallbackGroup: String?
          if (_stmt.isNull(_columnIndexOfFallbackGroup)) {
            _tmpFallbackGroup = null
          } else {
            _tmpFallbackGroup = _stmt.getText(_columnIndexOfFallbackGroup)
          }
          val _tmpScheme: String
          _tmpScheme = _stmt.getText(_columnIndexOfScheme)
          val _tmpCanonicalHost: String
          _tmpCanonicalHost = _stmt.getText(_columnIndexOfCanonicalHost)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpBasePath: String
          _tmpBasePath = _stmt.getText(_columnIndexOfBasePath)
          val _tmpCleartextOptIn: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCleartextOptIn).toInt()
          // Nonzero means the endpoint opted into cleartext. Zero means it did not.
          _tmpCleartextOptIn = _tmp != 0
          val _tmpTrustFingerprint: String?
          if (_stmt.isNull(_columnIndexOfTrustFingerprint)) {
            _tmpTrustFingerprint = null
          } else {
            _tmpTrustFingerprint = _stmt.getText(_columnIndexOfTrustFingerprint)
          }
          _item =
              EndpointPublicEntity(_tmpEndpointId,_tmpServiceId,_tmpConfigurationGeneration,_tmpRole,_tmpRouteOrder,_tmpFallbackGroup,_tmpScheme,_tmpCanonicalHost,_tmpPort,_tmpBasePath,_tmpCleartextOptIn,_tmpTrustFingerprint)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the credential slots of one service for one generation, sorted by endpointId and then
   * purpose, and capped at 50.
   */
  public override suspend fun credentialSlots(serviceId: String, generation: String):
      List<CredentialSlotEntity> {
    val _sql: String = "SELECT * FROM credential_slot WHERE serviceId = ? AND configurationGeneration = ? ORDER BY endpointId, purpose LIMIT 50"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, generation)
        val _columnIndexOfSlotId: Int = getColumnIndexOrThrow(_stmt, "slotId")
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfEndpointId: Int = getColumnIndexOrThrow(_stmt, "endpointId")
        val _columnIndexOfConfigurationGeneration: Int = getColumnIndexOrThrow(_stmt,
            "configurationGeneration")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfSourcePurpose: Int = getColumnIndexOrThrow(_stmt, "sourcePurpose")
        val _columnIndexOfAccessClass: Int = getColumnIndexOrThrow(_stmt, "accessClass")
        val _columnIndexOfAuthenticationKind: Int = getColumnIndexOrThrow(_stmt, "authenticationKind")
        val _columnIndexOfPlacement: Int = getColumnIndexOrThrow(_stmt, "placement")
        val _columnIndexOfPublicHeaderName: Int = getColumnIndexOrThrow(_stmt, "publicHeaderName")
        val _columnIndexOfVaultId: Int = getColumnIndexOrThrow(_stmt, "vaultId")
        val _columnIndexOfAadVersion: Int = getColumnIndexOrThrow(_stmt, "aadVersion")
        val _columnIndexOfAuthorizationDescriptorDigest: Int = getColumnIndexOrThrow(_stmt,
            "authorizationDescriptorDigest")
        val _result: MutableList<CredentialSlotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CredentialSlotEntity
          val _tmpSlotId: String
          _tmpSlotId = _stmt.getText(_columnIndexOfSlotId)
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpEndpointId: String
          _tmpEndpointId = _stmt.getText(_columnIndexOfEndpointId)
          val _tmpConfigurationGeneration: String
          _tmpConfigurationGeneration = _stmt.getText(_columnIndexOfConfigurationGeneration)
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          val _tmpSourcePurpose: String
          _tmpSourcePurpose = _stmt.getText(_columnIndexOfSourcePurpose)
          val _tmpAccessClass: String
          _tmpAccessClass = _stmt.getText(_columnIndexOfAccessClass)
          val _tmpAuthenticationKind: String
          _tmpAuthenticationKind = _stmt.getText(_columnIndexOfAuthenticationKind)
          val _tmpPlacement: String
          _tmpPlacement = _stmt.getText(_columnIndexOfPlacement)
          // publicHeaderName is the only optional column in credential_slot, so it alone gets an
          // isNull check.
          val _tmpPublicHeaderName: String?
          if (_stmt.isNull(_columnIndexOfPublicHeaderName)) {
            _tmpPublicHeaderName = null
          } else {
            _tmpPublicHeaderName = _stmt.getText(_columnIndexOfPublicHeaderName)
          }
          val _tmpVaultId: String
          _tmpVaultId = _stmt.getText(_columnIndexOfVaultId)
          val _tmpAadVersion: Int
          // aadVersion is narrowed from Long to Int, reversing the widening in the adapter's bind.
          _tmpAadVersion = _stmt.getLong(_columnIndexOfAadVersion).toInt()
          val _tmpAuthorizationDescriptorDigest: String
          _tmpAuthorizationDescriptorDigest =
              _stmt.getText(_columnIndexOfAuthorizationDescriptorDigest)
          _item =
              CredentialSlotEntity(_tmpSlotId,_tmpServiceId,_tmpEndpointId,_tmpConfigurationGeneration,_tmpPurpose,_tmpSourcePurpose,_tmpAccessClass,_tmpAuthenticationKind,_tmpPlacement,_tmpPublicHeaderName,_tmpVaultId,_tmpAadVersion,_tmpAuthorizationDescriptorDigest)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the outgoing links of one service, matched on sourceServiceId, for one generation,
   * sorted by role and then target. Links where the service is the target are not included.
   */
  public override suspend fun links(serviceId: String, generation: String):
      List<ServiceLinkPublicEntity> {
    val _sql: String = "SELECT * FROM service_link_public WHERE sourceServiceId = ? AND configurationGeneration = ? ORDER BY role, targetServiceId LIMIT 50"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, generation)
        val _columnIndexOfSourceServiceId: Int = getColumnIndexOrThrow(_stmt, "sourceServiceId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTargetServiceId: Int = getColumnIndexOrThrow(_stmt, "targetServiceId")
        val _columnIndexOfConfigurationGeneration: Int = getColumnIndexOrThrow(_stmt,
            "configurationGeneration")
        val _result: MutableList<ServiceLinkPublicEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ServiceLinkPublicEntity
          val _tmpSourceServiceId: String
          _tmpSourceServiceId = _stmt.getText(_columnIndexOfSourceServiceId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpTargetServiceId: String
          _tmpTargetServiceId = _stmt.getText(_columnIndexOfTargetServiceId)
          val _tmpConfigurationGeneration: String
          _tmpConfigurationGeneration = _stmt.getText(_columnIndexOfConfigurationGeneration)
          _item =
              ServiceLinkPublicEntity(_tmpSourceServiceId,_tmpRole,_tmpTargetServiceId,_tmpConfigurationGeneration)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the options of one service for one generation, sorted by key and capped at 50. Because
   * the option upsert matches on serviceId and key alone, a key upserted under a newer generation
   * no longer shows up under the older one.
   */
  public override suspend fun options(serviceId: String, generation: String):
      List<ServiceOptionPublicEntity> {
    // The key column is quoted with backticks so SQLite reads it as an identifier.
    val _sql: String = "SELECT * FROM service_option_public WHERE serviceId = ? AND configurationGeneration = ? ORDER BY `key` LIMIT 50"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, generation)
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfConfigurationGeneration: Int = getColumnIndexOrThrow(_stmt,
            "configurationGeneration")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValueType: Int = getColumnIndexOrThrow(_stmt, "valueType")
        val _columnIndexOfTextValue: Int = getColumnIndexOrThrow(_stmt, "textValue")
        val _columnIndexOfIntegerValue: Int = getColumnIndexOrThrow(_stmt, "integerValue")
        val _columnIndexOfBooleanValue: Int = getColumnIndexOrThrow(_stmt, "booleanValue")
        val _result: MutableList<ServiceOptionPublicEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ServiceOptionPublicEntity
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpConfigurationGeneration: String
          _tmpConfigurationGeneration = _stmt.getText(_columnIndexOfConfigurationGeneration)
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValueType: String
          _tmpValueType = _stmt.getText(_columnIndexOfValueType)
          val _tmpTextValue: String?
          if (_stmt.isNull(_columnIndexOfTextValue)) {
            _tmpTextValue = null
          } else {
            _tmpTextValue = _stmt.getText(_columnIndexOfTextValue)
          }
          val _tmpIntegerValue: Long?
          if (_stmt.isNull(_columnIndexOfIntegerValue)) {
            _tmpIntegerValue = null
          } else {
            _tmpIntegerValue = _stmt.getLong(_columnIndexOfIntegerValue)
          }
          // Reading the optional boolean takes two steps: NULL stays null, and otherwise the
          // integer is mapped to a Boolean.
          val _tmpBooleanValue: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfBooleanValue)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfBooleanValue).toInt()
          }
          // A null integer stays null, 0 becomes false and any other value becomes true. This is
          // the reverse of the adapter's 1/0 encoding.
          _tmpBooleanValue = _tmp?.let { it != 0 }
          _item =
              ServiceOptionPublicEntity(_tmpServiceId,_tmpConfigurationGeneration,_tmpKey,_tmpValueType,_tmpTextValue,_tmpIntegerValue,_tmpBooleanValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the wake-on-LAN row for a service only if it belongs to the given generation. A row
   * stored under a different generation yields null.
   */
  public override suspend fun wakeOnLan(serviceId: String, generation: String): WolPublicEntity? {
    val _sql: String = "SELECT * FROM wol_public WHERE serviceId = ? AND configurationGeneration = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, generation)
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
        val _columnIndexOfConfigurationGeneration: Int = getColumnIndexOrThrow(_stmt,
            "configurationGeneration")
        val _columnIndexOfMacAddress: Int = getColumnIndexOrThrow(_stmt, "macAddress")
        val _columnIndexOfBroadcastAddress: Int = getColumnIndexOrThrow(_stmt, "broadcastAddress")
        val _result: WolPublicEntity?
        if (_stmt.step()) {
          val _tmpServiceId: String
          _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
          val _tmpConfigurationGeneration: String
          _tmpConfigurationGeneration = _stmt.getText(_columnIndexOfConfigurationGeneration)
          val _tmpMacAddress: String
          _tmpMacAddress = _stmt.getText(_columnIndexOfMacAddress)
          val _tmpBroadcastAddress: String?
          if (_stmt.isNull(_columnIndexOfBroadcastAddress)) {
            _tmpBroadcastAddress = null
          } else {
            _tmpBroadcastAddress = _stmt.getText(_columnIndexOfBroadcastAddress)
          }
          _result =
              WolPublicEntity(_tmpServiceId,_tmpConfigurationGeneration,_tmpMacAddress,_tmpBroadcastAddress)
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
   * Finds a trust record by its fingerprint text with plain equality. It returns null when none is
   * stored.
   */
  public override suspend fun trustRecord(fingerprint: String): TrustRecordPublicEntity? {
    val _sql: String = "SELECT * FROM trust_record_public WHERE fingerprintSha256 = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, fingerprint)
        val _columnIndexOfFingerprintSha256: Int = getColumnIndexOrThrow(_stmt, "fingerprintSha256")
        val _columnIndexOfDisplayLabel: Int = getColumnIndexOrThrow(_stmt, "displayLabel")
        val _columnIndexOfCertificateFileName: Int = getColumnIndexOrThrow(_stmt,
            "certificateFileName")
        val _columnIndexOfNotAfterEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "notAfterEpochMillis")
        val _result: TrustRecordPublicEntity?
        if (_stmt.step()) {
          val _tmpFingerprintSha256: String
          _tmpFingerprintSha256 = _stmt.getText(_columnIndexOfFingerprintSha256)
          val _tmpDisplayLabel: String
          _tmpDisplayLabel = _stmt.getText(_columnIndexOfDisplayLabel)
          val _tmpCertificateFileName: String?
          if (_stmt.isNull(_columnIndexOfCertificateFileName)) {
            _tmpCertificateFileName = null
          } else {
            _tmpCertificateFileName = _stmt.getText(_columnIndexOfCertificateFileName)
          }
          val _tmpNotAfterEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfNotAfterEpochMillis)) {
            _tmpNotAfterEpochMillis = null
          } else {
            _tmpNotAfterEpochMillis = _stmt.getLong(_columnIndexOfNotAfterEpochMillis)
          }
          _result =
              TrustRecordPublicEntity(_tmpFingerprintSha256,_tmpDisplayLabel,_tmpCertificateFileName,_tmpNotAfterEpochMillis)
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
   * Deletes every link whose source is this service, across all generations. This differs from the
   * stale-delete methods, which keep the current generation.
   */
  public override suspend fun deleteLinks(serviceId: String) {
    val _sql: String = "DELETE FROM service_link_public WHERE sourceServiceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serviceId)
        // A single step() runs the DELETE. Matching no rows is not an error, and the method
        // returns normally.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every option row of the service, whatever its generation, inside a write transaction.
   */
  public override suspend fun deleteOptions(serviceId: String) {
    val _sql: String = "DELETE FROM service_option_public WHERE serviceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serviceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the service_public row for this id. The statement names only service_public;
   * endpoints, credential slots, links and options have their own delete methods in this class.
   */
  public override suspend fun deleteService(serviceId: String) {
    val _sql: String = "DELETE FROM service_public WHERE serviceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serviceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps only the given generation's endpoints for this service. Example: rows tagged g1 and g2
   * and a call with g2 delete the g1 rows and leave the g2 rows. Calling it after upserting the
   * new generation leaves exactly the new set; calling it first would leave the service with no
   * endpoints of the new generation until they are upserted.
   */
  public override suspend fun deleteStaleEndpoints(serviceId: String, generation: String) {
    val _sql: String = "DELETE FROM endpoint_public WHERE serviceId = ? AND configurationGeneration != ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, generation)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Does the same for credential slots: every slot of the service whose generation differs from
   * the argument is removed. Other services are untouched.
   */
  public override suspend fun deleteStaleSlots(serviceId: String, generation: String) {
    val _sql: String = "DELETE FROM credential_slot WHERE serviceId = ? AND configurationGeneration != ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, generation)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that no type converters are needed, because every column maps directly to String,
   * Long, Int or Boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
