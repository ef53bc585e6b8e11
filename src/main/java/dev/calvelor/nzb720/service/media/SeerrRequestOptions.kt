/*
 * Groups the request servers offered for one media type.
 */
package dev.calvelor.nzb720.service.media

data class SeerrRequestOptions(
    val mediaType: SeerrMediaType,
    val servers: List<SeerrRequestServer>
)
