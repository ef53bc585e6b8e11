/*
 * Describes one release: id, title, optional text details, optional score, and rejection status
 * with an optional reason.
 */
package dev.calvelor.nzb720.features.library

data class ArrInteractiveRelease(
    val releaseId: String,
    val title: String,
    val indexer: String?,
    val protocol: String?,
    val age: String?,
    val size: String?,
    val quality: String?,
    val language: String?,
    val customFormatScore: Int?,
    val isRejected: Boolean,
    val rejectionReason: String? = null,
)
