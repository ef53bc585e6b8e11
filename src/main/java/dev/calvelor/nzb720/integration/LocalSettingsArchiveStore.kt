package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EndpointRole

/**
 * Lower numbers sort first, with local endpoints ahead of primary and remote ones.
 */
internal fun EndpointRole.archiveOrder(): Int =
    when (this) {
        EndpointRole.LOCAL -> 0
        EndpointRole.PRIMARY -> 1
        EndpointRole.REMOTE -> 2
    }
