/*
 * Pairs a download mutation with a label describing the undo.
 */
package dev.calvelor.nzb720.features.downloads

data class UndoMutation(
	val mutation: DownloadMutation,
	val label: String,
)
