/*
 * Holds one download queue row for display; source, progress, eta and quality may be absent.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ItemRef

data class ArrQueueEntry(
    val ref: ItemRef,
    val title: String,
    val source: String?,
    val status: String,
    val progress: Float?,
    val eta: String?,
    val quality: String?,
)
