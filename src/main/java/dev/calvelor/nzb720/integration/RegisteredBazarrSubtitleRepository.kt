package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleRepository

/** Pairs a Bazarr service's id with the subtitle repository built for it. */
data class RegisteredBazarrSubtitleRepository(
    val bazarrServiceId: ServiceId,
    val repository: BazarrSubtitleRepository,
)
