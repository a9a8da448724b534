/*
 * Maps cached ranges of a source onto a target timeline split into fixed-length chunks.
 * updateIndex builds a per-chunk table of source spans from the probe, and getRangesToLoad marks a
 * chunk as cached when its whole span lies inside one given range. Adjacent cached chunks are
 * merged into [start, end) pairs. If the index is missing, getRangesToLoad scales the ranges in
 * proportion instead. Any throwable during the build leaves the index null.
 */
package app.player

import s0.m0_2

class CacheRangeIndex {
    /**
     * Chunk i starts at i * chunkDurationMs on the target timeline, and its source span runs from
     * starts[i] to ends[i]. Long.MAX_VALUE in ends means the span is open to the end of the
     * source.
     */
    private class CacheIndex(
        val chunkDurationMs: Long,
        val starts: LongArray,
        val ends: LongArray,
    )

    /**
     * Volatile, so getRangesToLoad sees either the old index or a fully built new one. Null sends
     * it to scaleRanges.
     */
    @Volatile
    private var index: CacheIndex? = null

    fun updateIndex(map: m0_2) {
        index =
            try {
                buildIndex(map)
            } catch (_: Throwable) {
                null
            }
    }

    /** Maps the cached source ranges onto the target timeline, using the seek index when one is available. */
    fun getRangesToLoad(
        ranges: LongArray,
        sourceLength: Long,
        targetLength: Long,
        downloadComplete: Boolean,
    ): LongArray {
        if (targetLength <= 0) return EMPTY_RANGES
        if (downloadComplete) return longArrayOf(0L, targetLength)
        if (sourceLength <= 0 || ranges.size < 2) return EMPTY_RANGES
        val cacheIndex = index ?: return scaleRanges(ranges, sourceLength, targetLength)

        val result = ArrayList<Long>()
        var current = -1L
        var currentIncluded = false
        for (index in cacheIndex.starts.indices) {
            val originalStart = cacheIndex.starts[index]
            val originalEnd =
                if (cacheIndex.ends[index] == Long.MAX_VALUE) {
                    sourceLength
                } else {
                    cacheIndex.ends[index].coerceAtMost(sourceLength)
                }
            // A chunk whose span is empty or starts past sourceLength keeps the cached state of
            // the chunk before it.
            if (originalStart < sourceLength && originalEnd > originalStart) {
                currentIncluded = containsRange(ranges, originalStart, originalEnd)
            }
            val start = (index * cacheIndex.chunkDurationMs).coerceAtMost(targetLength)
            // A run opens at the first cached chunk and closes at the next uncached one. The run
            // is kept only if it is non-empty, as [runStart, chunkStart).
            if (currentIncluded && current < 0) current = start
            if (!currentIncluded && current >= 0) {
                if (start > current) {
                    result.add(current)
                    result.add(start)
                }
                current = -1
            }
        }
        if (current in 0 until targetLength) {
            result.add(current)
            result.add(targetLength)
        }
        return result.toLongArray()
    }

    /** Samples seek positions at fixed intervals; each chunk ends where the next distinct position starts. */
    private fun buildIndex(probe: m0_2): CacheIndex? {
        if (!probe.e()) return null
        val duration = probe.k()
        if (duration == SubtitleController.TIME_UNSET || duration <= 0) return null

        val durationMs = duration / 1_000L
        // Aims for about 400 chunks, clamped to 1 to 5 seconds each. For example, 120,000 ms gives
        // 300, raised to 1,000 ms, so 120 chunks. 7,200,000 ms gives 18,000, lowered to 5,000 ms,
        // so 1,440 chunks. The chunk count is capped at 6,000.
        val chunkDurationMs = (durationMs / 400L).coerceIn(1_000L, 5_000L)
        val segmentCount = ((durationMs + chunkDurationMs - 1L) / chunkDurationMs).coerceIn(1L, 6_000L).toInt()

        val starts = LongArray(segmentCount)
        var previousEnd = 0L
        for (index in starts.indices) {
            val original = probe.i(index * chunkDurationMs * 1_000L).a.b
            if (original >= previousEnd) previousEnd = original
            starts[index] = previousEnd
        }

        val ends = LongArray(segmentCount)
        var nextStart = Long.MAX_VALUE
        // Walking backwards, each chunk ends at the nearest later start that is strictly greater,
        // so chunks that share a start also share one span. Chunks after the last distinct start
        // end at Long.MAX_VALUE.
        for (index in ends.lastIndex downTo 0) {
            ends[index] = nextStart
            if (index > 0 && starts[index - 1] < starts[index]) {
                nextStart = starts[index]
            }
        }
        return CacheIndex(chunkDurationMs, starts, ends)
    }

    private fun scaleRanges(
        ranges: LongArray,
        sourceLength: Long,
        targetLength: Long,
    ): LongArray {
        val result = LongArray(ranges.size and 1.inv())
        for (index in result.indices) {
            result[index] = (ranges[index].toDouble() / sourceLength * targetLength).toLong().coerceIn(0L, targetLength)
        }
        return result
    }

    companion object {
        private val EMPTY_RANGES = LongArray(0)

        fun containsRange(
            ranges: LongArray,
            start: Long,
            end: Long,
        ): Boolean {
            // ranges holds flat [start, end] pairs sorted by start. The search finds the last pair
            // starting at or before start and accepts it only if that pair reaches end. For
            // example, [0,100,200,300] with 250..300 picks pair 1 and returns true.
            var low = 0
            var high = ranges.size / 2 - 1
            var candidate = -1
            while (low <= high) {
                val mid = (low + high) ushr 1
                if (ranges[mid * 2] <= start) {
                    candidate = mid
                    low = mid + 1
                } else {
                    high = mid - 1
                }
            }
            return candidate >= 0 && ranges[candidate * 2 + 1] >= end && ranges[candidate * 2 + 1] > start
        }
    }
}
