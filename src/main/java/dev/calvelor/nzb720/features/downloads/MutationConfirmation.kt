/*
 * Pairs a download mutation with a title and body for confirming it.
 */
package dev.calvelor.nzb720.features.downloads

data class MutationConfirmation(
	val mutation: DownloadMutation,
	val title: String,
	val body: String,
)
