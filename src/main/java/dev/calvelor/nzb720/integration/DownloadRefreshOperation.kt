/*
 * Declares one suspend call that refreshes a given download client and reports the outcome or
 * failure as a Result.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.downloads.DownloadClientRef
import dev.calvelor.nzb720.features.downloads.DownloadRefreshResult

interface DownloadRefreshOperation {
    suspend fun refresh(client: DownloadClientRef): Result<DownloadRefreshResult>
}
