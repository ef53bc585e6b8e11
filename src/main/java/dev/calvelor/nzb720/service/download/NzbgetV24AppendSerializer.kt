/*
 * Builds the argument list for NZBGet 24's append call from one dispatch request.
 */
package dev.calvelor.nzb720.service.download

import java.util.Base64

/**
 * Positional parameters of NZBGet 24's append call; the order is the RPC contract, so an entry
 * may not move.
 */
internal object NzbgetV24AppendSerializer {
    /**
     * Null category becomes an empty string and null priority 0, so neither slot is null; the NZB
     * goes Base64-encoded.
     */
    fun params(request: UsenetDispatchRequest): List<Any?> = listOf(
        request.displayName,
        Base64.getEncoder().encodeToString(request.nzbBytes),
        request.options.category.orEmpty(),
        request.options.priority ?: 0L,
        request.options.addTop,
        request.options.addPaused,
        // Duplicate key, duplicate score and duplicate mode, then no post-processing parameters.
        "",
        0,
        "score",
        emptyList<Any>(),
    )
}
