/*
 * Suspends until snapshotRevision exceeds the baseline, then returns that newer revision.
 */
package dev.calvelor.nzb720.features.downloads

import kotlinx.coroutines.flow.first

private suspend fun DownloadsViewModel.awaitRevisionAfter(baselineRevision: Long): Long =
    snapshotRevision.first { revision -> revision > baselineRevision }
