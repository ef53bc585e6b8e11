/*
 * Turns one JSON text into a DiscoveryJson tree by recursive descent and rejects malformed input.
 * Every method shares a single cursor, position: each helper reads from it and moves it past what
 * it accepted, so calls must follow text order. Nesting depth is passed through value and the
 * container readers. Every error goes through fail, which throws with the cursor position.
 */
package dev.calvelor.nzb720.service.discovery

internal class DiscoveryJsonParser(
    private val source: String,
) {
    /**
     * Index of the next unread character; parse never resets it, so an instance is good for one
     * parse only.
     */
    private var position = 0

    fun parse(): DiscoveryJson {
        whitespace()
        val result = value(depth = 0)
        whitespace()
        // Anything left after the value fails here, such as the X in "trueX" or the second digit
        // in "01".
        if (position != source.length) fail("Unexpected trailing data")
        return result
    }

    private fun value(depth: Int): DiscoveryJson {
        // depth counts the enclosing containers, so a scalar nested inside 101 arrays is rejected;
        // this limits how deep the recursion can go.
        if (depth > MAX_DEPTH) fail("JSON nesting is too deep")
        whitespace()
        return when (peek()) {
            '{' -> objectValue(depth + 1)
            '[' -> arrayValue(depth + 1)
            '"' -> DiscoveryJson.StringValue(string())
            't' -> literal("true", DiscoveryJson.BooleanValue(true))
            'f' -> literal("false", DiscoveryJson.BooleanValue(false))
            'n' -> literal("null", DiscoveryJson.Null)
            '-' -> number()
            null -> fail("Unexpected end of JSON")
            else -> if (peek() in '0'..'9') number() else fail("Unexpected token")
        }
    }

    private fun objectValue(depth: Int): DiscoveryJson.Object {
        expect('{')
        whitespace()
        if (consume('}')) return DiscoveryJson.Object(emptyMap())

        // Keeps keys in insertion order.
        val fields = LinkedHashMap<String, DiscoveryJson>()
        while (true) {
            whitespace()
            if (peek() != '"') fail("Object keys must be strings")
            val name = string()
            whitespace()
            expect(':')
            val value = value(depth)
            // put returns the earlier value, which is never null because JSON null is the Null
            // object, so a non-null result means the key is repeated.
            if (fields.put(name, value) != null) fail("Duplicate object key")
            whitespace()
            if (consume('}')) return DiscoveryJson.Object(fields)
            expect(',')
        }
    }

    private fun arrayValue(depth: Int): DiscoveryJson.Array {
        expect('[')
        whitespace()
        if (consume(']')) return DiscoveryJson.Array(emptyList())

        val values = ArrayList<DiscoveryJson>()
        while (true) {
            values += value(depth)
            whitespace()
            if (consume(']')) return DiscoveryJson.Array(values)
            expect(',')
        }
    }

    private fun string(): String {
        expect('"')
        val builder = StringBuilder()
        while (true) {
            val character = take() ?: fail("Unterminated string")
            if (character == '"') return builder.toString()
            if (character == '\\') {
                builder.append(escape())
            } else {
                // Raw characters below 0x20, such as a literal newline, must be escaped.
                if (character.code < 0x20) fail("Control character in string")
                builder.append(character)
            }
        }
    }

    private fun escape(): Char =
        when (val escaped = take() ?: fail("Unterminated escape")) {
            '"' -> '"'
            '\\' -> '\\'
            '/' -> '/'
            'b' -> '\b'
            'f' -> '\u000C'
            'n' -> '\n'
            'r' -> '\r'
            't' -> '\t'
            'u' -> unicode()
            else -> fail("Invalid escape")
        }

    private fun unicode(): Char {
        val hex = buildString {
            repeat(4) { append(take() ?: fail("Incomplete unicode escape")) }
        }
        // Four hex digits give one UTF-16 unit, so a surrogate pair arrives as two escapes and two
        // Chars.
        return hex.toIntOrNull(16)?.toChar() ?: fail("Invalid unicode escape")
    }

    private fun number(): DiscoveryJson.NumberValue {
        val start = position
        consume('-')
        // A leading 0 ends the integer part, so "[012]" reads "0" and then fails at the 1 when
        // expecting a comma.
        if (peek() == '0') {
            position += 1
        } else {
            if (peek() !in '1'..'9') fail("Invalid number")
            while (peek() in '0'..'9') position += 1
        }
        // A dot or an exponent must be followed by a digit, so "1." and "1e" fail.
        if (consume('.')) {
            if (peek() !in '0'..'9') fail("Invalid number fraction")
            while (peek() in '0'..'9') position += 1
        }
        if (peek() == 'e' || peek() == 'E') {
            position += 1
            if (peek() == '+' || peek() == '-') position += 1
            if (peek() !in '0'..'9') fail("Invalid number exponent")
            while (peek() in '0'..'9') position += 1
        }
        return DiscoveryJson.NumberValue(source.substring(start, position))
    }

    private fun literal(expected: String, result: DiscoveryJson): DiscoveryJson {
        // Compares the whole word, so "nul" or "tru" fails instead of reading past the end.
        if (!source.regionMatches(position, expected, 0, expected.length, ignoreCase = false)) {
            fail("Invalid literal")
        }
        position += expected.length
        return result
    }

    private fun whitespace() {
        while (peek()?.isWhitespace() == true) position += 1
    }

    private fun expect(character: Char) {
        if (!consume(character)) fail("Expected '$character'")
    }

    private fun consume(character: Char): Boolean {
        if (peek() != character) return false
        position += 1
        return true
    }

    private fun peek(): Char? = source.getOrNull(position)

    /**
     * Advances even at the end of the input, where it returns null.
     */
    private fun take(): Char? = source.getOrNull(position++)

    /**
     * Returns Nothing, so calls can serve as expressions in elvis and when branches.
     */
    private fun fail(message: String): Nothing {
        throw DiscoveryJsonException("$message at character $position")
    }

    private companion object {
        private const val MAX_DEPTH = 100
    }
}
