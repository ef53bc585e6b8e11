/*
 * Models parsed JSON as an immutable tree, which the parser builds and the lookup helpers read.
 */
package dev.calvelor.nzb720.service.discovery

internal sealed interface DiscoveryJson {
    data class Object(
        val fields: Map<String, DiscoveryJson>,
    ) : DiscoveryJson

    data class Array(
        val values: List<DiscoveryJson>,
    ) : DiscoveryJson

    data class StringValue(
        val value: String,
    ) : DiscoveryJson

    /**
     * Keeps the number's original text, so callers choose whether to convert it to a long or a
     * double.
     */
    data class NumberValue(
        val raw: String,
    ) : DiscoveryJson

    data class BooleanValue(
        val value: Boolean,
    ) : DiscoveryJson

    data object Null : DiscoveryJson
}
