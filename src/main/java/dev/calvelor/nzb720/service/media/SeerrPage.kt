/*
 * Holds one page of typed results with its paging counts and a nullable next page number.
 */
package dev.calvelor.nzb720.service.media

data class SeerrPage<T>(
    val page: Int,
    val pageSize: Int,
    val totalResults: Int,
    val results: List<T>,
    val nextPage: Int?
)
