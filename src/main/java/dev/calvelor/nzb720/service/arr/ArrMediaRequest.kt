/*
 * Describes a media add request where every field is optional, and construction rejects blank
 * titles and negative ids.
 */
package dev.calvelor.nzb720.service.arr

data class ArrMediaRequest(
  val title: String? = null,
  val tmdbId: Long? = null,
  val tvdbId: Long? = null,
  val qualityProfileId: Long? = null,
  val rootFolderPath: String? = null,
  val monitored: Boolean? = null,
  val tags: List<Long> = emptyList(),
  val searchOnAdd: Boolean = false,
  val rawOverrides: Map<String, ArrJson> = emptyMap(),
) {
  /**
   * Null fields skip validation, so only supplied values are checked; a tmdbId of -1 throws
   * IllegalArgumentException.
   */
  init {
    title?.let { require(it.isNotBlank()) { "Title cannot be blank" } }
    tmdbId?.let { require(it >= 0L) { "TMDB id cannot be negative" } }
    tvdbId?.let { require(it >= 0L) { "TVDB id cannot be negative" } }
  }
}
