/*
 * Reads fields from parsed release JSON and XML DOM elements, returning null instead of failing on
 * missing or malformed values. XML lookups accept either a local name or a prefixed name, and drop
 * blank text.
 */
package dev.calvelor.nzb720.service.indexer

import java.time.Instant
import java.time.format.DateTimeFormatter
import org.w3c.dom.Element
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Names are tried in order; numbers yield their text, and any other type is skipped.
 */
fun ReleaseJson.Object.text(vararg names: String): String? =
    names.firstNotNullOfOrNull { name ->
        (fields[name] as? ReleaseJson.Text)?.value
            ?: (fields[name] as? ReleaseJson.Number)?.value
    }

/**
 * Non-integer text such as "12.5" gives null.
 */
fun ReleaseJson.Object.number(vararg names: String): Long? =
    text(*names)?.toLongOrNull()

fun ReleaseJson.Object.array(name: String): List<ReleaseJson> =
    (fields[name] as? ReleaseJson.Array)?.values.orEmpty()

fun List<ReleaseAttribute>.firstValue(vararg names: String): String? =
    firstOrNull { attribute -> names.any { it.equals(attribute.name, ignoreCase = true) } }?.value

internal fun NodeList.asElements(): List<Element> =
    (0 until length).mapNotNull { item(it) as? Element }

internal fun Element.childElements(localName: String): List<Element> =
    childNodes.asElements().filter { it.localName == localName || it.nodeName.substringAfter(':') == localName }

internal fun Element.firstText(localName: String): String? =
    childElements(localName).firstOrNull()?.textContent?.trim()?.takeIf(String::isNotBlank)

internal fun Element.attribute(name: String): String? =
    getAttribute(name).takeIf(String::isNotBlank)
        ?: attributes
            .asSequence()
            .firstOrNull { it.nodeName.substringAfter(':') == name }
            ?.nodeValue
            ?.takeIf(String::isNotBlank)

private fun NamedNodeMap.asSequence(): Sequence<Node> =
    (0 until length).asSequence().map(::item)

internal fun String.toRfc1123InstantOrNull(): Instant? =
    runCatching { DateTimeFormatter.RFC_1123_DATE_TIME.parse(this, Instant::from) }.getOrNull()
