package app.player

import android.os.Handler
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loads the subtitle tracks of one player session on a background thread, parses them into
 * time-sorted cues and emits the text active at the current playback position.
 *
 * Dual display: [select] takes an optional secondary track; its text is emitted next to the
 * primary text, minus the lines the primary track already shows.
 */
class SubtitleController(
    private val handler: Handler,
    private val position: () -> Long,
    private val playing: () -> Boolean,
    private val emit: (Map<String, Any>) -> Unit,
) {
    companion object {
        // Hard ceiling on a single subtitle body.
        private const val MAX_SUBTITLE_BYTES = 4 * 1024 * 1024
        private const val SUBTITLE_READ_BUFFER = 16 * 1024
        private const val MIME_SUBRIP = "application/x-subrip"

        // Marker the media library uses for a time that is not set.
        internal const val TIME_UNSET = -9223372036854775807L

        private fun newThread(r: Runnable) = Thread(r, "MovizSubtitles").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    }

    private class SubtitleEntry(val url: String, val mime: String)

    internal class Cue(val start: Long, val end: Long, val text: String)

    private class ParsedSubtitles(
        val starts: LongArray,
        val ends: LongArray,
        val texts: Array<String>,
        val maxDurationMs: Long,
    )

    private var dataSourceFactory: d0.f_2.a_2? = null

    @Volatile
    private var generation = 0
    private var released = false

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { newThread(it) }
    private var entries: List<SubtitleEntry> = emptyList()
    private val loaded = HashMap<Int, ParsedSubtitles>()
    private val pending = HashSet<Int>()
    private var primaryIndex = -1
    private var secondaryIndex = -1
    private var offsetMs = 0L
    private var lastPrimaryText = ""
    private var lastSecondaryText = ""

    /**
     * Earliest upcoming cue boundary (start or end) seen during the last [update] scan.
     * The tick is scheduled for it, so the text is only re-checked when it can change.
     */
    private var nextChangeTime = Long.MAX_VALUE

    private val tick = Runnable {
        update()
    }

    /**
     * Set the subtitle list and data source for this session.
     *
     * Replaces all existing entries.
     * Call [select] afterward to load specific tracks.
     */
    fun setSubtitles(subtitles: List<*>, factory: d0.f_2.a_2) {
        // Invalidate in-flight loads even for the same URL set (full source rebuild).
        generation++
        handler.removeCallbacks(tick)
        dataSourceFactory = factory
        loaded.clear()
        pending.clear()
        primaryIndex = -1
        secondaryIndex = -1
        lastPrimaryText = ""
        lastSecondaryText = ""
        entries = subtitles.map { s ->
            val map = s as? Map<*, *>
            val url = map?.get("url") as? String ?: ""
            SubtitleEntry(url, guessMime(url, map?.get("mime") as? String))
        }
    }

    /**
     * Append entries to the current list.
     */
    fun appendSubtitles(more: List<*>) {
        if (released || more.isEmpty()) return
        val appended = ArrayList<SubtitleEntry>(entries.size + more.size)
        appended.addAll(entries)
        for (s in more) {
            val map = s as? Map<*, *>
            val url = map?.get("url") as? String ?: ""
            appended.add(SubtitleEntry(url, guessMime(url, map?.get("mime") as? String)))
        }
        entries = appended
    }

    /**
     * Select the tracks to display.
     *
     * Selected tracks that are not loaded yet are fetched and parsed in the background.
     * [offsetMs] shifts cue timing (positive = cues appear later), clamped to ±60 s;
     * null keeps the current offset.
     */
    fun select(primary: Int, secondary: Int, offsetMs: Long?) {
        if (released) return
        primaryIndex = primary.takeIf { it in entries.indices } ?: -1
        secondaryIndex = secondary.takeIf { it in entries.indices }?.takeIf { it != primaryIndex } ?: -1
        if (offsetMs != null) this.offsetMs = offsetMs.coerceIn(-60_000L, 60_000L)
        if (primaryIndex >= 0) scheduleLoad(primaryIndex)
        if (secondaryIndex >= 0) scheduleLoad(secondaryIndex)
        update()
    }

    /**
     * Select the primary subtitle track by [index].
     *
     * Delegates to [select], keeping the current secondary track and offset.
     */
    fun selectPrimary(index: Int) = select(index, secondaryIndex, null)

    fun release() {
        if (released) return
        released = true
        handler.removeCallbacks(tick)
        loaded.clear()
        try {
            executor.shutdownNow()
        } catch (e: Throwable) {
            Log.w("MovizSubtitles", "executor shutdown failed", e)
        }
    }

    /**
     * Emits the text active at the current position when it changed and, while playing,
     * schedules the next check for the next cue boundary.
     */
    fun update() {
        handler.removeCallbacks(tick)
        if (released) return
        val posMs = position() - offsetMs
        nextChangeTime = Long.MAX_VALUE
        val primaryText = if (primaryIndex >= 0) textAt(loaded[primaryIndex], posMs) else ""
        var secondaryText = if (secondaryIndex >= 0) textAt(loaded[secondaryIndex], posMs) else ""
        if (primaryText.isNotEmpty() && secondaryText.isNotEmpty()) {
            secondaryText = subtractLines(secondaryText, primaryText)
        }
        if (primaryText != lastPrimaryText || secondaryText != lastSecondaryText) {
            lastPrimaryText = primaryText
            lastSecondaryText = secondaryText
            emit(mapOf("e" to "cues", "primary" to primaryText, "secondary" to secondaryText, "text" to primaryText))
        }
        if (nextChangeTime != Long.MAX_VALUE && playing()) {
            handler.postDelayed(tick, (nextChangeTime - posMs).coerceIn(20L, 1000L))
        }
    }

    // -------------------------------------------------------------------------
    // Load + parse. Run on the executor thread; `generation` guards staleness.
    // -------------------------------------------------------------------------
    private fun scheduleLoad(index: Int) {
        if (loaded.containsKey(index) || index in pending) return
        val entry = entries.getOrNull(index) ?: return
        val factory = dataSourceFactory ?: return
        val gen = generation
        pending.add(index)
        try {
            executor.execute {
                if (gen != generation) return@execute // session/source changed while queued
                val parsed = try {
                    loadCues(entry, factory, gen)
                } catch (e: Throwable) {
                    if (gen == generation) Log.w(
                        "MovizSubtitles",
                        "subtitle $index failed: ${e::class.java.simpleName} ${e.message}"
                    )
                    null
                }
                handler.post { onLoaded(gen, index, parsed) }
            }
        } catch (e: Throwable) {
            pending.remove(index)
        }
    }

    private fun onLoaded(gen: Int, index: Int, parsed: ParsedSubtitles?) {
        if (released || gen != generation) return
        pending.remove(index)
        if (parsed == null) {
            emit(mapOf("e" to "subError", "index" to index))
            return
        }
        loaded[index] = parsed
        update()
    }

    private fun loadCues(
        entry: SubtitleEntry,
        factory: d0.f_2.a_2,
        gen: Int
    ): ParsedSubtitles? {
        if (entry.url.isEmpty()) return null
        val raw = download(factory, entry.url, gen)
        // Normalize to UTF-8 before parsing.
        val utf8 = decodeToUtf8(raw)
        // Try the guessed format first, then SubRip (or no hint if SubRip was the guess).
        parse(utf8, entry.mime)?.let { return it }
        val alt = if (entry.mime == MIME_SUBRIP) "" else MIME_SUBRIP
        return parse(utf8, alt)
    }

    /** Reads the whole subtitle body, bounded by [MAX_SUBTITLE_BYTES]; stops when the session changes. */
    private fun download(factory: d0.f_2.a_2, url: String, gen: Int): ByteArray {
        val ds = factory.a()
        try {
            ds.m(d0.j_2.b_2().h(toUri(url)).b(1).a())
            val out = ByteArrayOutputStream(64 * 1024)
            val buf = ByteArray(SUBTITLE_READ_BUFFER)
            while (true) {
                if (Thread.currentThread().isInterrupted || gen != generation) throw InterruptedIOException()
                val n = ds.read(buf, 0, buf.size)
                if (n == -1) break // end of input
                out.write(buf, 0, n)
                if (out.size() > MAX_SUBTITLE_BYTES) throw IOException("subtitle larger than $MAX_SUBTITLE_BYTES bytes")
            }
            return out.toByteArray()
        } finally {
            d0.i_2.a(ds)
        }
    }

    /** Normalize to UTF-8 (see [loadCues]): UTF-16 with a BOM is transcoded, a UTF-8 BOM is
     *  stripped, and a body that isn't valid UTF-8 is read as windows-1256 when available. */
    private fun decodeToUtf8(raw: ByteArray): ByteArray {
        if (raw.size >= 2) {
            val b0 = raw[0].toInt() and 0xFF
            val b1 = raw[1].toInt() and 0xFF
            if ((b0 == 0xFF && b1 == 0xFE) || (b0 == 0xFE && b1 == 0xFF)) {
                return String(raw, Charsets.UTF_16).toByteArray(Charsets.UTF_8)
            }
        }
        val body =
            if (raw.size >= 3 && raw[0].toInt() and 0xFF == 0xEF && raw[1].toInt() and 0xFF == 0xBB && raw[2].toInt() and 0xFF == 0xBF) {
                raw.copyOfRange(3, raw.size)
            } else raw
        val utf8Ok = try {
            val de = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            de.decode(ByteBuffer.wrap(body)); true
        } catch (e: CharacterCodingException) {
            false
        }
        if (utf8Ok) return body
        val cs = try {
            Charset.forName("windows-1256")
        } catch (e: Throwable) {
            null
        }
        return if (cs != null) String(body, cs).toByteArray(Charsets.UTF_8) else body
    }

    /**
     * Parse [bytes] as the format named by [hint] (possibly blank). Returns null when the
     * format is unsupported, parsing fails or no cue has text.
     */
    private fun parse(bytes: ByteArray, hint: String): ParsedSubtitles? {
        val cues = ArrayList<Cue>()
        try {
            val format = y.s_2.b_2().k0(hint).I()
            val parserFactory = o1.h_2()
            if (!parserFactory.a(format)) return null
            val parser = parserFactory.b(format)
            parser.a(bytes, 0, bytes.size, o1.r_2.b_2.b()) { cue ->
                // Only the plain cue text runs, trimmed, blank ones dropped.
                val text = cue.a.mapNotNull { it.a?.toString()?.trim() }.filter { it.isNotEmpty() }
                    .joinToString("\n")
                if (text.isNotEmpty() && cue.b != TIME_UNSET) {
                    val startMs = (cue.b / 1000).coerceAtLeast(0L)
                    val endMs = if (cue.d != TIME_UNSET && cue.d > cue.b) cue.d / 1000 else startMs + 10_000
                    cues.add(Cue(startMs, endMs, text))
                }
            }
            parser.reset()
        } catch (e: Throwable) {
            return null
        }
        if (cues.isEmpty()) return null
        // The binary search in textAt() relies on the cues being sorted by start.
        if (cues.size > 1) cues.sortWith(CueComparator())
        // Text cleanup per line, with the direction decided once for the whole track.
        val allLines = ArrayList<String>()
        for (cue in cues) allLines.addAll(cue.text.split('\n'))
        val isRtl = SubtitleTextFormatter.isRtlSubtitleBlock(allLines)
        for (i in cues.indices) {
            val cue = cues[i]
            val cleaned = cue.text.split('\n').joinToString("\n", transform = CueTextMapper(isRtl))
            if (cleaned != cue.text) cues[i] = Cue(cue.start, cue.end, cleaned)
        }
        val starts = LongArray(cues.size)
        val ends = LongArray(cues.size)
        val texts = Array(cues.size) { cues[it].text }
        var maxDurationMs = 0L
        for (i in cues.indices) {
            val cue = cues[i]
            starts[i] = cue.start
            ends[i] = cue.end
            if (cue.end - cue.start > maxDurationMs) maxDurationMs = cue.end - cue.start
        }
        return ParsedSubtitles(
            starts = starts,
            ends = ends,
            texts = texts,
            maxDurationMs = maxDurationMs
        )
    }

    /**
     * Text of every cue active at [posMs], oldest first, one per line. Also lowers
     * [nextChangeTime] to the next cue start or active cue end.
     */
    private fun textAt(parsed: ParsedSubtitles?, posMs: Long): String {
        if (parsed == null) return ""
        val starts = parsed.starts
        // Binary search: index of the first cue with start > posMs.
        var lo = 0
        var hi = starts.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (starts[mid] <= posMs) lo = mid + 1 else hi = mid
        }
        if (lo < starts.size) {
            val nextStart = starts[lo]
            if (nextStart < nextChangeTime) nextChangeTime = nextStart
        }
        // Walk back over cues starting within the longest cue duration; every one still
        // running is shown, so overlapping cues all appear.
        val cutoff = posMs - parsed.maxDurationMs
        var found: ArrayList<Int>? = null
        var i = lo - 1
        while (i >= 0 && starts[i] >= cutoff) {
            val end = parsed.ends[i]
            if (end > posMs) {
                if (end < nextChangeTime) nextChangeTime = end
                if (found == null) found = ArrayList(2)
                found.add(i)
            }
            i--
        }
        val hits = found ?: return ""
        if (hits.size == 1) return parsed.texts[hits[0]]
        val sb = StringBuilder()
        for (n in hits.indices.reversed()) {
            if (sb.isNotEmpty()) sb.append('\n')
            sb.append(parsed.texts[hits[n]])
        }
        return sb.toString()
    }

    /**
     * Drops from [text] every line that also appears in [other], compared trimmed.
     * Returns "" when both are equal.
     */
    private fun subtractLines(text: String, other: String): String {
        if (text == other) return ""
        val otherKeys = HashSet<String>()
        for (line in other.split('\n')) {
            val k = line.trim()
            if (k.isNotEmpty()) otherKeys.add(k)
        }
        val out = ArrayList<String>()
        for (line in text.split('\n')) {
            val k = line.trim()
            // Matching is on trimmed content; kept lines are emitted unchanged.
            if (k.isEmpty()) continue
            if (k !in otherKeys) out.add(line)
        }
        return out.joinToString("\n")
    }
}
