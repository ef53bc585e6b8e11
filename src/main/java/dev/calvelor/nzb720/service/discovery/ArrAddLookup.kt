package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.service.arr.ArrJson

/**
 * The selected Arr lookup result. The raw response stays internal to the
 * module.
 */
class ArrAddLookup internal constructor(
    val title: String,
    val year: Int?,
    val foreignId: Long,
    internal val raw: ArrJson.Object,
)
