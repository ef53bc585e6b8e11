package dev.calvelor.nzb720.features.downloads

/** Last visible list position, anchored to a row key. */
private data class ActivityListPosition(
    val anchorKey: String?,
    val index: Int,
    val offset: Int,
)
