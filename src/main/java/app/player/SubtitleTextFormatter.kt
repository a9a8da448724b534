/*
 * Repairs right-to-left subtitle lines whose punctuation sits at the wrong edge.
 * isRtlSubtitleBlock judges a whole block by counting lines with leading word-like punctuation
 * against lines with trailing text. cleanSubtitle takes that verdict for each line, splits the
 * line into lead, core and trail with splitEdges, and rebuilds it. Lines that are not mostly
 * right-to-left are returned unchanged.
 */
package app.player

object SubtitleTextFormatter {

    /**
     * Unicode bidi controls: directional marks, embeddings, overrides and isolates.
     */
    private val INVISIBLE_MARKS = setOf(
        '\u200E',
        '\u200F',
        '\u061C',
        '\u202A',
        '\u202B',
        '\u202C',
        '\u202D',
        '\u202E',
        '\u2066',
        '\u2067',
        '\u2068',
        '\u2069',
    )

    private const val PUNCTUATION = ".!?,،؛;:…"
    private const val TRAIL_PUNCTUATION = ".!?,،؛;:…؟-–—"
    private const val SPEAKER_MARKERS = "-–—"

    /** Leading punctuation, core text and trailing punctuation of a line. */
    private class TextEdges(
        val lead: String,
        val core: String,
        val trail: String,
    )

    /**
     * Strips bidi control marks and, for right-to-left lines, moves leading punctuation
     * to the end and trailing speaker dashes to the front.
     */
    fun cleanSubtitle(raw: String, isRtlBlock: Boolean): String {
        val clean = raw.filterNot { it in INVISIBLE_MARKS }.trim()
        /**
         * The raw line is returned, bidi marks included, when the line is not mostly
         * right-to-left.
         */
        if (!isRtlDominant(clean)) return raw

        val parts = splitEdges(clean)
        if (parts.core.isEmpty()) return clean

        val leadHasWords = hasWordContent(parts.lead)
        val trailHasContent = hasSpokenText(parts.trail)
        /**
         * Text after the core with no leading words means the line is already in reading order.
         */
        if (trailHasContent && !leadHasWords) return clean

        val moveLeadToEnd = parts.lead.isNotEmpty() && (leadHasWords || isRtlBlock)

        var text = parts.trail.trim()
        var moved = ""
        if (isRtlBlock || leadHasWords) {
            // Trailing speaker dashes move to the front. For example, with W a right-to-left word,
            // ".W -" has lead ".", core "W" and trail " -", and it becomes "- W.".
            var cut = text.length
            while (cut > 0 && (text[cut - 1] in SPEAKER_MARKERS || text[cut - 1] == ' ')) cut--
            val tail = text.substring(cut).replace(" ", "")
            if (tail.isNotEmpty()) {
                moved = tail.trimStart()
                text = text.substring(0, cut).trim()
            }
        }

        if (!moveLeadToEnd && moved.isEmpty()) return clean

        val out = StringBuilder()
        if (moved.isNotEmpty()) out.append(moved).append(' ')
        out.append(parts.core).append(text)
        if (moveLeadToEnd) out.append(parts.lead.trimStart())
        return out.toString()
    }

    fun isRtlDominant(text: String): Boolean {
        var rtl = 0
        var ltr = 0
        for (c in text) {
            when {
                c.isRtlChar() -> rtl++
                c.isLatinChar() -> ltr++
            }
        }
        // Ties count as right-to-left. Characters that are neither right-to-left nor Latin, such
        // as digits, are ignored.
        return rtl > 0 && rtl >= ltr
    }

    /** True when at least two right-to-left lines carry leading punctuation and they outnumber those with trailing text. */
    fun isRtlSubtitleBlock(lines: Iterable<String>): Boolean {
        var withLead = 0
        var withTrail = 0
        for (line in lines) {
            val clean = line.filterNot { it in INVISIBLE_MARKS }.trim()
            if (!isRtlDominant(clean)) continue
            val parts = splitEdges(clean)
            if (parts.core.isEmpty()) continue
            when {
                // Each line is counted at most once, and a leading match wins over a trailing one.
                hasWordContent(parts.lead) -> withLead++
                hasSpokenText(parts.trail) -> withTrail++
            }
        }
        return withLead >= 2 && withLead > withTrail
    }

    private fun splitEdges(text: String): TextEdges {
        var start = 0
        var end = text.length
        // Dashes and '؟' are trimmed only from the end, so a leading dash stays part of the core.
        while (start < end && (text[start] in PUNCTUATION || text[start] == ' ')) start++
        while (end > start && (text[end - 1] in TRAIL_PUNCTUATION || text[end - 1] == ' ')) end--
        return TextEdges(
            text.substring(0, start).replace(" ", ""),
            text.substring(start, end).trim(),
            text.substring(end),
        )
    }

    private fun hasWordContent(value: String): Boolean =
        value.isNotEmpty() && !value.isPunctuationOnly()

    private fun hasSpokenText(value: String): Boolean =
        value.filterNot { it in "-–—؟" || it == ' ' }.let { it.isNotEmpty() && !it.isPunctuationOnly() }

    private fun String.isPunctuationOnly() =
        isNotEmpty() && all { it == '.' || it == '…' } && (length > 1 || this == "…")

    private fun Char.isRtlChar() =
        this in '\u0590'..'\u08FF' || this in '\uFB1D'..'\uFDFF' || this in '\uFE70'..'\uFEFC'

    private fun Char.isLatinChar() =
        this in 'A'..'Z' || this in 'a'..'z' || this in '\u00C0'..'\u024F'
}
