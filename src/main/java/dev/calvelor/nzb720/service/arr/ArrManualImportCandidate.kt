/*
 * Holds a manual-import candidate's parsed fields and rejections plus the raw JSON object they
 * came from.
 */
package dev.calvelor.nzb720.service.arr

data class ArrManualImportCandidate(
  val id: String,
  val path: String,
  val relativePath: String?,
  val quality: String?,
  val customFormatScore: Int?,
  val rejections: List<String>,
  val movieId: Long?,
  val seriesId: Long?,
  val episodeIds: List<Long>,
  val raw: ArrJson.Object,
)
