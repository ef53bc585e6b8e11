/*
 * Carries paging and filter settings for a history request and rejects bad values as soon as an
 * instance is built.
 */
package dev.calvelor.nzb720.service.media

data class TautulliHistoryQuery(
    val offset: Int = 0,
    val limit: Int = 50,
    val search: String? = null,
    val ratingKey: String? = null,
    val parentRatingKey: String? = null,
    val grandparentRatingKey: String? = null,
) {
    /**
     * Example: limit 201, a blank search, or both ratingKey and parentRatingKey set each throws
     * IllegalArgumentException.
     */
    init { require(offset >= 0) { "History offset cannot be negative" }; require(limit in 1..200) { "History limit must be between 1 and 200" }; require(search == null || search.isNotBlank()) { "History search cannot be blank" }; require(listOfNotNull(ratingKey, parentRatingKey, grandparentRatingKey).size <= 1) { "Only one Tautulli media-key filter may be supplied" } }
}
