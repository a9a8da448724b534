// Stands in for Media3's extractor package (minified s0): Extractor, its input, output and seek map, and the
// DefaultExtractorsFactory, whose one extractor reads the MP4 header boxes and seeks at a constant bitrate.
package s0

import android.net.Uri
import d0.f_2

/** ExtractorsFactory. */
interface y_2 {
    fun a(): Array<s_2>
    fun b(uri: Uri, responseHeaders: Map<String, List<String>>): Array<s_2> = a()
}

/** Extractor: g sniff, h init, d read (0 continue, 1 seek to the holder's position, -1 end), a seek. */
interface s_2 {
    fun a(position: Long, timeUs: Long)
    fun b(): s_2 = this
    fun d(input: t_2, seekPosition: l0_2): Int
    fun g(input: t_2): Boolean
    fun h(output: u_2)
    fun release()
}

/** ExtractorInput. The position only moves when a read succeeds as a whole. */
interface t_2 {
    /** Bytes consumed so far (absolute position in the stream). */
    val position: Long

    /** Length of the whole stream, -1 if unknown. */
    val length: Long

    /** Copies up to [length] bytes from the position without consuming them; -1 at the end. */
    fun peek(buffer: ByteArray, offset: Int, length: Int): Int

    /** Reads exactly [length] bytes, or returns false (consuming nothing) when the stream ends before. */
    fun readFully(buffer: ByteArray, offset: Int, length: Int): Boolean

    /** Skips up to [length] bytes; -1 at the end. */
    fun skip(length: Int): Int
}

/** PositionHolder. */
class l0_2 {
    @JvmField
    var a = 0L
}

/** ExtractorOutput: d end of tracks, k seek map, m a track's output. */
interface u_2 {
    fun d()
    fun k(seekMap: m0_2)
    fun m(id: Int, type: Int): TrackOutput
}

/** TrackOutput: told the track's format. */
fun interface TrackOutput {
    fun format(format: y.s_2)
}

/** SeekMap: e seekable, k duration in µs (-9223372036854775807 if unknown), i seek points for a time. */
interface m0_2 {
    fun e(): Boolean
    fun k(): Long
    fun i(timeUs: Long): SeekPoints
}

class SeekPoints(@JvmField val a: SeekPoint)

/** SeekPoint: a time in µs, b byte position. */
class SeekPoint(@JvmField val a: Long, @JvmField val b: Long)

/** Constant bitrate: byte = time * length / duration. */
private class ConstantBitrateSeekMap(private val length: Long, private val durationUs: Long, enabled: Boolean) : m0_2 {
    private val seekable = enabled && length > 0 && durationUs > 0

    override fun e() = seekable
    override fun k() = durationUs

    override fun i(timeUs: Long): SeekPoints {
        if (!seekable) return SeekPoints(SeekPoint(0L, 0L))
        val t = timeUs.coerceIn(0L, durationUs)
        // Interpolates linearly from byte 0, unlike Media3's ConstantBitrateSeekMap, which derives
        // positions from a bitrate and aligns them to frame boundaries.
        return SeekPoints(SeekPoint(t, (t.toDouble() * length / durationUs).toLong()))
    }
}

/** ExtractorInput over an open data source, starting at [position]. */
internal class DataSourceInput(private val source: f_2, override var position: Long, override val length: Long) : t_2 {
    private var ahead = ByteArray(64)
    private var aheadLength = 0
    private val scratch = ByteArray(64 * 1024)

    /** Reads ahead until [count] bytes are held; false if the stream ends first. */
    private fun fill(count: Int): Boolean {
        if (ahead.size < count) ahead = ahead.copyOf(count)
        while (aheadLength < count) {
            val n = source.read(ahead, aheadLength, count - aheadLength)
            if (n == -1) return false
            aheadLength += n
        }
        return true
    }

    private fun consume(count: Int) {
        System.arraycopy(ahead, count, ahead, 0, aheadLength - count)
        aheadLength -= count
        position += count
    }

