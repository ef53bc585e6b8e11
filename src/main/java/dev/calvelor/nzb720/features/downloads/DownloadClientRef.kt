package dev.calvelor.nzb720.features.downloads

import dev.calvelor.nzb720.core.model.ServiceId

/** The connected-service identity for one download client. */
data class DownloadClientRef(
    val serviceId: ServiceId,
    val label: String,
    val family: DownloadClientFamily,
    val transport: DownloadProtocol,
)
