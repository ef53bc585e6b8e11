/*
 * Pairs a tag's numeric id and label with its raw JSON object.
 */
package dev.calvelor.nzb720.service.arr

data class ArrTag(
    val id: Long,
    val label: String,
    val raw: ArrJson.Object,
)
