/*
 * Turns a Radarr movie's raw JSON into a RadarrMovieDetailEnrichment. Each entry of the ratings
 * object becomes a RadarrRating keyed by its source name. The movieFile object, when present,
 * becomes a file card with a quality name, custom format ids and a score.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.service.arr.ArrJson
import dev.calvelor.nzb720.service.arr.ArrMovie
import dev.calvelor.nzb720.service.arr.arrayValue
import dev.calvelor.nzb720.service.arr.long
import dev.calvelor.nzb720.service.arr.objectValue
import dev.calvelor.nzb720.service.arr.string

object RadarrMovieDetailExtractor {
    fun extract(movie: ArrMovie): RadarrMovieDetailEnrichment =
        RadarrMovieDetailEnrichment(
            ratings = movie.raw.objectValue("ratings")?.fields?.mapNotNull { (source, jsonValue) ->
                when (jsonValue) {
                    is ArrJson.Object -> {
                        // A rating object takes its number from value, falling back to rating.
                        // When neither yields a number the entry is dropped rather than failing,
                        // so an entry like {"votes": 10} adds nothing.
                        val value = jsonValue.number("value") ?: jsonValue.number("rating") ?: return@mapNotNull null
                        RadarrRating(source, value, jsonValue.long("votes") ?: jsonValue.long("count") ?: jsonValue.long("voteCount"))
                    }
                    is ArrJson.NumberValue -> jsonValue.raw.toDoubleOrNull()?.let { RadarrRating(source, it, null) }
                    else -> null
                }
            } ?: emptyList(),
            downloadedFile = movie.raw.objectValue("movieFile")?.let { file ->
                RadarrDownloadedFileCard(
                    quality = file.objectValue("quality")?.let { quality -> quality.objectValue("quality")?.string("name") ?: quality.string("name") },
                    customFormats = file.arrayValue("customFormats")?.values?.mapNotNull { (it as? ArrJson.NumberValue)?.raw?.toLongOrNull() } ?: emptyList(),
                    customFormatScore = file.long("customFormatScore")?.toInt(),
                )
            },
        )
}