    /**
     * Each peek starts again at the read position; Media3's peek advances a separate peek position
     * with every call.
     */
    override fun peek(buffer: ByteArray, offset: Int, length: Int): Int {
        fill(length)
        val n = minOf(length, aheadLength)
        System.arraycopy(ahead, 0, buffer, offset, n)
        return if (n == 0 && length > 0) -1 else n
    }

    /**
     * Returns false when the stream ends early, consuming nothing; Media3's readFully throws
     * EOFException instead.
     */
    override fun readFully(buffer: ByteArray, offset: Int, length: Int): Boolean {
        if (!fill(length)) return false
        System.arraycopy(ahead, 0, buffer, offset, length)
        consume(length)
        return true
    }

    override fun skip(length: Int): Int {
        if (aheadLength > 0) return minOf(length, aheadLength).also { consume(it) }
        val n = source.read(scratch, 0, minOf(length, scratch.size))
        if (n > 0) position += n
        return n
    }
}

/** DefaultExtractorsFactory; h enables constant-bitrate seeking. */
class m_2 : y_2 {
    private var constantBitrateSeeking = false

    /**
     * Media3 applies this flag to extractors such as MP3, ADTS and AMR, not to MP4; here it
     * decides whether the MP4 reader's seek map is seekable.
     */
    fun h(constantBitrateSeekingEnabled: Boolean): m_2 = apply { constantBitrateSeeking = constantBitrateSeekingEnabled }
    /**
     * Returns a single MP4 header reader; Media3's factory returns extractors for MP4, Matroska,
     * MP3, ADTS, WAV and many more formats.
     */
    override fun a(): Array<s_2> = arrayOf(Mp4HeaderExtractor(constantBitrateSeeking))
}

/**
 * Reads the top-level MP4 boxes, descending into moov and trak: mvhd gives timescale and duration, tkhd the
 * picture size (16.16 fixed point) and rotation. A moov after the mdat is reached by a seek and the load comes back
 * to the mdat. The media data itself is only read through; input that is not a box stream has an unknown duration.
 */
private class Mp4HeaderExtractor(private val constantBitrateSeeking: Boolean) : s_2 {
    private lateinit var output: u_2
    private val header = ByteArray(16)
    private var state = HEADER
    private var boxType = 0
    private var remaining = 0L
    private var moovEnd = -1L
    private var moovSeen = false
    private var mdatStart = -1L
    private var mapSent = false
    private var durationUs = -9223372036854775807L
    private var tracks = 0

    /**
     * Accepts any input with a byte to peek, unlike Media3's MP4 sniffer, which checks the ftyp
     * box and its brands.
     */
    override fun g(input: t_2): Boolean = input.peek(header, 0, 8) > 0

    override fun h(output: u_2) {
        this.output = output
    }

    override fun a(position: Long, timeUs: Long) {
        moovEnd = -1L
        state = if (mapSent) RAW else HEADER
    }

    override fun release() {}

