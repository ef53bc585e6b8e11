/*
 * Models any JSON value as one of six node kinds; ArrJsonCodec converts these to and from the
 * shared codec's tree.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

/**
 * JSON tree for the ecosystem adapters. Object fields stay mutable so an adapter can merge an edit
 * over the object it just read and write the same object back.
 */
internal sealed interface ArrJson {
    /**
     * Only objects are mutable; arrays hold a read-only list and scalars fixed values.
     */
    data class Object(
        val fields: MutableMap<String, ArrJson>,
    ) : ArrJson

    data class Array(
        val values: List<ArrJson>,
    ) : ArrJson

    data class Text(
        val value: String,
    ) : ArrJson

    /**
     * Keeps the number's original text, so large ids and decimals are not rounded.
     */
    data class Number(
        val raw: String,
    ) : ArrJson

    data class Flag(
        val value: Boolean,
    ) : ArrJson

    data object Null : ArrJson
}
