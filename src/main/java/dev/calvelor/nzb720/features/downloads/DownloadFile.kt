/*
 * Describes one file within a download, its byte counts, priority and the operations offered on
 * it.
 */
package dev.calvelor.nzb720.features.downloads

/** File row of a download. */
data class DownloadFile(
    val id: String,
    val name: String,
    val sizeBytes: Long?,
    val completedBytes: Long?,
    val priority: DownloadFilePriority,
    val availableOperations: Set<DownloadOperation> = emptySet(),
) {
    init {
        require(id.isNotBlank()) { "Download file ID cannot be blank" }
        require(name.isNotBlank()) { "Download file name cannot be blank" }
        // Null sizes mean unknown and skip the check; completedBytes is never compared with
        // sizeBytes.
        sizeBytes?.let { require(it >= 0) { "sizeBytes cannot be negative" } }
        completedBytes?.let { require(it >= 0) { "completedBytes cannot be negative" } }
    }
}
