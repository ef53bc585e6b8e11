/*
 * Sealed set of display models, so a when over PresentationProjection can cover every case. Each
 * card carries a version that defaults to 1 and holds only text fields and codes.
 */
package dev.calvelor.nzb720.core.storage.presentation

sealed interface PresentationProjection {
    val version: Int

    data class MediaCard(
        val title: String,
        val subtitle: String?,
        val progressPermille: Int?,
        val monitored: Boolean?,
        val publicStatusCode: String,
        val artworkCandidate: String?,
        override val version: Int = 1,
    ) : PresentationProjection

    data class TimelineCard(
        val title: String,
        val subtitle: String?,
        val publicEventCode: String,
        override val version: Int = 1,
    ) : PresentationProjection
}
