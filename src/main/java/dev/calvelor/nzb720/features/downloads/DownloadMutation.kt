/*
 * Pairs an operation with its target items and an optional text value.
 */
package dev.calvelor.nzb720.features.downloads

import dev.calvelor.nzb720.core.model.ItemRef

data class DownloadMutation(
    val operation: DownloadOperation,
    val targets: Set<ItemRef>,
    val value: String? = null,
) {
    init {
        // A value must be present exactly when requiresTextValue is true, so ADD_URL with a null
        // value throws, as does PAUSE with any value.
        require(operation.requiresTextValue == (value != null)) {
            "A value is required exactly for mutations that request a value"
        }
    }
}
