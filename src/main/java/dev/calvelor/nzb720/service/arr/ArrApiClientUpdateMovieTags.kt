/*
 * Adds and removes tag ids on each distinct movie by loading it, rewriting the tags field of its
 * raw object and saving it with editMedia. The first failure is returned at once, and movies saved
 * before it stay changed. Otherwise the edited objects are returned with status 200 and no
 * headers.
 */
package dev.calvelor.nzb720.service.arr

suspend fun ArrApiClient.applyMovieTagChanges(
    movieIds: Collection<Long>,
    add: Set<Long>,
    remove: Set<Long>,
): ArrApiResult<List<ArrJson.Object>> {
    require(movieIds.isNotEmpty() && movieIds.all { it > 0L }) { "Select valid Radarr movies" }
    require(
        add.all { it > 0L } &&
            remove.all { it > 0L } &&
            (add intersect remove).isEmpty(),
    ) { "Tag changes are invalid" }
    val updated = mutableListOf<ArrJson.Object>()
    movieIds.distinct().forEach { movieId ->
        val current = movie(movieId)
        if (current is ArrApiResult.Failure) return current
        val movie = (current as ArrApiResult.Success<ArrMovie>).value
        // For example, tags 1 and 3 with add {2} and remove {3} give [1, 2].
        val tags = (movie.tags.toSet() + add - remove).sorted()
        val payload = movie.raw.withField(
            "tags",
            ArrJson.Array(tags.map { ArrJson.NumberValue(it.toString()) }),
        )
        when (val result = editMedia(movieId, payload)) {
            is ArrApiResult.Failure -> return result
            is ArrApiResult.Success -> updated += result.value
        }
    }
    return ArrApiResult.Success(updated, 200, emptyMap())
}
