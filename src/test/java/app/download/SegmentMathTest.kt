/*
 * Checks SegmentMath.contiguousBytes, which counts the bytes readable without a gap from a
 * position. It starts in the segment holding the position and moves to the next segment only while
 * the current one is written to its end.
 */
package app.download

import org.junit.Assert.assertEquals
import org.junit.Test

class SegmentMathTest {
    private fun seg(first: Long, last: Long, written: Long) =
        Segment(1, 1, 0, first, last, first).apply { downloadedEnd = written }

    @Test
    fun followsTheGapFreeChain() {
        val segs = listOf(seg(0, 99, 100), seg(100, 199, 150), seg(200, 299, 300))
        // From 40: 100 - 40 = 60 bytes in the first segment, then 150 - 100 = 50 in the second,
        // which is partial, giving 110.
        assertEquals(110L, SegmentMath.contiguousBytes(segs, 40))
        // A segment written only partly ends the chain, even though the next one is complete.
        assertEquals(0L, SegmentMath.contiguousBytes(segs, 160))
        // From 200, the third segment has 300 - 200 = 100 bytes.
        assertEquals(100L, SegmentMath.contiguousBytes(segs, 200))
    }

    @Test
    fun emptyNegativeAndUncoveredPositionsGiveZero() {
        assertEquals(0L, SegmentMath.contiguousBytes(emptyList(), 0))
        assertEquals(0L, SegmentMath.contiguousBytes(listOf(seg(0, 9, 10)), -1))
        // Position 5 lies before the only segment, which starts at 10.
        assertEquals(0L, SegmentMath.contiguousBytes(listOf(seg(10, 19, 20)), 5))
    }

    @Test
    fun openEndedSegmentKeepsTheChainGoing() {
        val segs = listOf(seg(0, -1, 500), seg(500, 999, 800))
        // The first segment has last -1 and is written to 500, so the chain goes on into the
        // second, which is written to 800.
        assertEquals(800L, SegmentMath.contiguousBytes(segs, 0))
    }
}
