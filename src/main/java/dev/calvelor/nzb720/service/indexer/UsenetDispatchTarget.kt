/*
 * Describes one Usenet downloader as a send target and derives from its kind alone which send
 * options it honours.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.CredentialHandle
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointBinding

/**
 * One online Usenet downloader offered for direct dispatch, with the endpoint and credential the
 * upload uses.
 */
data class UsenetDispatchTarget(
    val serviceId: ServiceId,
    val kind: UsenetDispatchTargetKind,
    val binding: EndpointBinding,
    val credential: CredentialHandle?,
    val categories: List<String>,
    val online: Boolean,
) {
    /**
     * Always true: both kinds take a priority.
     */
    val supportsPriority: Boolean get() = true

    /** SABnzbd's upload has no paused or top-of-queue flag; NZBGet's append takes both. */
    val supportsPaused: Boolean get() = kind == UsenetDispatchTargetKind.NZBGET

    /**
     * NZBGET only, by the same rule as supportsPaused.
     */
    val supportsTop: Boolean get() = kind == UsenetDispatchTargetKind.NZBGET
}
