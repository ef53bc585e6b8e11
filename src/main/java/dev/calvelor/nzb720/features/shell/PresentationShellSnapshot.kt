/*
 * Bundles service entities, library media rows and activity timeline rows into one shell snapshot.
 */
package dev.calvelor.nzb720.features.shell

import dev.calvelor.nzb720.core.storage.presentation.ServicePublicEntity

internal data class PresentationShellSnapshot(
    val services: List<ServicePublicEntity>,
    val library: List<PresentationMediaRow>,
    val activity: List<PresentationTimelineRow>,
)
