/*
 * Wraps IntegratedRepositories as a suspend function value that turns a map of registered services
 * into download client snapshots.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.downloads.DownloadClientSnapshot

internal class ObserveClientsSnapshots(private val receiver: IntegratedRepositories) : suspend (Map<ServiceId, RegisteredService>) -> List<DownloadClientSnapshot> {
    /**
     * Delegates entirely to downloadSnapshots and passes the map along as given.
     */
    override suspend operator fun invoke(registered: Map<ServiceId, RegisteredService>) =
        receiver.downloadSnapshots(registered)
}
