/*
 * Converts the shared codec's tree to ArrJson and back, node by node, recursing through objects
 * and arrays; parse decodes and then converts, encode converts and then writes. Numbers carry
 * their raw text in both directions.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.service.arr.ArrJson as LibraryJson
import dev.calvelor.nzb720.service.arr.ArrJsonCodec as LibraryJsonCodec

/**
 * Reads and writes ecosystem bodies with the Radarr/Sonarr codec, so both families share one JSON
 * syntax; only the tree is converted. Malformed input throws an IllegalArgumentException.
 */
internal object ArrJsonCodec {
    fun parse(source: String): ArrJson = LibraryJsonCodec.decode(source).toEcosystem()

    fun encode(value: ArrJson): String = LibraryJsonCodec.encode(value.toLibrary())

    /**
     * A new LinkedHashMap is built for each object, so edits to the returned tree never reach the
     * decoded one.
     */
    private fun LibraryJson.toEcosystem(): ArrJson = when (this) {
        // LinkedHashMap keeps the server's field order for a read-modify-write round trip.
        is LibraryJson.Object -> ArrJson.Object(fields.mapValuesTo(LinkedHashMap()) { it.value.toEcosystem() })
        is LibraryJson.Array -> ArrJson.Array(values.map { it.toEcosystem() })
        is LibraryJson.StringValue -> ArrJson.Text(value)
        is LibraryJson.NumberValue -> ArrJson.Number(raw)
        is LibraryJson.BooleanValue -> ArrJson.Flag(value)
        LibraryJson.Null -> ArrJson.Null
    }

    /**
     * mapValues keeps the mutable map's entry order, so fields that were read go back in place and
     * added ones come last.
     */
    private fun ArrJson.toLibrary(): LibraryJson = when (this) {
        is ArrJson.Object -> LibraryJson.Object(fields.mapValues { it.value.toLibrary() })
        is ArrJson.Array -> LibraryJson.Array(values.map { it.toLibrary() })
        is ArrJson.Text -> LibraryJson.StringValue(value)
        is ArrJson.Number -> LibraryJson.NumberValue(raw)
        is ArrJson.Flag -> LibraryJson.BooleanValue(value)
        ArrJson.Null -> LibraryJson.Null
    }
}
