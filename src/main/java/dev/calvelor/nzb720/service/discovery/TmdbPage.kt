/*
 * Wraps one page of TMDB results and checks at construction that paging is one-based and that
 * totals are not negative.
 */
package dev.calvelor.nzb720.service.discovery

data class TmdbPage<T>(
    val page: Int,
    val totalPages: Int,
    val totalResults: Int,
    val results: List<T>
) {
    init {
        require(page >= 1) { "TMDB pages are one based" }
        require(totalPages >= 0) { "TMDB total pages cannot be negative" }
        require(totalResults >= 0) { "TMDB total results cannot be negative" }
    }

    /**
     * On the last page this is null: page 3 of 3 gives null, page 2 of 3 gives 3, and totalPages 0
     * gives null.
     */
    val nextPage: Int?
        get() = (page + 1).takeIf { next -> next <= totalPages }
}
