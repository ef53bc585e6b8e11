/*
 * Helpers turning Long IDs into ArrJson numbers and reading numeric fields back as doubles.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.service.arr.ArrJson
import dev.calvelor.nzb720.service.arr.string

internal fun number(value: Long): ArrJson.NumberValue =
    ArrJson.NumberValue(value.toString())

/**
 * Sorting makes equal sets give the same array order, e.g. {3, 1} becomes [1, 3].
 */
internal fun Set<Long>.ids(): ArrJson.Array =
    ArrJson.Array(sorted().map { number(it) })
/**
 * Null when string(name) yields null or its text is not a valid double.
 */
internal fun ArrJson.Object.number(name: String): Double? =
    string(name)?.toDoubleOrNull()
