// Part of the console that stands for the Flutter (Dart) side: reads and writes JSON.
package console

/** A small JSON reader and writer for the console's arguments, replies and events. */
object Json {
    fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        reader.skipSpace()
        require(reader.pos == text.length) { "trailing text at ${reader.pos}" }
        return value
    }

    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        // Any value of a type not listed below is written as the string of its toString(), where
        // Dart's jsonEncode calls its toJson() and throws a JsonUnsupportedObjectError if there is
        // none.
        when (value) {
            null -> out.append("null")
            is Boolean, is Int, is Long, is Short, is Byte -> out.append(value)
            is Double, is Float -> {
                val d = value.toDouble()
                // NaN and the infinities become null here, while Dart's jsonEncode throws a
                // JsonUnsupportedObjectError for them.
                out.append(if (d.isNaN() || d.isInfinite()) "null" else value.toString())
            }
            is Number -> out.append(value)
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((k, v) in value) {
                    if (!first) out.append(',')
                    first = false
                    // A key that is not a String is written through toString(), while jsonEncode
                    // refuses a map with such keys.
                    string(k.toString(), out)
                    out.append(':')
                    write(v, out)
                }
                out.append('}')
            }
            is Iterable<*> -> list(value.toList(), out)
            is Array<*> -> list(value.toList(), out)
            is LongArray -> list(value.toList(), out)
            is IntArray -> list(value.toList(), out)
            is ByteArray -> list(value.toList(), out)
            is DoubleArray -> list(value.toList(), out)
            else -> string(value.toString(), out)
        }
    }

    private fun list(values: List<Any?>, out: StringBuilder) {
        out.append('[')
        values.forEachIndexed { i, v ->
            if (i > 0) out.append(',')
            write(v, out)
        }
        out.append(']')
    }

    private fun string(s: String, out: StringBuilder) {
        out.append('"')
        for (c in s) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append(String.format("\\u%04x", c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(val s: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < s.length && s[pos].isWhitespace()) pos++
        }

        fun value(): Any? {
            skipSpace()
            require(pos < s.length) { "unexpected end" }
            return when (val c = s[pos]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c.isDigit()) number() else throw IllegalArgumentException("unexpected '$c' at $pos")
            }
        }

        private fun word(w: String, v: Any?): Any? {
            require(s.startsWith(w, pos)) { "bad literal at $pos" }
            pos += w.length
            return v
        }

        private fun number(): Any {
            val start = pos
            while (pos < s.length && (s[pos].isDigit() || s[pos] in "+-.eE")) pos++
            val t = s.substring(start, pos)
            if (t.any { it in ".eE" }) return t.toDouble()
            val n = t.toLongOrNull() ?: return t.toDouble()
            return if (n in Int.MIN_VALUE..Int.MAX_VALUE) n.toInt() else n
        }

        private fun string(): String {
            val out = StringBuilder()
            pos++
            while (true) {
                require(pos < s.length) { "unterminated string" }
                val c = s[pos++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> {
                        // An escape letter that JSON does not define is kept as that letter, where
                        // Dart's jsonDecode throws a FormatException.
                        when (val e = s[pos++]) {
                            'n' -> out.append('\n')
                            't' -> out.append('\t')
                            'r' -> out.append('\r')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'u' -> {
                                out.append(s.substring(pos, pos + 4).toInt(16).toChar())
                                pos += 4
                            }
                            else -> out.append(e)
                        }
                    }
                    else -> out.append(c)
                }
            }
        }

        private fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            pos++
            skipSpace()
            if (s.getOrNull(pos) == ']') return list.also { pos++ }
            while (true) {
                list.add(value())
                skipSpace()
                when (s.getOrNull(pos++)) {
                    ',' -> continue
                    ']' -> return list
                    else -> throw IllegalArgumentException("expected , or ] at ${pos - 1}")
                }
            }
        }

        private fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            pos++
            skipSpace()
            if (s.getOrNull(pos) == '}') return map.also { pos++ }
            while (true) {
                skipSpace()
                require(s.getOrNull(pos) == '"') { "expected a key at $pos" }
                val key = string()
                skipSpace()
                require(s.getOrNull(pos++) == ':') { "expected : at ${pos - 1}" }
                map[key] = value()
                skipSpace()
                when (s.getOrNull(pos++)) {
                    ',' -> continue
                    '}' -> return map
                    else -> throw IllegalArgumentException("expected , or } at ${pos - 1}")
                }
            }
        }
    }
}
