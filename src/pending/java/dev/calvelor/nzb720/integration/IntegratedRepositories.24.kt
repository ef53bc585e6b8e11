package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.downloads.DownloadOperation
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import java.util.Locale

class IntegratedRepositories : LibraryRepository, TimelineRepository, ActionRepository,
    DashboardRepository, SearchRepository, DownloadClientRepository, ArrManagementRepository,
    BackgroundSyncRunner, WatchingNowLibrarySource, ArrLibraryPreferenceRepository,
    ArrLibraryRevalidator, ArrLibraryArtworkRepository {

    private companion object

    // Maps the generic "download.*" parameters onto the parameter names the download clients expect.
    private fun translateDownloadAction(action: ServiceAction): ServiceAction {
        val operation = (action.parameters["download.operation"] as? ActionValue.Text)?.value
            ?.let { raw -> runCatching { DownloadOperation.valueOf(raw) }.getOrNull() }
            ?: return action
        val value = (action.parameters["download.value"] as? ActionValue.Text)?.value
        val parameters = buildMap<String, ActionValue> {
            (action.parameters["download.lane"] as? ActionValue.Text)?.let { put("lane", it) }
            when (operation) {
                DownloadOperation.ADD_URL -> value?.let { put("sourceUrl", ActionValue.Text(it)) }

                DownloadOperation.ADD_FILE -> {
                    (action.parameters["download.file"] as? ActionValue.Bytes)?.let { file ->
                        put("", file)
                        put("torrentFile", file)
                    }
                    (action.parameters["download.name"] as? ActionValue.Text)
                        ?.let { put("name", it) }
                }

                DownloadOperation.RENAME -> value?.let { put("name", ActionValue.Text(it)) }
                DownloadOperation.SET_CATEGORY -> value?.let { put("category", ActionValue.Text(it)) }
                DownloadOperation.SET_TAGS -> value?.let { put("labels", ActionValue.Text(it)) }
                DownloadOperation.SET_PRIORITY -> value?.let { put("priority", ActionValue.Number(priorityValue(it))) }
                DownloadOperation.MOVE -> value?.let { put("position", ActionValue.Text(it)) }
                DownloadOperation.SET_DOWNLOAD_PATH -> value?.let { put("downloadPath", ActionValue.Text(it)) }
                DownloadOperation.FORCE_START -> put("force", ActionValue.Flag(true))
                DownloadOperation.DELETE_WITH_DATA -> put("deleteData", ActionValue.Flag(true))
                DownloadOperation.SET_SPEED_LIMITS -> parseLimits(value).forEach { (key, limit) ->
                    put(key, ActionValue.Number(limit))
                }

                else -> value?.let { put("download.value", ActionValue.Text(it)) }
            }
        }
        return action.copy(parameters = parameters)
    }

    // Reads non-negative download/upload limits; unknown keys and malformed entries are skipped.
    private fun parseLimits(value: String?): Map<String, Long> = (value.orEmpty()).split('\n')
        .mapNotNull { line ->
            val parsed = line.split(':', limit = 2).getOrNull(1)?.trim()
                ?.toLongOrNull()
                ?.takeIf { it >= 0 }
                ?: return@mapNotNull null
            val key = when (line.split(':', limit = 2)[0].trim().lowercase(Locale.ROOT)) {
                "download" -> "downloadLimitBytesPerSecond"
                "upload" -> "uploadLimitBytesPerSecond"
                else -> return@mapNotNull null
            }
            key to parsed
        }
        .toMap()

}
