/*
 * Checks the search text and page when built, then turns the request into query parameters and a
 * single key string that starts with the media type's wire name. Blank text, text over 500
 * characters and pages outside 1..500 throw IllegalArgumentException.
 */
package dev.calvelor.nzb720.service.discovery

data class TmdbSearchRequest(
    val mediaType: TmdbMediaType,
    val query: String,
    val page: Int = 1,
    val language: String? = null,
    val includeAdult: Boolean = false,
) {
    init {
        require(query.trim().isNotEmpty()) { "TMDB search text is required" }
        require(query.length <= 500) { "TMDB search text is too long" }
        require(page in 1..500) { "TMDB page must be in 1..500" }
    }

    internal fun queryParameters(): List<Pair<String, String?>> = listOf(
        "query" to query.trim(),
        "page" to page.toString(),
        "language" to language,
        "include_adult" to includeAdult.toString(),
    )

    /**
     * A null language gives an empty value: query " Dune ", page 2 becomes
     * wireName|query=Dune&page=2&language=&include_adult=false.
     */
    internal fun canonical(): String = "${mediaType.wireName}|${queryParameters().joinToString("&") { (key, value) -> "$key=${value.orEmpty()}" }}"
}
