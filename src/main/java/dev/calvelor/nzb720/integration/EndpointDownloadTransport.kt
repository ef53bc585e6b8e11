package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.service.download.DownloadTransportResult
import java.net.URI
import java.util.Locale

internal fun failure(kind: FailureKind, message: String): DownloadTransportResult.Failure =
    DownloadTransportResult.Failure(ServiceFailure(kind, message))

internal fun Map<String, String>.toCookieHeader(): String =
    entries.joinToString(separator = "; ") { (name, value) -> "$name=$value" }

internal fun URI.withQuery(name: String, value: String): URI =
    URI.create("${toASCIIString()}${if (rawQuery.isNullOrEmpty()) "?" else "&"}$name=${value.rfc3986()}")

private fun String.rfc3986(): String = buildString {
    val bytes = toByteArray(Charsets.UTF_8)
    for (byte in bytes) {
        // Masks to 0..255 so bytes of multi-byte UTF-8 characters are not negative.
        val value = byte.toInt() and 0xff
        val character = value.toChar()
        // Only ASCII letters, digits and "-._~" stay literal; e.g. "a b" becomes "a%20b" and "é"
        // becomes "%C3%A9".
        if ((value < 0x80 && character.isLetterOrDigit()) || character in "-._~") {
            append(character)
        } else {
            append('%')
            // Pads to two hex digits, e.g. byte 0x0A becomes "%0A".
            append(value.toString(16).uppercase(Locale.ROOT).padStart(2, '0'))
        }
    }
}

/**
 * Form encoding: space becomes "+", "*" stays literal and "~" is escaped, unlike rfc3986.
 */
internal fun ByteArray.formEncoded(): String = buildString {
    for (byte in this@formEncoded) {
        val value = byte.toInt() and 0xff
        val character = value.toChar()
        when {
            (value < 0x80 && character.isLetterOrDigit()) || character in "-._*" -> append(character)
            character == ' ' -> append('+')
            else -> {
                append('%')
                append(value.toString(16).uppercase(Locale.ROOT).padStart(2, '0'))
            }
        }
    }
}

/**
 * Replaces the top-level params element at parameterIndex, which must be a literal null, with the
 * password as a JSON string; throws IllegalArgumentException otherwise.
 */
internal fun substituteJsonRpcPassword(body: ByteArray, parameterIndex: Int, password: ByteArray): ByteArray {
    require(parameterIndex >= 0) { "JSON-RPC parameter index is invalid" }
    val text = body.toString(Charsets.UTF_8)
    val paramsMarker = Regex("\"params\"\\s*:").find(text)
        ?: throw IllegalArgumentException("JSON-RPC params are missing")
    val arrayStart = text.indexOf('[', startIndex = paramsMarker.range.last + 1).takeIf { it >= 0 }
        ?: throw IllegalArgumentException("JSON-RPC params are malformed")
    var index = arrayStart + 1
    var currentParameter = 0
    var tokenStart = index
    var inString = false
    var escaped = false
    var nestedDepth = 0

    // Walks the top-level params array, skipping strings and nested values, to find the requested element.
    while (index < text.length) {
        val character = text[index]
        if (inString) {
            if (escaped) {
                escaped = false
            } else if (character == '\\') {
                escaped = true
            } else if (character == '"') {
                inString = false
            }
        } else {
            when (character) {
                '"' -> inString = true
                '[', '{' -> nestedDepth++
                ']', '}' -> {
                    // A closing bracket at depth zero ends the params array, so the last element
                    // ends here.
                    if (character == ']' && nestedDepth == 0) {
                        if (currentParameter == parameterIndex) {
                            return replaceJsonNull(text, tokenStart, index, password)
                        }
                        break
                    }
                    // An unmatched closing bracket or brace inside params is rejected.
                    if (--nestedDepth < 0) throw IllegalArgumentException("JSON-RPC params are malformed")
                }
                ',' -> if (nestedDepth == 0) {
                    if (currentParameter == parameterIndex) {
                        return replaceJsonNull(text, tokenStart, index, password)
                    }
                    currentParameter++
                    tokenStart = index + 1
                }
            }
        }
        index++
    }
    // Reached when the array has fewer elements than parameterIndex + 1 or is never closed.
    throw IllegalArgumentException("JSON-RPC password placeholder is missing")
}

private fun replaceJsonNull(text: String, start: Int, end: Int, password: ByteArray): ByteArray {
    if (text.substring(start, end).trim() != "null") {
        throw IllegalArgumentException("JSON-RPC password placeholder must be null")
    }
    val value = password.toString(Charsets.UTF_8)
    // Backslash must be escaped first, or the backslashes added for quotes and controls would be
    // doubled.
    val escaped = value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\b", "\\b")
        .replace("\u000C", "\\f")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t")
    // Any control character still below space after escaping cannot be written here and is
    // refused.
    if (escaped.any { it < ' ' }) {
        throw IllegalArgumentException("Credential contains unsupported control characters")
    }
    return (text.substring(0, start) + "\"" + escaped + "\"" + text.substring(end)).toByteArray(Charsets.UTF_8)
}
