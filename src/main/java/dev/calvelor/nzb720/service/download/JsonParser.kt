package dev.calvelor.nzb720.service.download

/**
 * Strict RFC 8259 parser; any malformed input, trailing data included, throws [JsonParseException].
 */
class JsonParser(private val source: String) {
    private var index = 0

    fun parse(): JsonValue {
        val value = parseValue()
        skipWhitespace()
        if (index != source.length) fail("Unexpected trailing data")
        return value
    }

    private fun parseValue(): JsonValue {
        skipWhitespace()
        return when (peek()) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> JsonValue.StringValue(parseString())
            't' -> literal("true", JsonValue.BooleanValue(true))
            'f' -> literal("false", JsonValue.BooleanValue(false))
            'n' -> literal("null", JsonValue.Null)
            '-', in '0'..'9' -> parseNumber()
            else -> fail("Unexpected token")
        }
    }

    private fun parseObject(): JsonValue.Object {
        index += 1
        val fields = linkedMapOf<String, JsonValue>()
        skipWhitespace()
        if (consume('}')) return JsonValue.Object(fields)
        do {
            skipWhitespace()
            if (peek() != '"') fail("Object key must be a string")
            val key = parseString()
            skipWhitespace()
            expect(':')
            fields[key] = parseValue()
            skipWhitespace()
        } while (consume(','))
        expect('}')
        return JsonValue.Object(fields)
    }

    private fun parseArray(): JsonValue.Array {
        index += 1
        val values = mutableListOf<JsonValue>()
        skipWhitespace()
        if (consume(']')) return JsonValue.Array(values)
        do {
            values += parseValue()
            skipWhitespace()
        } while (consume(','))
        expect(']')
        return JsonValue.Array(values)
    }

    private fun parseString(): String {
        index += 1
        val builder = StringBuilder()
        while (true) {
            val char = source.getOrNull(index++) ?: fail("Unterminated string")
            when {
                char == '"' -> return builder.toString()
                char < ' ' -> fail("Control character in string")
                char != '\\' -> builder.append(char)
                else -> builder.append(
                    when (source.getOrNull(index++)) {
                        '"' -> '"'
                        '\\' -> '\\'
                        '/' -> '/'
                        'b' -> '\b'
                        'f' -> '\u000C'
                        'n' -> '\n'
                        'r' -> '\r'
                        't' -> '\t'
                        // Surrogate pairs arrive as two escapes and join up in the builder.
                        'u' -> source.substring(index, minOf(index + 4, source.length)).also { index += 4 }
                            .takeIf { hex -> hex.length == 4 && hex.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' } }
                            ?.toInt(16)?.toChar() ?: fail("Invalid unicode escape")
                        else -> fail("Invalid escape")
                    },
                )
            }
        }
    }

    private fun parseNumber(): JsonValue.NumberValue {
        val match = NUMBER.matchAt(source, index) ?: fail("Invalid number")
        index = match.range.last + 1
        return JsonValue.NumberValue(match.value.toDouble(), match.value)
    }

    private fun literal(text: String, value: JsonValue): JsonValue {
        if (!source.startsWith(text, index)) fail("Invalid literal")
        index += text.length
        return value
    }

    private fun skipWhitespace() {
        while (peek() == ' ' || peek() == '\n' || peek() == '\r' || peek() == '\t') index += 1
    }

    private fun peek(): Char? = source.getOrNull(index)

    private fun consume(char: Char): Boolean = (peek() == char).also { if (it) index += 1 }

    private fun expect(char: Char) {
        if (!consume(char)) fail("Expected '$char'")
    }

    private fun fail(message: String): Nothing = throw JsonParseException("$message at character $index")

    private companion object {
        val NUMBER = Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")
    }
}
