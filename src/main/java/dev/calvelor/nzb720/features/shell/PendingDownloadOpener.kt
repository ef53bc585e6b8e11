/*
 * Hands a stored pending download target to the downloads view model once, then clears it, so
 * repeated calls do nothing until a new target is set.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.downloads.DownloadsViewModel

private fun openPendingDownload(
    pendingDownloadTarget: MutableState<Pair<ServiceId, String>?>,
    downloads: DownloadsViewModel,
) {
    pendingDownloadTarget.value?.let { (serviceId, itemId) ->
        downloads.openQueueTarget(serviceId, itemId)
        pendingDownloadTarget.value = null
    }
}
