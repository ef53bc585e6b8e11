package dev.calvelor.nzb720.integration

import android.database.Cursor
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.storage.presentation.PresentationIngressPolicy
import dev.calvelor.nzb720.core.storage.presentation.RefreshMetadataEntity
import dev.calvelor.nzb720.features.dashboard.DashboardConnectionState
import dev.calvelor.nzb720.features.dashboard.DashboardDownloadState
import dev.calvelor.nzb720.features.downloads.DownloadClientFamily
import dev.calvelor.nzb720.features.downloads.DownloadItemState
import java.time.Instant
import java.util.Locale

/**
 * Rejects a negative failure count and codes that fail checkedPublicCode before anything is
 * written, so stored codes are always trimmed and upper-case.
 */
private fun PresentationRefreshRecord.toEntity(): RefreshMetadataEntity {
  require(failureCount >= 0) { "Refresh failure count cannot be negative" }
  return RefreshMetadataEntity(
    serviceId = serviceId,
    configurationGeneration = configurationGeneration,
    facet = facet.checkedPublicCode("refresh facet"),
    lastSuccessEpochMillis = lastSuccessAt?.toEpochMilli(),
    lastAttemptEpochMillis = lastAttemptAt?.toEpochMilli(),
    failureCount = failureCount,
    retryAfterEpochMillis = retryAfter?.toEpochMilli(),
    freshnessCode = freshnessCode.checkedPublicCode("freshness code"),
  )
}

private fun Cursor.instantOrNull(index: Int): Instant? =
  if (isNull(index)) null else Instant.ofEpochMilli(getLong(index))

private fun Cursor.stringOrNull(index: Int): String? =
  if (isNull(index)) null else getString(index)

/**
 * Trims, then requires a letter followed by at most 63 letters, digits or underscores (64
 * characters in total), for example " fresh_ok " becomes "FRESH_OK".
 */
private fun String.checkedPublicCode(field: String): String {
  val value = trim()
  require(Regex("[A-Za-z][A-Za-z0-9_]{0,63}").matches(value)) { "$field is not a reviewed presentation code" }
  // Upper-casing with Locale.ROOT keeps the result independent of the device locale; the ingress
  // policy then sees only the normalized form.
  return value.uppercase(Locale.ROOT).also(PresentationIngressPolicy::validateCode)
}

private fun String.requireSafePresentationIdentity(field: String) {
  // Allows 1 to 512 characters drawn from letters, digits, dot, underscore, colon and hyphen; an
  // empty string fails.
  require(length in 1..512 && matches(Regex("[A-Za-z0-9._:-]+"))) { "$field is invalid" }
}

/**
 * Returns null when the key is missing or holds another value type.
 */
private fun Map<String, EntityValue>.text(key: String): String? =
  (this[key] as? EntityValue.Text)?.value

private fun Map<String, EntityValue>.number(key: String): Double? =
  (this[key] as? EntityValue.Number)?.value

/**
 * Any status not listed, including an empty one, maps to ERROR rather than UNKNOWN.
 */
private fun String.dashboardState(): DashboardConnectionState =
  when (uppercase(Locale.ROOT)) {
    "HEALTHY", "ONLINE", "COMPATIBLE" -> DashboardConnectionState.ONLINE
    "OFFLINE", "UNREACHABLE" -> DashboardConnectionState.OFFLINE
    "MIGRATING", "CONFIGURED", "UNKNOWN" -> DashboardConnectionState.UNKNOWN
    "DEGRADED", "PARTIAL" -> DashboardConnectionState.PARTIAL
    else -> DashboardConnectionState.ERROR
  }

private fun String.dashboardDetail(): String =
  when (uppercase(Locale.ROOT)) {
    "HEALTHY", "COMPATIBLE", "ONLINE" -> "Last cached service state was healthy"
    "OFFLINE", "UNREACHABLE" -> "Service was offline at the last cached check"
    "CREDENTIAL_ACCESS", "CREDENTIALS_PENDING" ->
      "Credentials are not ready; cached data remains available"
    "CONFIGURATION_REPAIR_REQUIRED", "INVALID_ENDPOINT" ->
      "Configuration needs repair; cached data remains available"
    else -> "Cached service state: ${lowercase(Locale.ROOT).replace('_', ' ')}"
  }

/**
 * The order of these checks sets the priority. With one ONLINE and one OFFLINE the result is
 * PARTIAL, and OFFLINE ranks above ERROR.
 */
private fun List<DashboardConnectionState>.aggregateDashboardState(): DashboardConnectionState =
  when {
    // An empty list gives UNKNOWN rather than ONLINE, because all() is true on an empty list.
    isEmpty() -> DashboardConnectionState.UNKNOWN
    all { it == DashboardConnectionState.ONLINE } -> DashboardConnectionState.ONLINE
    any { it == DashboardConnectionState.ONLINE || it == DashboardConnectionState.PARTIAL } ->
      DashboardConnectionState.PARTIAL
    any { it == DashboardConnectionState.OFFLINE } -> DashboardConnectionState.OFFLINE
    any { it == DashboardConnectionState.ERROR } -> DashboardConnectionState.ERROR
    else -> DashboardConnectionState.UNKNOWN
  }


/**
 * This is coarser than downloadState: paused and stopped count as QUEUED, and "checking" or
 * "error" fall to UNKNOWN.
 */
private fun String.dashboardDownloadState(): DashboardDownloadState =
  when (lowercase(Locale.ROOT)) {
    "queued", "paused", "stopped" -> DashboardDownloadState.QUEUED
    "downloading", "verifying", "extracting", "seeding" -> DashboardDownloadState.DOWNLOADING
    "available", "imported", "downloaded", "completed" -> DashboardDownloadState.AVAILABLE
    "warning", "failed", "rejected" -> DashboardDownloadState.FAILED
    else -> DashboardDownloadState.UNKNOWN
  }

private fun String.downloadState(): DownloadItemState =
  when (lowercase(Locale.ROOT)) {
    "queued" -> DownloadItemState.QUEUED
    "downloading" -> DownloadItemState.DOWNLOADING
    "paused", "stopped" -> DownloadItemState.PAUSED
    "verifying", "checking" -> DownloadItemState.VERIFYING
    "extracting", "unpacking" -> DownloadItemState.EXTRACTING
    "seeding", "uploading" -> DownloadItemState.SEEDING
    "completed", "downloaded", "imported", "available" -> DownloadItemState.COMPLETED
    "failed", "error", "rejected" -> DownloadItemState.FAILED
    "warning" -> DownloadItemState.WARNING
    else -> DownloadItemState.UNKNOWN
  }

/**
 * Returns null for service kinds that are not download clients.
 */
private fun ServiceKind.downloadFamily(): DownloadClientFamily? = when (this) {
  ServiceKind.SABNZBD -> DownloadClientFamily.SABNZBD
  ServiceKind.NZBGET -> DownloadClientFamily.NZBGET
  ServiceKind.QBITTORRENT -> DownloadClientFamily.QBITTORRENT
  ServiceKind.TRANSMISSION -> DownloadClientFamily.TRANSMISSION
  ServiceKind.DELUGE -> DownloadClientFamily.DELUGE
  ServiceKind.UTORRENT -> DownloadClientFamily.UTORRENT
  ServiceKind.RTORRENT -> DownloadClientFamily.RTORRENT
  else -> null
}

/**
 * Returns the later of the two instants, or the one that is present, or null when both are null.
 */
private fun maxOfOrNull(left: Instant?, right: Instant?): Instant? =
  listOfNotNull(left, right).maxOrNull()
