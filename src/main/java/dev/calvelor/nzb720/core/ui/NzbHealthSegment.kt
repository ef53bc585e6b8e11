/*
 * Pairs a status tone with a visible label and an accessibility state description.
 */
package dev.calvelor.nzb720.core.ui

data class NzbHealthSegment(
    val tone: NzbStatusTone,
    val visibleLabel: String,
    val stateDescription: String,
) {
    /**
     * require throws IllegalArgumentException for empty or whitespace-only text, and copy() runs
     * both checks again.
     */
    init {
        require(visibleLabel.isNotBlank()) { "Health segment needs a visible label" }
        require(stateDescription.isNotBlank()) { "Health segment needs an accessibility state description" }
    }
}
