package app.download

/**
 * Contiguous-byte accounting over download segments.
 */
object SegmentMath {
    /**
     * Bytes from [position] up to the end of the gap-free chain of segments
     * that reaches it, or 0 when the list is empty, [position] is negative or
     * no segment starts at or before it. [sortedSegs] must be sorted by
     * [Segment.firstByte].
     */
    fun contiguousBytes(sortedSegs: List<Segment>, position: Long): Long {
        if (sortedSegs.isEmpty() || position < 0L) return 0L
        // Binary search for the last segment starting at or before the position.
        var low = 0
        var high = sortedSegs.size - 1
        var index = -1
        while (low <= high) {
            // ushr keeps the midpoint non-negative even if low + high overflows Int.
            val mid = (low + high) ushr 1
            if (sortedSegs[mid].firstByte <= position) {
                low = mid + 1
                index = mid
            } else {
                high = mid - 1
            }
        }
        if (index < 0) return 0L
        // Example: 0–99 done to 100, then 100–199 done to 150. Position 40 gives 150 − 40 = 110.
        var end = position
        var i = index
        while (i < sortedSegs.size) {
            val seg = sortedSegs[i]
            if (seg.firstByte > end) break
            val linkEnd = seg.downloadedEnd
            if (linkEnd <= end) break
            // A segment downloaded only up to its lastByte ends the chain. A negative lastByte is
            // treated as open-ended.
            if (seg.lastByte >= 0L && linkEnd <= seg.lastByte) {
                end = linkEnd
                break
            }
            end = linkEnd
            i += 1
        }
        return end - position
    }
}
