/*
 * Recursive-descent JSON reader that walks source once with a single cursor, index, which every
 * helper advances. parse reads one value and then rejects anything but trailing whitespace.
 * parseValue dispatches on the first character to the object, array, string, literal or number
 * reader, and the container readers recurse through parseValue for nested values. Every error goes
 * through fail, which reports the cursor position. The cursor is never reset, so an instance
 * serves one parse call.
 */
package dev.calvelor.nzb720.service.media

internal class MediaJsonParser(private val source: String) {
    private var index = 0

    internal fun parse(): MediaJsonValue {
        skipWhitespace()
        val value = parseValue()
        skipWhitespace()
        if (index != source.length) fail("Unexpected trailing data")
        return value
    }

    private fun parseValue(): MediaJsonValue {
        if (index >= source.length) fail("Unexpected end of JSON")
        return when (source[index]) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> MediaJsonValue.StringValue(parseString())
            't' -> parseLiteral("true", MediaJsonValue.BooleanValue(true))
            'f' -> parseLiteral("false", MediaJsonValue.BooleanValue(false))
            'n' -> parseLiteral("null", MediaJsonValue.Null)
            '-', in '0'..'9' -> parseNumber()
            else -> fail("Unexpected token")
        }
    }

    private fun parseObject(): MediaJsonValue.Object {
        expect('{')
        skipWhitespace()
        val fields = linkedMapOf<String, MediaJsonValue>()
        if (consume('}')) return MediaJsonValue.Object(fields)
        while (true) {
            skipWhitespace()
            // Whitespace after a comma is already skipped, so a trailing comma such as {"a":1,}
            // fails here on the closing brace.
            if (peek() != '"') fail("Object key must be a string")
            val key = parseString()
            skipWhitespace()
            expect(':')
            skipWhitespace()
            // The value is parsed before put runs, and put returns the earlier value for a
            // repeated key, so a duplicate is rejected after its value is read rather than
            // overwriting the first.
            if (fields.put(key, parseValue()) != null) fail("Duplicate object key $key")
            skipWhitespace()
            if (consume('}')) return MediaJsonValue.Object(fields)
            expect(',')
            skipWhitespace()
        }
    }

    private fun parseArray(): MediaJsonValue.Array {
        expect('[')
        skipWhitespace()
        val values = mutableListOf<MediaJsonValue>()
        if (consume(']')) return MediaJsonValue.Array(values)
        while (true) {
            // A trailing comma such as [1,] fails inside parseValue, which sees ']' as an
            // unexpected token.
            values += parseValue()
            skipWhitespace()
            if (consume(']')) return MediaJsonValue.Array(values)
            expect(',')
            skipWhitespace()
        }
    }

    private fun parseString(): String {
        expect('"')
        val builder = StringBuilder()
        while (index < source.length) {
            // index moves past ch before dispatch, so parseEscape starts at the character after
            // the backslash.
            val ch = source[index++]
            when (ch) {
                '"' -> return builder.toString()
                '\\' -> builder.append(parseEscape())
                in '\u0000'..'\u001F' -> fail("Control character in string")
                else -> builder.append(ch)
            }
        }
        fail("Unterminated string")
    }

    private fun parseEscape(): Char =
        when (nextCharacter()) {
            '"' -> '"'
            '\\' -> '\\'
            '/' -> '/'
            'b' -> '\b'
            'f' -> '\u000C'
            'n' -> '\n'
            'r' -> '\r'
            't' -> '\t'
            'u' -> parseUnicodeEscape()
            else -> fail("Invalid escape")
        }

    private fun parseUnicodeEscape(): Char {
        if (index + 4 > source.length) fail("Incomplete unicode escape")
        val hex = source.substring(index, index + 4)
        if (!hex.all(::isHexDigit)) fail("Invalid unicode escape")
        index += 4
        // Each escape becomes one UTF-16 unit, so a surrogate pair arrives as two escapes appended
        // in turn, and a lone surrogate is kept as is.
        return hex.toInt(16).toChar()
    }

    private fun isHexDigit(ch: Char): Boolean =
        ch in '0'..'9' || ch in 'a'..'f' || ch in 'A'..'F'

    private fun parseNumber(): MediaJsonValue.NumberValue {
        val start = index
        consume('-')
        // A leading zero ends the integer part, so 012 reads 0 and the caller then fails on the 1.
        if (!consume('0')) {
            if (peek()?.let { it in '1'..'9' } != true) fail("Invalid number")
            while (peek()?.let { it in '0'..'9' } == true) index += 1
        }
        if (consume('.')) {
            if (peek()?.let { it in '0'..'9' } != true) fail("Invalid number fraction")
            while (peek()?.let { it in '0'..'9' } == true) index += 1
        }
        if (peek() == 'e' || peek() == 'E') {
            index += 1
            if (peek() == '+' || peek() == '-') index += 1
            if (peek()?.let { it in '0'..'9' } != true) fail("Invalid number exponent")
            while (peek()?.let { it in '0'..'9' } == true) index += 1
        }
        val raw = source.substring(start, index)
        // raw keeps the validated source text for exact reads; 1e400 becomes Infinity rather than
        // failing.
        return MediaJsonValue.NumberValue(raw.toDoubleOrNull() ?: fail("Invalid number"), raw)
    }

    private fun <T : MediaJsonValue> parseLiteral(literal: String, result: T): T {
        // regionMatches is false when the literal would run past the end, so a truncated tru fails
        // here without indexing out of range.
        if (!source.regionMatches(index, literal, 0, literal.length)) fail("Invalid literal")
        index += literal.length
        return result
    }

    private fun skipWhitespace() {
        while (true) {
            // peek gives null at the end of source, which falls to else and stops the loop.
            when (peek()) {
                ' ', '\n', '\r', '\t' -> index += 1
                else -> return
            }
        }
    }

    private fun expect(expected: Char) {
        if (!consume(expected)) fail("Expected '$expected'")
    }

    private fun consume(expected: Char): Boolean {
        if (peek() != expected) return false
        index += 1
        return true
    }

    private fun peek(): Char? = source.getOrNull(index)

    private fun nextCharacter(): Char = source.getOrNull(index++) ?: fail("Incomplete escape")

    /**
     * The reported position is the zero-based cursor offset at the moment of failure.
     */
    private fun fail(message: String): Nothing =
        throw MediaJsonParseException("$message at character $index")
}
