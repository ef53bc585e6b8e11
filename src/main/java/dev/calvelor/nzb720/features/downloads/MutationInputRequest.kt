/*
 * Bundles an operation, its target items as a set, and input label and hint text.
 */
package dev.calvelor.nzb720.features.downloads

import dev.calvelor.nzb720.core.model.ItemRef

data class MutationInputRequest(
	val operation: DownloadOperation,
	val targets: Set<ItemRef>,
	val label: String,
	val hint: String,
)
