package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.service.arr.ArrJson
import dev.calvelor.nzb720.service.arr.string

private fun number(value: Long): ArrJson.NumberValue =
    ArrJson.NumberValue(value.toString())

/**
 * Sorting makes the array order deterministic, e.g. {3, 1} becomes [1, 3].
 */
private fun ids(values: Set<Long>): ArrJson.Array =
    ArrJson.Array(values.sorted().map { number(it) })
/**
 * Reads the field as a string and parses it; a missing or unparsable value gives null.
 */
private fun ArrJson.Object.number(name: String): Double? =
    string(name)?.toDoubleOrNull()