    override fun d(input: t_2, seekPosition: l0_2): Int {
        when (state) {
            HEADER -> {
                if (moovEnd in 0..input.position) {
                    moovEnd = -1L
                    moovSeen = true
                    sendMap(input)
                    if (mdatStart >= 0) {
                        seekPosition.a = mdatStart
                        state = RAW
                        return 1
                    }
                }
                val start = input.position
                val n = input.peek(header, 0, 16)
                if (n < 8) return end(input)
                var size = int(0).toLong() and 0xFFFFFFFFL
                val type = int(4)
                var headerSize = 8
                if (size == 1L && n >= 16) {
                    size = (int(8).toLong() shl 32) or (int(12).toLong() and 0xFFFFFFFFL)
                    headerSize = 16
                } else if (size == 0L) {
                    size = if (input.length > 0) input.length - start else Long.MAX_VALUE - start
                }
                val ascii = (0..3).all { header[4 + it] in 32..126 }
                if (size < headerSize || !ascii) {
                    sendMap(input)
                    state = RAW
                    return 0
                }
                input.skip(headerSize)
                val payload = size - headerSize
                when (type) {
                    MOOV -> moovEnd = start + size
                    TRAK -> {}
                    MVHD, TKHD -> if (payload <= 4096) {
                        boxType = type
                        remaining = payload
                        state = FULL_BOX
                    } else {
                        remaining = payload
                        state = SKIP
                    }
                    MDAT -> if (!moovSeen && input.length > 0 && start + size < input.length) {
                        mdatStart = start
                        seekPosition.a = start + size
                        return 1
                    } else {
                        sendMap(input)
                        state = RAW
                    }
                    else -> {
                        remaining = payload
                        state = SKIP
                    }
                }
            }
            FULL_BOX -> {
                val box = ByteArray(remaining.toInt())
                if (!input.readFully(box, 0, box.size)) return end(input)
                if (boxType == MVHD) parseMvhd(box) else parseTkhd(box)
                state = HEADER
            }
            SKIP -> {
                val n = input.skip(minOf(remaining, 65_536L).toInt())
                if (n == -1) return end(input)
                remaining -= n
                if (remaining == 0L) state = HEADER
            }
            else -> if (input.skip(65_536) == -1) return end(input)
        }
        return 0
    }

    private fun end(input: t_2): Int {
        sendMap(input)
        return -1
    }

    private fun sendMap(input: t_2) {
        if (mapSent) return
        mapSent = true
        output.d()
        // Media3's MP4 extractor seeks through its sample tables, not by a constant-bitrate guess;
        // with the flag off, this map is not seekable.
        output.k(ConstantBitrateSeekMap(input.length, durationUs, constantBitrateSeeking))
    }

    private fun parseMvhd(box: ByteArray) {
        val v1 = box.isNotEmpty() && box[0].toInt() == 1
        if (box.size < if (v1) 32 else 20) return
        val timescale = int(box, if (v1) 20 else 12).toLong() and 0xFFFFFFFFL
        val duration = if (v1) {
            (int(box, 24).toLong() shl 32) or (int(box, 28).toLong() and 0xFFFFFFFFL)
        } else {
            (int(box, 16).toLong() and 0xFFFFFFFFL).takeIf { it != 0xFFFFFFFFL } ?: -1L
        }
        if (timescale > 0 && duration > 0) durationUs = (duration.toDouble() * 1_000_000 / timescale).toLong()
    }

    private fun parseTkhd(box: ByteArray) {
        val offset = if (box.isNotEmpty() && box[0].toInt() == 1) 88 else 76
        if (box.size < offset + 8) return
        val width = int(box, offset) ushr 16
        val height = int(box, offset + 4) ushr 16
        if (width <= 0 || height <= 0) return
        // The matrix {a, b, u, c, d, v, x, y, w} ends where the width begins.
        val m = offset - 36
        val a = int(box, m)
        val b = int(box, m + 4)
        val c = int(box, m + 12)
        val d = int(box, m + 16)
        val rotation = when {
            a == 0 && b > 0 && c < 0 -> 90
            a < 0 && d < 0 -> 180
            a == 0 && b < 0 && c > 0 -> 270
            else -> 0
        }
        // The format carries no mime type and comes from tkhd alone; Media3 reads the sample
        // description for the codec and also emits the samples.
        output.m(tracks++, 2).format(y.s_2(null, width, height, rotation))
    }

    private fun int(offset: Int) = int(header, offset)

    private fun int(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 24) or ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 8) or (bytes[offset + 3].toInt() and 0xFF)

    private companion object {
        const val HEADER = 0
        const val FULL_BOX = 1
        const val SKIP = 2
        const val RAW = 3
        const val MOOV = 0x6d6f6f76
        const val TRAK = 0x7472616b
        const val MVHD = 0x6d766864
        const val TKHD = 0x746b6864
        const val MDAT = 0x6d646174
    }
}
