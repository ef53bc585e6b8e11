package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PresentationDatabase_Impl : PresentationDatabase() {
  private val _presentationConfigurationDao: Lazy<PresentationConfigurationDao> =
      lazy {
        PresentationConfigurationDao_Impl(this)
      }

  private val _presentationSnapshotDao: Lazy<PresentationSnapshotDao> = lazy {
    PresentationSnapshotDao_Impl(this)
  }

  private val _presentationMigrationDao: Lazy<PresentationMigrationDao> = lazy {
    PresentationMigrationDao_Impl(this)
  }

  private val _presentationMetadataDao: Lazy<PresentationMetadataDao> = lazy {
    PresentationMetadataDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "07bff1e06e010c0da6a5f6db6254dc70", "affc7fa0e51b7f44b5768ec6d53a466a") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `presentation_meta` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `service_public` (`serviceId` TEXT NOT NULL, `kind` TEXT NOT NULL, `displayLabel` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `statusCode` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, `pollingEnrolled` INTEGER NOT NULL, `lastProbeAt` INTEGER, `lastSyncAt` INTEGER, `sourceFingerprint` TEXT NOT NULL, PRIMARY KEY(`serviceId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_public_kind_enabled` ON `service_public` (`kind`, `enabled`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_public_configurationGeneration` ON `service_public` (`configurationGeneration`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `endpoint_public` (`endpointId` TEXT NOT NULL, `serviceId` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, `role` TEXT NOT NULL, `routeOrder` INTEGER NOT NULL, `fallbackGroup` TEXT, `scheme` TEXT NOT NULL, `canonicalHost` TEXT NOT NULL, `port` INTEGER NOT NULL, `basePath` TEXT NOT NULL, `cleartextOptIn` INTEGER NOT NULL, `trustFingerprint` TEXT, PRIMARY KEY(`endpointId`), FOREIGN KEY(`serviceId`) REFERENCES `service_public`(`serviceId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_endpoint_public_serviceId_role_routeOrder` ON `endpoint_public` (`serviceId`, `role`, `routeOrder`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_endpoint_public_serviceId_configurationGeneration` ON `endpoint_public` (`serviceId`, `configurationGeneration`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `service_link_public` (`sourceServiceId` TEXT NOT NULL, `role` TEXT NOT NULL, `targetServiceId` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, PRIMARY KEY(`sourceServiceId`, `role`, `targetServiceId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_link_public_targetServiceId_role` ON `service_link_public` (`targetServiceId`, `role`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_link_public_sourceServiceId_configurationGeneration` ON `service_link_public` (`sourceServiceId`, `configurationGeneration`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `service_option_public` (`serviceId` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, `key` TEXT NOT NULL, `valueType` TEXT NOT NULL, `textValue` TEXT, `integerValue` INTEGER, `booleanValue` INTEGER, PRIMARY KEY(`serviceId`, `key`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_option_public_serviceId_configurationGeneration` ON `service_option_public` (`serviceId`, `configurationGeneration`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `wol_public` (`serviceId` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, `macAddress` TEXT NOT NULL, `broadcastAddress` TEXT, PRIMARY KEY(`serviceId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trust_record_public` (`fingerprintSha256` TEXT NOT NULL, `displayLabel` TEXT NOT NULL, `certificateFileName` TEXT, `notAfterEpochMillis` INTEGER, PRIMARY KEY(`fingerprintSha256`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `credential_slot` (`slotId` TEXT NOT NULL, `serviceId` TEXT NOT NULL, `endpointId` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, `purpose` TEXT NOT NULL, `sourcePurpose` TEXT NOT NULL, `accessClass` TEXT NOT NULL, `authenticationKind` TEXT NOT NULL, `placement` TEXT NOT NULL, `publicHeaderName` TEXT, `vaultId` TEXT NOT NULL, `aadVersion` INTEGER NOT NULL, `authorizationDescriptorDigest` TEXT NOT NULL, PRIMARY KEY(`slotId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_credential_slot_serviceId_configurationGeneration` ON `credential_slot` (`serviceId`, `configurationGeneration`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_credential_slot_endpointId` ON `credential_slot` (`endpointId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_credential_slot_vaultId` ON `credential_slot` (`vaultId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dashboard_layout` (`serviceId` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, `position` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `section` TEXT NOT NULL, PRIMARY KEY(`serviceId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_dashboard_layout_position` ON `dashboard_layout` (`position`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `entity_snapshot` (`serviceId` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, `entityKind` TEXT NOT NULL, `remoteId` TEXT NOT NULL, `parentId` TEXT, `sortTime` INTEGER, `coarseState` TEXT NOT NULL, `projectionVersion` INTEGER NOT NULL, `projectionPayload` BLOB NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`serviceId`, `configurationGeneration`, `entityKind`, `remoteId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_entity_snapshot_serviceId_configurationGeneration` ON `entity_snapshot` (`serviceId`, `configurationGeneration`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_entity_snapshot_serviceId_entityKind_parentId` ON `entity_snapshot` (`serviceId`, `entityKind`, `parentId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_entity_snapshot_serviceId_entityKind_sortTime` ON `entity_snapshot` (`serviceId`, `entityKind`, `sortTime`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `timeline_snapshot` (`serviceId` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, `eventIdentity` TEXT NOT NULL, `itemKind` TEXT NOT NULL, `itemId` TEXT NOT NULL, `parentId` TEXT, `occurredAt` INTEGER NOT NULL, `eventType` TEXT NOT NULL, `provenance` TEXT NOT NULL, `projectionVersion` INTEGER NOT NULL, `projectionPayload` BLOB NOT NULL, PRIMARY KEY(`serviceId`, `configurationGeneration`, `eventIdentity`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_snapshot_serviceId_configurationGeneration` ON `timeline_snapshot` (`serviceId`, `configurationGeneration`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_snapshot_serviceId_occurredAt` ON `timeline_snapshot` (`serviceId`, `occurredAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_snapshot_serviceId_itemKind_itemId` ON `timeline_snapshot` (`serviceId`, `itemKind`, `itemId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_action_snapshot` (`actionId` TEXT NOT NULL, `serviceId` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, `itemKind` TEXT, `itemId` TEXT, `actionType` TEXT NOT NULL, `requestedAt` INTEGER NOT NULL, `completedAt` INTEGER, `outcomeCode` TEXT, `projectionVersion` INTEGER NOT NULL, `projectionPayload` BLOB NOT NULL, PRIMARY KEY(`actionId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_local_action_snapshot_serviceId_configurationGeneration` ON `local_action_snapshot` (`serviceId`, `configurationGeneration`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_local_action_snapshot_serviceId_requestedAt` ON `local_action_snapshot` (`serviceId`, `requestedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `capability_snapshot` (`serviceId` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, `key` TEXT NOT NULL, `available` INTEGER NOT NULL, `publicExplanationCode` TEXT, `probedAt` INTEGER NOT NULL, PRIMARY KEY(`serviceId`, `configurationGeneration`, `key`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_capability_snapshot_serviceId_configurationGeneration` ON `capability_snapshot` (`serviceId`, `configurationGeneration`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `search_projection` (`source` TEXT NOT NULL, `stableResultId` TEXT NOT NULL, `serviceId` TEXT, `configurationGeneration` TEXT, `resultKind` TEXT NOT NULL, `projectionVersion` INTEGER NOT NULL, `projectionPayload` BLOB NOT NULL, `expiresAt` INTEGER NOT NULL, PRIMARY KEY(`source`, `stableResultId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_search_projection_serviceId_configurationGeneration` ON `search_projection` (`serviceId`, `configurationGeneration`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_search_projection_expiresAt` ON `search_projection` (`expiresAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `search_index` (`token` TEXT NOT NULL, `serviceId` TEXT NOT NULL, `entityKind` TEXT NOT NULL, `remoteId` TEXT NOT NULL, PRIMARY KEY(`token`, `serviceId`, `entityKind`, `remoteId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_search_index_serviceId_entityKind_remoteId` ON `search_index` (`serviceId`, `entityKind`, `remoteId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `refresh_metadata` (`serviceId` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, `facet` TEXT NOT NULL, `lastSuccessAt` INTEGER, `lastAttemptAt` INTEGER, `failureCount` INTEGER NOT NULL, `retryAfter` INTEGER, `freshnessCode` TEXT NOT NULL, PRIMARY KEY(`serviceId`, `configurationGeneration`, `facet`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_refresh_metadata_serviceId_configurationGeneration_facet` ON `refresh_metadata` (`serviceId`, `configurationGeneration`, `facet`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `artwork_metadata` (`artworkId` TEXT NOT NULL, `serviceId` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, `remoteItemId` TEXT NOT NULL, `revision` TEXT NOT NULL, `fileName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `width` INTEGER, `height` INTEGER, `byteCount` INTEGER NOT NULL, `expiresAt` INTEGER, PRIMARY KEY(`artworkId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_artwork_metadata_serviceId_remoteItemId_revision` ON `artwork_metadata` (`serviceId`, `remoteItemId`, `revision`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_artwork_metadata_expiresAt` ON `artwork_metadata` (`expiresAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `widget_public` (`widgetId` INTEGER NOT NULL, `serviceId` TEXT, `configurationGeneration` TEXT, `presentationKind` TEXT NOT NULL, `projectionVersion` INTEGER NOT NULL, `projectionPayload` BLOB NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`widgetId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_widget_public_serviceId_configurationGeneration` ON `widget_public` (`serviceId`, `configurationGeneration`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notification_public` (`serviceId` TEXT NOT NULL, `eventIdentity` TEXT NOT NULL, `seenAt` INTEGER NOT NULL, PRIMARY KEY(`serviceId`, `eventIdentity`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `migration_journal` (`serviceId` TEXT NOT NULL, `phase` TEXT NOT NULL, `sourceFingerprint` TEXT NOT NULL, `expectedDestinationGeneration` TEXT NOT NULL, `cursor` TEXT, `sourceRevision` INTEGER, `migratedRowCount` INTEGER NOT NULL, `leaseOwner` TEXT, `leaseExpiresAt` INTEGER, `attemptedAt` INTEGER NOT NULL, `redactedErrorCode` TEXT, PRIMARY KEY(`serviceId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_migration_journal_serviceId_phase` ON `migration_journal` (`serviceId`, `phase`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_migration_journal_leaseExpiresAt` ON `migration_journal` (`leaseExpiresAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mutation_journal` (`transactionId` TEXT NOT NULL, `operationType` TEXT NOT NULL, `serviceId` TEXT NOT NULL, `expectedSourceGeneration` TEXT, `intendedDestinationGeneration` TEXT NOT NULL, `sourceFingerprint` TEXT NOT NULL, `intendedVaultIds` TEXT NOT NULL, `aadVersion` INTEGER NOT NULL, `keyVersion` INTEGER NOT NULL, `state` TEXT NOT NULL, `redactedErrorCode` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`transactionId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mutation_journal_serviceId_state` ON `mutation_journal` (`serviceId`, `state`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mutation_journal_updatedAt` ON `mutation_journal` (`updatedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `compatibility_outbox` (`outboxId` TEXT NOT NULL, `serviceId` TEXT NOT NULL, `configurationGeneration` TEXT NOT NULL, `facet` TEXT NOT NULL, `sourceRevision` INTEGER NOT NULL, `state` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `completedAt` INTEGER, PRIMARY KEY(`outboxId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_compatibility_outbox_serviceId_configurationGeneration_facet` ON `compatibility_outbox` (`serviceId`, `configurationGeneration`, `facet`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_compatibility_outbox_state_createdAt` ON `compatibility_outbox` (`state`, `createdAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `deletion_tombstone` (`tombstoneId` TEXT NOT NULL, `serviceId` TEXT NOT NULL, `operationType` TEXT NOT NULL, `facet` TEXT, `operationSequence` INTEGER NOT NULL, `sourceFingerprint` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`tombstoneId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_deletion_tombstone_serviceId_operationSequence` ON `deletion_tombstone` (`serviceId`, `operationSequence`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '07bff1e06e010c0da6a5f6db6254dc70')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `presentation_meta`")
        connection.execSQL("DROP TABLE IF EXISTS `service_public`")
        connection.execSQL("DROP TABLE IF EXISTS `endpoint_public`")
        connection.execSQL("DROP TABLE IF EXISTS `service_link_public`")
        connection.execSQL("DROP TABLE IF EXISTS `service_option_public`")
        connection.execSQL("DROP TABLE IF EXISTS `wol_public`")
        connection.execSQL("DROP TABLE IF EXISTS `trust_record_public`")
        connection.execSQL("DROP TABLE IF EXISTS `credential_slot`")
        connection.execSQL("DROP TABLE IF EXISTS `dashboard_layout`")
        connection.execSQL("DROP TABLE IF EXISTS `entity_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `timeline_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `local_action_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `capability_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `search_projection`")
        connection.execSQL("DROP TABLE IF EXISTS `search_index`")
        connection.execSQL("DROP TABLE IF EXISTS `refresh_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `artwork_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `widget_public`")
        connection.execSQL("DROP TABLE IF EXISTS `notification_public`")
        connection.execSQL("DROP TABLE IF EXISTS `migration_journal`")
        connection.execSQL("DROP TABLE IF EXISTS `mutation_journal`")
        connection.execSQL("DROP TABLE IF EXISTS `compatibility_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `deletion_tombstone`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPresentationMeta: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPresentationMeta.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPresentationMeta.put("value", TableInfo.Column("value", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPresentationMeta.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPresentationMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPresentationMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPresentationMeta: TableInfo = TableInfo("presentation_meta",
            _columnsPresentationMeta, _foreignKeysPresentationMeta, _indicesPresentationMeta)
        val _existingPresentationMeta: TableInfo = read(connection, "presentation_meta")
        if (!_infoPresentationMeta.equals(_existingPresentationMeta)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |presentation_meta(dev.calvelor.nzb720.core.storage.presentation.PresentationMetaEntity).
              | Expected:
              |""".trimMargin() + _infoPresentationMeta + """
              |
              | Found:
              |""".trimMargin() + _existingPresentationMeta)
        }
        val _columnsServicePublic: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServicePublic.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePublic.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePublic.put("displayLabel", TableInfo.Column("displayLabel", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePublic.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePublic.put("statusCode", TableInfo.Column("statusCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePublic.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePublic.put("pollingEnrolled", TableInfo.Column("pollingEnrolled", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePublic.put("lastProbeAt", TableInfo.Column("lastProbeAt", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePublic.put("lastSyncAt", TableInfo.Column("lastSyncAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePublic.put("sourceFingerprint", TableInfo.Column("sourceFingerprint", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServicePublic: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesServicePublic: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesServicePublic.add(TableInfo.Index("index_service_public_kind_enabled", false,
            listOf("kind", "enabled"), listOf("ASC", "ASC")))
        _indicesServicePublic.add(TableInfo.Index("index_service_public_configurationGeneration",
            false, listOf("configurationGeneration"), listOf("ASC")))
        val _infoServicePublic: TableInfo = TableInfo("service_public", _columnsServicePublic,
            _foreignKeysServicePublic, _indicesServicePublic)
        val _existingServicePublic: TableInfo = read(connection, "service_public")
        if (!_infoServicePublic.equals(_existingServicePublic)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |service_public(dev.calvelor.nzb720.core.storage.presentation.ServicePublicEntity).
              | Expected:
              |""".trimMargin() + _infoServicePublic + """
              |
              | Found:
              |""".trimMargin() + _existingServicePublic)
        }
        val _columnsEndpointPublic: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEndpointPublic.put("endpointId", TableInfo.Column("endpointId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointPublic.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointPublic.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointPublic.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointPublic.put("routeOrder", TableInfo.Column("routeOrder", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointPublic.put("fallbackGroup", TableInfo.Column("fallbackGroup", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointPublic.put("scheme", TableInfo.Column("scheme", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointPublic.put("canonicalHost", TableInfo.Column("canonicalHost", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointPublic.put("port", TableInfo.Column("port", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointPublic.put("basePath", TableInfo.Column("basePath", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointPublic.put("cleartextOptIn", TableInfo.Column("cleartextOptIn", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointPublic.put("trustFingerprint", TableInfo.Column("trustFingerprint", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEndpointPublic: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysEndpointPublic.add(TableInfo.ForeignKey("service_public", "CASCADE", "NO ACTION",
            listOf("serviceId"), listOf("serviceId")))
        val _indicesEndpointPublic: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEndpointPublic.add(TableInfo.Index("index_endpoint_public_serviceId_role_routeOrder",
            true, listOf("serviceId", "role", "routeOrder"), listOf("ASC", "ASC", "ASC")))
        _indicesEndpointPublic.add(TableInfo.Index("index_endpoint_public_serviceId_configurationGeneration",
            false, listOf("serviceId", "configurationGeneration"), listOf("ASC", "ASC")))
        val _infoEndpointPublic: TableInfo = TableInfo("endpoint_public", _columnsEndpointPublic,
            _foreignKeysEndpointPublic, _indicesEndpointPublic)
        val _existingEndpointPublic: TableInfo = read(connection, "endpoint_public")
        if (!_infoEndpointPublic.equals(_existingEndpointPublic)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |endpoint_public(dev.calvelor.nzb720.core.storage.presentation.EndpointPublicEntity).
              | Expected:
              |""".trimMargin() + _infoEndpointPublic + """
              |
              | Found:
              |""".trimMargin() + _existingEndpointPublic)
        }
        val _columnsServiceLinkPublic: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServiceLinkPublic.put("sourceServiceId",
            TableInfo.Column("sourceServiceId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceLinkPublic.put("role", TableInfo.Column("role", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceLinkPublic.put("targetServiceId",
            TableInfo.Column("targetServiceId", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceLinkPublic.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServiceLinkPublic: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesServiceLinkPublic: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesServiceLinkPublic.add(TableInfo.Index("index_service_link_public_targetServiceId_role",
            false, listOf("targetServiceId", "role"), listOf("ASC", "ASC")))
        _indicesServiceLinkPublic.add(TableInfo.Index("index_service_link_public_sourceServiceId_configurationGeneration",
            false, listOf("sourceServiceId", "configurationGeneration"), listOf("ASC", "ASC")))
        val _infoServiceLinkPublic: TableInfo = TableInfo("service_link_public",
            _columnsServiceLinkPublic, _foreignKeysServiceLinkPublic, _indicesServiceLinkPublic)
        val _existingServiceLinkPublic: TableInfo = read(connection, "service_link_public")
        if (!_infoServiceLinkPublic.equals(_existingServiceLinkPublic)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |service_link_public(dev.calvelor.nzb720.core.storage.presentation.ServiceLinkPublicEntity).
              | Expected:
              |""".trimMargin() + _infoServiceLinkPublic + """
              |
              | Found:
              |""".trimMargin() + _existingServiceLinkPublic)
        }
        val _columnsServiceOptionPublic: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServiceOptionPublic.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceOptionPublic.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceOptionPublic.put("key", TableInfo.Column("key", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceOptionPublic.put("valueType", TableInfo.Column("valueType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceOptionPublic.put("textValue", TableInfo.Column("textValue", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceOptionPublic.put("integerValue", TableInfo.Column("integerValue", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceOptionPublic.put("booleanValue", TableInfo.Column("booleanValue", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServiceOptionPublic: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesServiceOptionPublic: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesServiceOptionPublic.add(TableInfo.Index("index_service_option_public_serviceId_configurationGeneration",
            false, listOf("serviceId", "configurationGeneration"), listOf("ASC", "ASC")))
        val _infoServiceOptionPublic: TableInfo = TableInfo("service_option_public",
            _columnsServiceOptionPublic, _foreignKeysServiceOptionPublic,
            _indicesServiceOptionPublic)
        val _existingServiceOptionPublic: TableInfo = read(connection, "service_option_public")
        if (!_infoServiceOptionPublic.equals(_existingServiceOptionPublic)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |service_option_public(dev.calvelor.nzb720.core.storage.presentation.ServiceOptionPublicEntity).
              | Expected:
              |""".trimMargin() + _infoServiceOptionPublic + """
              |
              | Found:
              |""".trimMargin() + _existingServiceOptionPublic)
        }
        val _columnsWolPublic: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWolPublic.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWolPublic.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWolPublic.put("macAddress", TableInfo.Column("macAddress", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWolPublic.put("broadcastAddress", TableInfo.Column("broadcastAddress", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWolPublic: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWolPublic: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWolPublic: TableInfo = TableInfo("wol_public", _columnsWolPublic,
            _foreignKeysWolPublic, _indicesWolPublic)
        val _existingWolPublic: TableInfo = read(connection, "wol_public")
        if (!_infoWolPublic.equals(_existingWolPublic)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |wol_public(dev.calvelor.nzb720.core.storage.presentation.WolPublicEntity).
              | Expected:
              |""".trimMargin() + _infoWolPublic + """
              |
              | Found:
              |""".trimMargin() + _existingWolPublic)
        }
        val _columnsTrustRecordPublic: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrustRecordPublic.put("fingerprintSha256",
            TableInfo.Column("fingerprintSha256", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustRecordPublic.put("displayLabel", TableInfo.Column("displayLabel", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustRecordPublic.put("certificateFileName",
            TableInfo.Column("certificateFileName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustRecordPublic.put("notAfterEpochMillis",
            TableInfo.Column("notAfterEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrustRecordPublic: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrustRecordPublic: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrustRecordPublic: TableInfo = TableInfo("trust_record_public",
            _columnsTrustRecordPublic, _foreignKeysTrustRecordPublic, _indicesTrustRecordPublic)
        val _existingTrustRecordPublic: TableInfo = read(connection, "trust_record_public")
        if (!_infoTrustRecordPublic.equals(_existingTrustRecordPublic)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |trust_record_public(dev.calvelor.nzb720.core.storage.presentation.TrustRecordPublicEntity).
              | Expected:
              |""".trimMargin() + _infoTrustRecordPublic + """
              |
              | Found:
              |""".trimMargin() + _existingTrustRecordPublic)
        }
        val _columnsCredentialSlot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCredentialSlot.put("slotId", TableInfo.Column("slotId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCredentialSlot.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCredentialSlot.put("endpointId", TableInfo.Column("endpointId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCredentialSlot.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCredentialSlot.put("purpose", TableInfo.Column("purpose", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCredentialSlot.put("sourcePurpose", TableInfo.Column("sourcePurpose", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCredentialSlot.put("accessClass", TableInfo.Column("accessClass", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCredentialSlot.put("authenticationKind",
            TableInfo.Column("authenticationKind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCredentialSlot.put("placement", TableInfo.Column("placement", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCredentialSlot.put("publicHeaderName", TableInfo.Column("publicHeaderName", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCredentialSlot.put("vaultId", TableInfo.Column("vaultId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCredentialSlot.put("aadVersion", TableInfo.Column("aadVersion", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCredentialSlot.put("authorizationDescriptorDigest",
            TableInfo.Column("authorizationDescriptorDigest", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCredentialSlot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCredentialSlot: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCredentialSlot.add(TableInfo.Index("index_credential_slot_serviceId_configurationGeneration",
            false, listOf("serviceId", "configurationGeneration"), listOf("ASC", "ASC")))
        _indicesCredentialSlot.add(TableInfo.Index("index_credential_slot_endpointId", false,
            listOf("endpointId"), listOf("ASC")))
        _indicesCredentialSlot.add(TableInfo.Index("index_credential_slot_vaultId", true,
            listOf("vaultId"), listOf("ASC")))
        val _infoCredentialSlot: TableInfo = TableInfo("credential_slot", _columnsCredentialSlot,
            _foreignKeysCredentialSlot, _indicesCredentialSlot)
        val _existingCredentialSlot: TableInfo = read(connection, "credential_slot")
        if (!_infoCredentialSlot.equals(_existingCredentialSlot)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |credential_slot(dev.calvelor.nzb720.core.storage.presentation.CredentialSlotEntity).
              | Expected:
              |""".trimMargin() + _infoCredentialSlot + """
              |
              | Found:
              |""".trimMargin() + _existingCredentialSlot)
        }
        val _columnsDashboardLayout: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDashboardLayout.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDashboardLayout.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDashboardLayout.put("position", TableInfo.Column("position", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDashboardLayout.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDashboardLayout.put("section", TableInfo.Column("section", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDashboardLayout: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDashboardLayout: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDashboardLayout.add(TableInfo.Index("index_dashboard_layout_position", true,
            listOf("position"), listOf("ASC")))
        val _infoDashboardLayout: TableInfo = TableInfo("dashboard_layout", _columnsDashboardLayout,
            _foreignKeysDashboardLayout, _indicesDashboardLayout)
        val _existingDashboardLayout: TableInfo = read(connection, "dashboard_layout")
        if (!_infoDashboardLayout.equals(_existingDashboardLayout)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |dashboard_layout(dev.calvelor.nzb720.core.storage.presentation.DashboardLayoutEntity).
              | Expected:
              |""".trimMargin() + _infoDashboardLayout + """
              |
              | Found:
              |""".trimMargin() + _existingDashboardLayout)
        }
        val _columnsEntitySnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEntitySnapshot.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntitySnapshot.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntitySnapshot.put("entityKind", TableInfo.Column("entityKind", "TEXT", true, 3,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntitySnapshot.put("remoteId", TableInfo.Column("remoteId", "TEXT", true, 4, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntitySnapshot.put("parentId", TableInfo.Column("parentId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntitySnapshot.put("sortTime", TableInfo.Column("sortTime", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntitySnapshot.put("coarseState", TableInfo.Column("coarseState", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntitySnapshot.put("projectionVersion",
            TableInfo.Column("projectionVersion", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntitySnapshot.put("projectionPayload", TableInfo.Column("projectionPayload", "BLOB",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntitySnapshot.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEntitySnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEntitySnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEntitySnapshot.add(TableInfo.Index("index_entity_snapshot_serviceId_configurationGeneration",
            false, listOf("serviceId", "configurationGeneration"), listOf("ASC", "ASC")))
        _indicesEntitySnapshot.add(TableInfo.Index("index_entity_snapshot_serviceId_entityKind_parentId",
            false, listOf("serviceId", "entityKind", "parentId"), listOf("ASC", "ASC", "ASC")))
        _indicesEntitySnapshot.add(TableInfo.Index("index_entity_snapshot_serviceId_entityKind_sortTime",
            false, listOf("serviceId", "entityKind", "sortTime"), listOf("ASC", "ASC", "ASC")))
        val _infoEntitySnapshot: TableInfo = TableInfo("entity_snapshot", _columnsEntitySnapshot,
            _foreignKeysEntitySnapshot, _indicesEntitySnapshot)
        val _existingEntitySnapshot: TableInfo = read(connection, "entity_snapshot")
        if (!_infoEntitySnapshot.equals(_existingEntitySnapshot)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |entity_snapshot(dev.calvelor.nzb720.core.storage.presentation.EntitySnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoEntitySnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingEntitySnapshot)
        }
        val _columnsTimelineSnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTimelineSnapshot.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineSnapshot.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineSnapshot.put("eventIdentity", TableInfo.Column("eventIdentity", "TEXT", true,
            3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineSnapshot.put("itemKind", TableInfo.Column("itemKind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineSnapshot.put("itemId", TableInfo.Column("itemId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineSnapshot.put("parentId", TableInfo.Column("parentId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineSnapshot.put("occurredAt", TableInfo.Column("occurredAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineSnapshot.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineSnapshot.put("provenance", TableInfo.Column("provenance", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineSnapshot.put("projectionVersion",
            TableInfo.Column("projectionVersion", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineSnapshot.put("projectionPayload",
            TableInfo.Column("projectionPayload", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTimelineSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTimelineSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTimelineSnapshot.add(TableInfo.Index("index_timeline_snapshot_serviceId_configurationGeneration",
            false, listOf("serviceId", "configurationGeneration"), listOf("ASC", "ASC")))
        _indicesTimelineSnapshot.add(TableInfo.Index("index_timeline_snapshot_serviceId_occurredAt",
            false, listOf("serviceId", "occurredAt"), listOf("ASC", "ASC")))
        _indicesTimelineSnapshot.add(TableInfo.Index("index_timeline_snapshot_serviceId_itemKind_itemId",
            false, listOf("serviceId", "itemKind", "itemId"), listOf("ASC", "ASC", "ASC")))
        val _infoTimelineSnapshot: TableInfo = TableInfo("timeline_snapshot",
            _columnsTimelineSnapshot, _foreignKeysTimelineSnapshot, _indicesTimelineSnapshot)
        val _existingTimelineSnapshot: TableInfo = read(connection, "timeline_snapshot")
        if (!_infoTimelineSnapshot.equals(_existingTimelineSnapshot)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |timeline_snapshot(dev.calvelor.nzb720.core.storage.presentation.TimelineSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoTimelineSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingTimelineSnapshot)
        }
        val _columnsLocalActionSnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocalActionSnapshot.put("actionId", TableInfo.Column("actionId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalActionSnapshot.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalActionSnapshot.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalActionSnapshot.put("itemKind", TableInfo.Column("itemKind", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalActionSnapshot.put("itemId", TableInfo.Column("itemId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalActionSnapshot.put("actionType", TableInfo.Column("actionType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalActionSnapshot.put("requestedAt", TableInfo.Column("requestedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalActionSnapshot.put("completedAt", TableInfo.Column("completedAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalActionSnapshot.put("outcomeCode", TableInfo.Column("outcomeCode", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalActionSnapshot.put("projectionVersion",
            TableInfo.Column("projectionVersion", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalActionSnapshot.put("projectionPayload",
            TableInfo.Column("projectionPayload", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalActionSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalActionSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLocalActionSnapshot.add(TableInfo.Index("index_local_action_snapshot_serviceId_configurationGeneration",
            false, listOf("serviceId", "configurationGeneration"), listOf("ASC", "ASC")))
        _indicesLocalActionSnapshot.add(TableInfo.Index("index_local_action_snapshot_serviceId_requestedAt",
            false, listOf("serviceId", "requestedAt"), listOf("ASC", "ASC")))
        val _infoLocalActionSnapshot: TableInfo = TableInfo("local_action_snapshot",
            _columnsLocalActionSnapshot, _foreignKeysLocalActionSnapshot,
            _indicesLocalActionSnapshot)
        val _existingLocalActionSnapshot: TableInfo = read(connection, "local_action_snapshot")
        if (!_infoLocalActionSnapshot.equals(_existingLocalActionSnapshot)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |local_action_snapshot(dev.calvelor.nzb720.core.storage.presentation.LocalActionSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoLocalActionSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingLocalActionSnapshot)
        }
        val _columnsCapabilitySnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCapabilitySnapshot.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapabilitySnapshot.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCapabilitySnapshot.put("key", TableInfo.Column("key", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCapabilitySnapshot.put("available", TableInfo.Column("available", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapabilitySnapshot.put("publicExplanationCode",
            TableInfo.Column("publicExplanationCode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCapabilitySnapshot.put("probedAt", TableInfo.Column("probedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCapabilitySnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCapabilitySnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCapabilitySnapshot.add(TableInfo.Index("index_capability_snapshot_serviceId_configurationGeneration",
            false, listOf("serviceId", "configurationGeneration"), listOf("ASC", "ASC")))
        val _infoCapabilitySnapshot: TableInfo = TableInfo("capability_snapshot",
            _columnsCapabilitySnapshot, _foreignKeysCapabilitySnapshot,
            _indicesCapabilitySnapshot)
        val _existingCapabilitySnapshot: TableInfo = read(connection, "capability_snapshot")
        if (!_infoCapabilitySnapshot.equals(_existingCapabilitySnapshot)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |capability_snapshot(dev.calvelor.nzb720.core.storage.presentation.CapabilitySnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoCapabilitySnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingCapabilitySnapshot)
        }
        val _columnsSearchProjection: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSearchProjection.put("source", TableInfo.Column("source", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchProjection.put("stableResultId", TableInfo.Column("stableResultId", "TEXT",
            true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchProjection.put("serviceId", TableInfo.Column("serviceId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchProjection.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchProjection.put("resultKind", TableInfo.Column("resultKind", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchProjection.put("projectionVersion",
            TableInfo.Column("projectionVersion", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchProjection.put("projectionPayload",
            TableInfo.Column("projectionPayload", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchProjection.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSearchProjection: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSearchProjection: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSearchProjection.add(TableInfo.Index("index_search_projection_serviceId_configurationGeneration",
            false, listOf("serviceId", "configurationGeneration"), listOf("ASC", "ASC")))
        _indicesSearchProjection.add(TableInfo.Index("index_search_projection_expiresAt", false,
            listOf("expiresAt"), listOf("ASC")))
        val _infoSearchProjection: TableInfo = TableInfo("search_projection",
            _columnsSearchProjection, _foreignKeysSearchProjection, _indicesSearchProjection)
        val _existingSearchProjection: TableInfo = read(connection, "search_projection")
        if (!_infoSearchProjection.equals(_existingSearchProjection)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |search_projection(dev.calvelor.nzb720.core.storage.presentation.SearchProjectionEntity).
              | Expected:
              |""".trimMargin() + _infoSearchProjection + """
              |
              | Found:
              |""".trimMargin() + _existingSearchProjection)
        }
        val _columnsSearchIndex: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSearchIndex.put("token", TableInfo.Column("token", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchIndex.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchIndex.put("entityKind", TableInfo.Column("entityKind", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchIndex.put("remoteId", TableInfo.Column("remoteId", "TEXT", true, 4, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSearchIndex: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSearchIndex: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSearchIndex.add(TableInfo.Index("index_search_index_serviceId_entityKind_remoteId",
            false, listOf("serviceId", "entityKind", "remoteId"), listOf("ASC", "ASC", "ASC")))
        val _infoSearchIndex: TableInfo = TableInfo("search_index", _columnsSearchIndex,
            _foreignKeysSearchIndex, _indicesSearchIndex)
        val _existingSearchIndex: TableInfo = read(connection, "search_index")
        if (!_infoSearchIndex.equals(_existingSearchIndex)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |search_index(dev.calvelor.nzb720.core.storage.presentation.SearchIndexEntity).
              | Expected:
              |""".trimMargin() + _infoSearchIndex + """
              |
              | Found:
              |""".trimMargin() + _existingSearchIndex)
        }
        val _columnsRefreshMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRefreshMetadata.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRefreshMetadata.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRefreshMetadata.put("facet", TableInfo.Column("facet", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRefreshMetadata.put("lastSuccessAt", TableInfo.Column("lastSuccessAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRefreshMetadata.put("lastAttemptAt", TableInfo.Column("lastAttemptAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRefreshMetadata.put("failureCount", TableInfo.Column("failureCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRefreshMetadata.put("retryAfter", TableInfo.Column("retryAfter", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRefreshMetadata.put("freshnessCode", TableInfo.Column("freshnessCode", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRefreshMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRefreshMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRefreshMetadata.add(TableInfo.Index("index_refresh_metadata_serviceId_configurationGeneration_facet",
            true, listOf("serviceId", "configurationGeneration", "facet"), listOf("ASC", "ASC",
            "ASC")))
        val _infoRefreshMetadata: TableInfo = TableInfo("refresh_metadata",
            _columnsRefreshMetadata, _foreignKeysRefreshMetadata, _indicesRefreshMetadata)
        val _existingRefreshMetadata: TableInfo = read(connection, "refresh_metadata")
        if (!_infoRefreshMetadata.equals(_existingRefreshMetadata)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |refresh_metadata(dev.calvelor.nzb720.core.storage.presentation.RefreshMetadataEntity).
              | Expected:
              |""".trimMargin() + _infoRefreshMetadata + """
              |
              | Found:
              |""".trimMargin() + _existingRefreshMetadata)
        }
        val _columnsArtworkMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsArtworkMetadata.put("artworkId", TableInfo.Column("artworkId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsArtworkMetadata.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsArtworkMetadata.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsArtworkMetadata.put("remoteItemId", TableInfo.Column("remoteItemId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtworkMetadata.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsArtworkMetadata.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsArtworkMetadata.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsArtworkMetadata.put("width", TableInfo.Column("width", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsArtworkMetadata.put("height", TableInfo.Column("height", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsArtworkMetadata.put("byteCount", TableInfo.Column("byteCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtworkMetadata.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysArtworkMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesArtworkMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesArtworkMetadata.add(TableInfo.Index("index_artwork_metadata_serviceId_remoteItemId_revision",
            true, listOf("serviceId", "remoteItemId", "revision"), listOf("ASC", "ASC", "ASC")))
        _indicesArtworkMetadata.add(TableInfo.Index("index_artwork_metadata_expiresAt", false,
            listOf("expiresAt"), listOf("ASC")))
        val _infoArtworkMetadata: TableInfo = TableInfo("artwork_metadata", _columnsArtworkMetadata,
            _foreignKeysArtworkMetadata, _indicesArtworkMetadata)
        val _existingArtworkMetadata: TableInfo = read(connection, "artwork_metadata")
        if (!_infoArtworkMetadata.equals(_existingArtworkMetadata)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |artwork_metadata(dev.calvelor.nzb720.core.storage.presentation.ArtworkMetadataEntity).
              | Expected:
              |""".trimMargin() + _infoArtworkMetadata + """
              |
              | Found:
              |""".trimMargin() + _existingArtworkMetadata)
        }
        val _columnsWidgetPublic: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWidgetPublic.put("widgetId", TableInfo.Column("widgetId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetPublic.put("serviceId", TableInfo.Column("serviceId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetPublic.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetPublic.put("presentationKind", TableInfo.Column("presentationKind", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetPublic.put("projectionVersion",
            TableInfo.Column("projectionVersion", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetPublic.put("projectionPayload",
            TableInfo.Column("projectionPayload", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWidgetPublic.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWidgetPublic: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWidgetPublic: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWidgetPublic.add(TableInfo.Index("index_widget_public_serviceId_configurationGeneration",
            false, listOf("serviceId", "configurationGeneration"), listOf("ASC", "ASC")))
        val _infoWidgetPublic: TableInfo = TableInfo("widget_public", _columnsWidgetPublic,
            _foreignKeysWidgetPublic, _indicesWidgetPublic)
        val _existingWidgetPublic: TableInfo = read(connection, "widget_public")
        if (!_infoWidgetPublic.equals(_existingWidgetPublic)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |widget_public(dev.calvelor.nzb720.core.storage.presentation.WidgetPublicEntity).
              | Expected:
              |""".trimMargin() + _infoWidgetPublic + """
              |
              | Found:
              |""".trimMargin() + _existingWidgetPublic)
        }
        val _columnsNotificationPublic: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNotificationPublic.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotificationPublic.put("eventIdentity",
            TableInfo.Column("eventIdentity", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotificationPublic.put("seenAt", TableInfo.Column("seenAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNotificationPublic: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotificationPublic: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNotificationPublic: TableInfo = TableInfo("notification_public",
            _columnsNotificationPublic, _foreignKeysNotificationPublic, _indicesNotificationPublic)
        val _existingNotificationPublic: TableInfo = read(connection, "notification_public")
        if (!_infoNotificationPublic.equals(_existingNotificationPublic)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |notification_public(dev.calvelor.nzb720.core.storage.presentation.NotificationPublicEntity).
              | Expected:
              |""".trimMargin() + _infoNotificationPublic + """
              |
              | Found:
              |""".trimMargin() + _existingNotificationPublic)
        }
        val _columnsMigrationJournal: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMigrationJournal.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMigrationJournal.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMigrationJournal.put("sourceFingerprint", TableInfo.Column("sourceFingerprint",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMigrationJournal.put("expectedDestinationGeneration",
            TableInfo.Column("expectedDestinationGeneration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMigrationJournal.put("cursor", TableInfo.Column("cursor", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMigrationJournal.put("sourceRevision", TableInfo.Column("sourceRevision", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMigrationJournal.put("migratedRowCount", TableInfo.Column("migratedRowCount",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMigrationJournal.put("leaseOwner", TableInfo.Column("leaseOwner", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMigrationJournal.put("leaseExpiresAt", TableInfo.Column("leaseExpiresAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMigrationJournal.put("attemptedAt", TableInfo.Column("attemptedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMigrationJournal.put("redactedErrorCode", TableInfo.Column("redactedErrorCode",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMigrationJournal: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMigrationJournal: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMigrationJournal.add(TableInfo.Index("index_migration_journal_serviceId_phase", false,
            listOf("serviceId", "phase"), listOf("ASC", "ASC")))
        _indicesMigrationJournal.add(TableInfo.Index("index_migration_journal_leaseExpiresAt", false,
            listOf("leaseExpiresAt"), listOf("ASC")))
        val _infoMigrationJournal: TableInfo = TableInfo("migration_journal",
            _columnsMigrationJournal, _foreignKeysMigrationJournal, _indicesMigrationJournal)
        val _existingMigrationJournal: TableInfo = read(connection, "migration_journal")
        if (!_infoMigrationJournal.equals(_existingMigrationJournal)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |migration_journal(dev.calvelor.nzb720.core.storage.presentation.MigrationJournalEntity).
              | Expected:
              |""".trimMargin() + _infoMigrationJournal + """
              |
              | Found:
              |""".trimMargin() + _existingMigrationJournal)
        }
        val _columnsMutationJournal: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMutationJournal.put("transactionId", TableInfo.Column("transactionId", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMutationJournal.put("operationType", TableInfo.Column("operationType", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMutationJournal.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMutationJournal.put("expectedSourceGeneration",
            TableInfo.Column("expectedSourceGeneration", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMutationJournal.put("intendedDestinationGeneration",
            TableInfo.Column("intendedDestinationGeneration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMutationJournal.put("sourceFingerprint", TableInfo.Column("sourceFingerprint", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMutationJournal.put("intendedVaultIds", TableInfo.Column("intendedVaultIds", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMutationJournal.put("aadVersion", TableInfo.Column("aadVersion", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMutationJournal.put("keyVersion", TableInfo.Column("keyVersion", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMutationJournal.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMutationJournal.put("redactedErrorCode", TableInfo.Column("redactedErrorCode",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMutationJournal.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMutationJournal.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMutationJournal: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMutationJournal: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMutationJournal.add(TableInfo.Index("index_mutation_journal_serviceId_state", false,
            listOf("serviceId", "state"), listOf("ASC", "ASC")))
        _indicesMutationJournal.add(TableInfo.Index("index_mutation_journal_updatedAt", false,
            listOf("updatedAt"), listOf("ASC")))
        val _infoMutationJournal: TableInfo = TableInfo("mutation_journal",
            _columnsMutationJournal, _foreignKeysMutationJournal, _indicesMutationJournal)
        val _existingMutationJournal: TableInfo = read(connection, "mutation_journal")
        if (!_infoMutationJournal.equals(_existingMutationJournal)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |mutation_journal(dev.calvelor.nzb720.core.storage.presentation.MutationJournalEntity).
              | Expected:
              |""".trimMargin() + _infoMutationJournal + """
              |
              | Found:
              |""".trimMargin() + _existingMutationJournal)
        }
        val _columnsCompatibilityOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCompatibilityOutbox.put("outboxId", TableInfo.Column("outboxId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityOutbox.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityOutbox.put("configurationGeneration",
            TableInfo.Column("configurationGeneration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityOutbox.put("facet", TableInfo.Column("facet", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityOutbox.put("sourceRevision", TableInfo.Column("sourceRevision",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityOutbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompatibilityOutbox.put("completedAt", TableInfo.Column("completedAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCompatibilityOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCompatibilityOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCompatibilityOutbox.add(TableInfo.Index("index_compatibility_outbox_serviceId_configurationGeneration_facet",
            false, listOf("serviceId", "configurationGeneration", "facet"), listOf("ASC", "ASC",
            "ASC")))
        _indicesCompatibilityOutbox.add(TableInfo.Index("index_compatibility_outbox_state_createdAt",
            false, listOf("state", "createdAt"), listOf("ASC", "ASC")))
        val _infoCompatibilityOutbox: TableInfo = TableInfo("compatibility_outbox",
            _columnsCompatibilityOutbox, _foreignKeysCompatibilityOutbox,
            _indicesCompatibilityOutbox)
        val _existingCompatibilityOutbox: TableInfo = read(connection, "compatibility_outbox")
        if (!_infoCompatibilityOutbox.equals(_existingCompatibilityOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |compatibility_outbox(dev.calvelor.nzb720.core.storage.presentation.CompatibilityOutboxEntity).
              | Expected:
              |""".trimMargin() + _infoCompatibilityOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingCompatibilityOutbox)
        }
        val _columnsDeletionTombstone: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDeletionTombstone.put("tombstoneId", TableInfo.Column("tombstoneId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletionTombstone.put("serviceId", TableInfo.Column("serviceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletionTombstone.put("operationType", TableInfo.Column("operationType", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletionTombstone.put("facet", TableInfo.Column("facet", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletionTombstone.put("operationSequence", TableInfo.Column("operationSequence",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletionTombstone.put("sourceFingerprint", TableInfo.Column("sourceFingerprint",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletionTombstone.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDeletionTombstone: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDeletionTombstone: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDeletionTombstone.add(TableInfo.Index("index_deletion_tombstone_serviceId_operationSequence",
            true, listOf("serviceId", "operationSequence"), listOf("ASC", "ASC")))
        val _infoDeletionTombstone: TableInfo = TableInfo("deletion_tombstone",
            _columnsDeletionTombstone, _foreignKeysDeletionTombstone, _indicesDeletionTombstone)
        val _existingDeletionTombstone: TableInfo = read(connection, "deletion_tombstone")
        if (!_infoDeletionTombstone.equals(_existingDeletionTombstone)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |deletion_tombstone(dev.calvelor.nzb720.core.storage.presentation.DeletionTombstoneEntity).
              | Expected:
              |""".trimMargin() + _infoDeletionTombstone + """
              |
              | Found:
              |""".trimMargin() + _existingDeletionTombstone)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "presentation_meta",
        "service_public", "endpoint_public", "service_link_public", "service_option_public",
        "wol_public", "trust_record_public", "credential_slot", "dashboard_layout",
        "entity_snapshot", "timeline_snapshot", "local_action_snapshot", "capability_snapshot",
        "search_projection", "search_index", "refresh_metadata", "artwork_metadata", "widget_public",
        "notification_public", "migration_journal", "mutation_journal", "compatibility_outbox",
        "deletion_tombstone")
  }

  public override fun clearAllTables() {
    super.performClear(true, "presentation_meta", "service_public", "endpoint_public",
        "service_link_public", "service_option_public", "wol_public", "trust_record_public",
        "credential_slot", "dashboard_layout", "entity_snapshot", "timeline_snapshot",
        "local_action_snapshot", "capability_snapshot", "search_projection", "search_index",
        "refresh_metadata", "artwork_metadata", "widget_public", "notification_public",
        "migration_journal", "mutation_journal", "compatibility_outbox", "deletion_tombstone")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PresentationConfigurationDao::class,
        PresentationConfigurationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PresentationSnapshotDao::class,
        PresentationSnapshotDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PresentationMigrationDao::class,
        PresentationMigrationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PresentationMetadataDao::class,
        PresentationMetadataDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun configurationDao(): PresentationConfigurationDao =
      _presentationConfigurationDao.value

  public override fun snapshotDao(): PresentationSnapshotDao = _presentationSnapshotDao.value

  internal override fun migrationDao(): PresentationMigrationDao = _presentationMigrationDao.value

  internal override fun metadataDao(): PresentationMetadataDao = _presentationMetadataDao.value
}
