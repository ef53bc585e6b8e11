/*
 * Parses text with a new parser on each call and reads the resulting tree by field name. The root
 * must be an object, while missing or mistyped fields read as null or as an empty list.
 */
@file:JvmName("DiscoveryJsonKt")

package dev.calvelor.nzb720.service.discovery

internal fun parseDiscoveryJson(source: String): DiscoveryJson =
    DiscoveryJsonParser(source).parse()

internal fun DiscoveryJson.objectValue(label: String): DiscoveryJson.Object =
    this as? DiscoveryJson.Object ?: throw DiscoveryJsonException("Expected an object for $label")

/**
 * Numbers yield their raw text, so a quoted "12" and a bare 12 both give "12"; every other kind
 * gives null.
 */
internal fun DiscoveryJson.Object.string(name: String): String? =
    when (val value = fields[name]) {
        is DiscoveryJson.StringValue -> value.value
        is DiscoveryJson.NumberValue -> value.raw
        else -> null
    }

/**
 * Text such as "1.5" or "1e3" gives null here, though double reads "1e3" as 1000.0.
 */
internal fun DiscoveryJson.Object.long(name: String): Long? = string(name)?.toLongOrNull()

internal fun DiscoveryJson.Object.double(name: String): Double? = string(name)?.toDoubleOrNull()

internal fun DiscoveryJson.Object.boolean(name: String): Boolean? =
    (fields[name] as? DiscoveryJson.BooleanValue)?.value

internal fun DiscoveryJson.Object.objectValue(name: String): DiscoveryJson.Object? =
    fields[name] as? DiscoveryJson.Object

internal fun DiscoveryJson.Object.array(name: String): List<DiscoveryJson> =
    (fields[name] as? DiscoveryJson.Array)?.values.orEmpty()
