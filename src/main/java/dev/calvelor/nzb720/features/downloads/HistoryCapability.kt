/*
 * Three-state model of History support; only the unavailable case carries a reason.
 */
package dev.calvelor.nzb720.features.downloads

sealed interface HistoryCapability {
	data object Unknown : HistoryCapability

	data object Available : HistoryCapability

	data class Unavailable(
		val safeReason: String,
	) : HistoryCapability {
		init {
			// Blank or whitespace-only reasons throw IllegalArgumentException at construction.
			require(safeReason.isNotBlank()) { "An unavailable History capability needs a safe reason" }
		}
	}
}
