/*
 * Clears the repository cache and reports either the formatted result or a fixed failure text
 * through the message state.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState

internal suspend fun clearCacheAndReport(
    graph: AppGraph,
    message: MutableState<String?>,
) {
    val cleared = graph.repositories.clearCache()
    message.value = if (cleared.isSuccess) {
        clearCacheResultCopy(cleared.getOrThrow())
    } else {
        "Could not clear the encrypted cache."
    }
}
