/*
 * Describes a release category by numeric id, label or both. A blank label counts as missing.
 */
package dev.calvelor.nzb720.service.indexer

data class ReleaseCategory(val numericId: Long?, val label: String?) {
    init {
        require(numericId != null || !label.isNullOrBlank()) { "A release category needs an id or label" }
    }
}
