package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.service.arr.ArrJson
import dev.calvelor.nzb720.service.arr.ArrMovie
import dev.calvelor.nzb720.service.arr.arrayValue
import dev.calvelor.nzb720.service.arr.long_
import dev.calvelor.nzb720.service.arr.objectValue
import dev.calvelor.nzb720.service.arr.string

/**
 * Builds detail cards from the raw movie JSON; any absent or malformed field yields an empty list
 * or null rather than an error.
 */
object RadarrMovieDetailExtractor {
    fun extract(movie: ArrMovie): RadarrMovieDetailEnrichment =
        RadarrMovieDetailEnrichment(
            ratings = objectValue(movie.raw, "ratings")?.fields?.mapNotNull { (source, jsonValue) ->
                when (jsonValue) {
                    is ArrJson.Object -> {
                        // A rating object with neither "value" nor "rating" is dropped, while a
                        // bare number becomes a rating with no vote count.
                        val value = number(jsonValue, "value") ?: number(jsonValue, "rating") ?: return@mapNotNull null
                        // Vote count falls back through "votes", "count", then "voteCount", and is
                        // null if none is present.
                        RadarrRating(source, value, long_(jsonValue, "votes") ?: long_(jsonValue, "count") ?: long_(jsonValue, "voteCount"))
                    }
                    is ArrJson.NumberValue -> jsonValue.raw.toDoubleOrNull()?.let { RadarrRating(source, it, null) }
                    else -> null
                }
            } ?: emptyList(),
            downloadedFile = objectValue(movie.raw, "movieFile")?.let { file ->
                RadarrDownloadedFileCard(
                    quality = objectValue(file, "quality")?.let { quality -> objectValue(quality, "quality")?.let { string(it, "name") } ?: string(quality, "name") },
                    customFormats = arrayValue(file, "customFormats")?.values?.mapNotNull { (it as? ArrJson.NumberValue)?.raw?.toLongOrNull() } ?: emptyList(),
                    customFormatScore = long_(file, "customFormatScore")?.toInt(),
                )
            },
        )
}
