/*
 * Shared indexer helpers that map search types to query type names, read loosely typed JSON
 * values, turn detail bodies into short redacted text, and read streams up to a byte limit.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.security.DefaultDiagnosticRedactor
import java.io.ByteArrayOutputStream
import java.io.InputStream

internal fun ReleaseSearchType.newznabType(): String = when (this) {
    ReleaseSearchType.SEARCH -> "search"
    ReleaseSearchType.TV -> "tvsearch"
    ReleaseSearchType.MOVIE -> "movie"
}

internal fun ReleaseSearchType.prowlarrType(): String = when (this) {
    ReleaseSearchType.SEARCH -> "search"
    ReleaseSearchType.TV -> "tvsearch"
    ReleaseSearchType.MOVIE -> "movie"
}

/**
 * Returns the first listed field that yields a boolean. Text is true only for "true" in any case
 * or for "1", and a number is true unless its text is exactly "0".
 */
internal fun ReleaseJson.Object.boolean(vararg names: String): Boolean? = names.firstNotNullOfOrNull { name ->
    when (val value = fields[name]) {
        is ReleaseJson.Flag -> value.value
        is ReleaseJson.Text -> value.value.equals("true", true) || value.value == "1"
        is ReleaseJson.Number -> value.value != "0"
        else -> null
    }
}

internal fun ReleaseJson.textValue(): String? = when (this) {
    is ReleaseJson.Text -> value
    is ReleaseJson.Number -> value
    is ReleaseJson.Flag -> value.toString()
    else -> null
}

/**
 * Strips control characters other than newline and tab, redacts the text, then cuts it to 4,000
 * characters.
 */
internal fun safeDetailText(bytes: ByteArray): String {
    val decoded = bytes.toString(Charsets.UTF_8)
        .filter { it == '\n' || it == '\t' || !it.isISOControl() }
        .let(DefaultDiagnosticRedactor::redact)
        .take(4_000)
    return decoded.ifBlank { "The indexer returned an empty detail response." }
}

internal fun InputStream.readAtMost(limit: Int): ByteArray = ByteArrayOutputStream(minOf(limit, 8192)).let { out ->
    val data = ByteArray(8192)
    var total = 0
    while (true) {
        val read = read(data)
        if (read < 0) break
        total += read
        // The check runs after each chunk is counted, so exactly limit bytes succeed and one more
        // byte throws.
        require(total <= limit) { "Response exceeded limit" }
        out.write(data, 0, read)
    }
    out.toByteArray()
}
