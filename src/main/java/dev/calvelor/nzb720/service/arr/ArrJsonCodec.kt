package dev.calvelor.nzb720.service.arr

/**
 * Reads and writes the JSON bodies that the Arr family sends and accepts.
 *
 * Object fields keep their source order and numbers keep their raw text, so a value read and
 * written back (an edited profile, a movie sent with PUT) carries every server field unchanged.
 */
internal object ArrJsonCodec {
    private const val MAX_DEPTH = 100

    /**
     * The whole input must be one value; anything after it except whitespace is rejected with
     * ArrJsonException.
     */
    fun decode(source: String): ArrJson = Parser(source).parse()

    fun encode(value: ArrJson): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: ArrJson, out: StringBuilder) {
        when (value) {
            is ArrJson.Object -> {
                out.append('{')
                value.fields.entries.forEachIndexed { index, (name, field) ->
                    if (index > 0) out.append(',')
                    writeString(name, out)
                    out.append(':')
                    write(field, out)
                }
                out.append('}')
            }
            is ArrJson.Array -> {
                out.append('[')
                value.values.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    write(item, out)
                }
                out.append(']')
            }
            is ArrJson.StringValue -> writeString(value.value, out)
            // The raw text is written back as read, so large ids and decimals keep every digit.
            is ArrJson.NumberValue -> out.append(value.raw)
            is ArrJson.BooleanValue -> out.append(value.value)
            ArrJson.Null -> out.append("null")
        }
    }

    private fun writeString(value: String, out: StringBuilder) {
        out.append('"')
        for (character in value) {
            when (character) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                // Other control characters cannot stand raw inside a JSON string.
                else -> if (character.code < 0x20) {
                    out.append("\\u").append(character.code.toString(16).padStart(4, '0'))
                } else {
                    out.append(character)
                }
            }
        }
        out.append('"')
    }

    private class Parser(
        private val source: String,
    ) {
        private var position = 0

        fun parse(): ArrJson {
            val result = value(depth = 0)
            whitespace()
            if (position != source.length) fail("Unexpected trailing data")
            return result
        }

        private fun value(depth: Int): ArrJson {
            // Deeply nested input fails as a parse error instead of overflowing the stack.
            if (depth > MAX_DEPTH) fail("JSON nesting is too deep")
            whitespace()
            return when (val next = peek()) {
                '{' -> objectValue(depth + 1)
                '[' -> arrayValue(depth + 1)
                '"' -> ArrJson.StringValue(string())
                't' -> literal("true", ArrJson.BooleanValue(true))
                'f' -> literal("false", ArrJson.BooleanValue(false))
                'n' -> literal("null", ArrJson.Null)
                null -> fail("Unexpected end of JSON")
                else -> if (next == '-' || next in '0'..'9') number() else fail("Unexpected token")
            }
        }

        private fun objectValue(depth: Int): ArrJson.Object {
            expect('{')
            whitespace()
            val fields = LinkedHashMap<String, ArrJson>()
            if (consume('}')) return ArrJson.Object(fields)
            while (true) {
                whitespace()
                if (peek() != '"') fail("Object keys must be strings")
                val name = string()
                whitespace()
                expect(':')
                // A repeated key keeps the last value, as the servers' own serializers read it.
                fields[name] = value(depth)
                whitespace()
                if (consume('}')) return ArrJson.Object(fields)
                expect(',')
            }
        }

        private fun arrayValue(depth: Int): ArrJson.Array {
            expect('[')
            whitespace()
            val values = ArrayList<ArrJson>()
            if (consume(']')) return ArrJson.Array(values)
            while (true) {
                values += value(depth)
                whitespace()
                if (consume(']')) return ArrJson.Array(values)
                expect(',')
            }
        }

        private fun string(): String {
            expect('"')
            val builder = StringBuilder()
            while (true) {
                val character = take() ?: fail("Unterminated string")
                when {
                    character == '"' -> return builder.toString()
                    character == '\\' -> builder.append(escape())
                    character.code < 0x20 -> fail("Control character in string")
                    else -> builder.append(character)
                }
            }
        }

        private fun escape(): Char =
            when (take() ?: fail("Unterminated escape")) {
                '"' -> '"'
                '\\' -> '\\'
                '/' -> '/'
                'b' -> '\b'
                'f' -> '\u000C'
                'n' -> '\n'
                'r' -> '\r'
                't' -> '\t'
                // Each escape gives one UTF-16 unit; surrogate pairs arrive as two escapes.
                'u' -> {
                    val hex = buildString { repeat(4) { append(take() ?: fail("Incomplete unicode escape")) } }
                    if (hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) hex.toInt(16).toChar() else fail("Invalid unicode escape")
                }
                else -> fail("Invalid escape")
            }

        private fun number(): ArrJson.NumberValue {
            val start = position
            consume('-')
            // A leading zero stands alone, so "01" fails as trailing data.
            if (!consume('0')) {
                if (peek() !in '1'..'9') fail("Invalid number")
                digits()
            }
            if (consume('.')) {
                if (peek() !in '0'..'9') fail("Invalid number fraction")
                digits()
            }
            if (consume('e') || consume('E')) {
                if (!consume('+')) consume('-')
                if (peek() !in '0'..'9') fail("Invalid number exponent")
                digits()
            }
            return ArrJson.NumberValue(source.substring(start, position))
        }

        private fun digits() {
            while (peek() in '0'..'9') position += 1
        }

        private fun literal(expected: String, result: ArrJson): ArrJson {
            if (!source.startsWith(expected, position)) fail("Invalid literal")
            position += expected.length
            return result
        }

        private fun whitespace() {
            while (peek().let { it == ' ' || it == '\n' || it == '\r' || it == '\t' }) position += 1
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

        private fun take(): Char? = source.getOrNull(position++)

        private fun fail(message: String): Nothing = throw ArrJsonException("$message at character $position")
    }
}
