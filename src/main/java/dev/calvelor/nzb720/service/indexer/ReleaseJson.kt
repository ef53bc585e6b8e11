/*
 * A six-case JSON tree that ReleaseJsonCodec converts to and from the media tree.
 */
package dev.calvelor.nzb720.service.indexer

/**
 * Prowlarr's JSON as the release adapters read it. Numbers keep their source text, so ids and
 * sizes round-trip exactly when a record is sent back.
 */
sealed interface ReleaseJson {
    data object Null : ReleaseJson

    data class Flag(val value: Boolean) : ReleaseJson

    data class Number(val value: String) : ReleaseJson

    data class Text(val value: String) : ReleaseJson

    data class Array(val values: List<ReleaseJson>) : ReleaseJson

    /**
     * Field order is whatever the given map iterates.
     */
    data class Object(val fields: Map<String, ReleaseJson>) : ReleaseJson
}
