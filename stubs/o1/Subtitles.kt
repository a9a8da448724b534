// Stands in for Media3's extractor.text package (minified o1): the subtitle parser factory and a SubRip parser.
package o1

/** DefaultSubtitleParserFactory: a supports the format, b creates its parser. SubRip only. */
class h_2 {
    /**
     * Accepts SubRip only; Media3's default factory also supports WebVTT, SSA, TTML and other
     * formats.
     */
    fun a(format: y.s_2): Boolean = format.mime == "application/x-subrip"

    fun b(format: y.s_2): r_2 {
        require(a(format)) { "unsupported subtitle format ${format.mime}" }
        return SubripParser()
    }
}

/** SubtitleParser: a parses the data and hands each cue to the consumer. */
interface r_2 {
    fun a(data: ByteArray, offset: Int, length: Int, outputOptions: b_2, output: CueConsumer)
    fun reset() {}

    /** OutputOptions. */
    class b_2 private constructor() {
        companion object {
            /** allCues. */
            @JvmStatic
            fun b(): b_2 = b_2()
        }
    }
}

fun interface CueConsumer {
    fun accept(cues: CuesWithTiming)
}

/** CuesWithTiming: a cues, b start µs, d end µs. */
class CuesWithTiming(@JvmField val a: List<Cue>, @JvmField val b: Long, @JvmField val d: Long)

/** Cue: a text. */
class Cue(@JvmField val a: CharSequence?)

/** SubRip: an optional index line, `hh:mm:ss,mmm --> hh:mm:ss,mmm`, then text lines up to a blank line. */
private class SubripParser : r_2 {
    override fun a(data: ByteArray, offset: Int, length: Int, outputOptions: r_2.b_2, output: CueConsumer) {
        val lines = String(data, offset, length, Charsets.UTF_8).removePrefix("\uFEFF").split("\r\n", "\n", "\r")
        var i = 0
        while (i < lines.size) {
            // Index lines and anything else outside a cue are passed over.
            val timing = TIMING.find(lines[i++]) ?: continue
            val text = StringBuilder()
            while (i < lines.size && lines[i].isNotBlank()) {
                if (text.isNotEmpty()) text.append('\n')
                // Tags are dropped as plain text; Media3's SubRip parser turns HTML tags into
                // styled text and reads {\an} alignment tags.
                text.append(lines[i++].replace(TAGS, ""))
            }
            val g = timing.groupValues
            output.accept(CuesWithTiming(listOf(Cue(text.toString())), micros(g, 1), micros(g, 5)))
        }
    }

    private fun micros(g: List<String>, first: Int): Long =
        ((g[first].toLong() * 3600 + g[first + 1].toLong() * 60 + g[first + 2].toLong()) * 1000 +
            g[first + 3].padEnd(3, '0').toLong()) * 1000

    private companion object {
        val TIMING = Regex("""(\d+):(\d{2}):(\d{2})[,.](\d{1,3})\s*-->\s*(\d+):(\d{2}):(\d{2})[,.](\d{1,3})""")
        val TAGS = Regex("""<[^>]*>|\{\\[^}]*\}""")
    }
}
