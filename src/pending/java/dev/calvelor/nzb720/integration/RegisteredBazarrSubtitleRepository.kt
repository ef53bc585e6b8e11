package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleRepository

/**
 * The private constructor means instances are created only inside this class, keeping the service
 * id and repository paired.
 */
data class RegisteredBazarrSubtitleRepository private constructor(
    val bazarrServiceId: ServiceId,
    val repository: BazarrSubtitleRepository,
)
