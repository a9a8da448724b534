/*
 * Pins the player's rules on Robolectric, with the main looper advanced by hand. These cover the
 * retry policy's attempt limits and delays before and after playback starts, how CacheRangeIndex
 * maps byte ranges to time with and without a seek map, and how MemoryAwareLoadControl steps its
 * buffer target up and decays it. They also check that BandwidthMeter averages counted bytes over
 * active time only.
 */
package app.player

import android.os.Looper
import d0.s_2
import java.io.FileNotFoundException
import java.io.IOException
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import p0.j_2
import s0.SeekPoint
import s0.SeekPoints

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    /**
     * This is the expected result of c for errors the tests expect not to be retried.
     */
    private val unset = -9223372036854775807L
    private fun info(e: IOException, count: Int) = j_2.a_2(e, count)
    /**
     * Runs the paused main looper forward by ms, which fires anything posted within that time.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun retryPolicyBeforeStartFailsLinkErrorsAndKeepsBaseDelays() {
        // The first lambda tells whether playback has started, and the second whether a link error
        // may be retried.
        val policy = RetryingLoadErrorPolicy({ false }, { true })
        // Before start, b(1) allows 3; after start it allows 12.
        assertEquals(3, policy.b(1))
        assertEquals(unset, policy.c(info(s_2(404), 1)))
        // Before start, a plain error on attempt 2 still gets the base 1000 ms.
        assertEquals(1000L, policy.c(info(IOException("x"), 2)))
    }

    @Test
    fun retryPolicyAfterStartBacksOffAndAsksAboutLinkErrors() {
        var accept = true
        val policy = RetryingLoadErrorPolicy({ true }, { accept })
        assertEquals(12, policy.b(1))
        // After start the delay grows with the attempt number: 1000 ms at 1, 4000 ms at 3, and
        // 8000 ms at 9.
        assertEquals(1000L, policy.c(info(IOException("x"), 1)))
        assertEquals(4000L, policy.c(info(IOException("x"), 3)))
        assertEquals(8000L, policy.c(info(IOException("x"), 9)))
        // This message on a FileNotFoundException is not retried.
        assertEquals(unset, policy.c(info(FileNotFoundException("mvdl:closed"), 1)))
        // A 403 found as the cause of a wrapping IOException gets 3000 ms on attempt 2.
        assertEquals(3000L, policy.c(info(IOException("wrapped", s_2(403)), 2)))
        // Attempt 13 is past the 12 that b(1) allows after start.
        assertEquals(unset, policy.c(info(s_2(403), 13)))
        // A 416 is not retried even though the link lambda still answers true.
        assertEquals(unset, policy.c(info(s_2(416), 1)))
        accept = false
        // Once the link lambda answers false, a 410 is not retried.
        assertEquals(unset, policy.c(info(s_2(410), 1)))
        // An IOException carrying no status gives 0.
        assertEquals(0, RetryingLoadErrorPolicy.getHttpStatusCode(IOException("plain")))
    }

    @Test
    fun cacheRangeIndexMapsByteRangesToTimeThroughTheSeekMap() {
        val index = CacheRangeIndex()
        val ranges = longArrayOf(250, 500)
        // Without a seek map the ranges scale with the lengths.
        assertArrayEquals(longArrayOf(50, 100), index.getRangesToLoad(ranges, 1000, 200, false))
        // With the flag true the whole span from 0 to 200 is returned.
        assertArrayEquals(longArrayOf(0, 200), index.getRangesToLoad(ranges, 1000, 200, true))
        // A target length of 0 gives an empty array.
        assertEquals(0, index.getRangesToLoad(ranges, 1000, 0, false).size)
        // 100 s over 100 000 bytes at a constant bitrate: one-second chunks of 1000 bytes.
        index.updateIndex(object : s0.m0_2 {
            override fun e() = true
            override fun k() = 100_000_000L
            override fun i(timeUs: Long) = SeekPoints(SeekPoint(timeUs, timeUs / 1000))
        })
        // 30 500 falls inside the second that starts at byte 30 000 and is rounded down to it; 0,
        // 50 000 and 100 000 stay.
        assertArrayEquals(
            longArrayOf(0, 30_000, 50_000, 100_000),
            index.getRangesToLoad(longArrayOf(0, 30_500, 50_000, 100_000), 100_000, 100_000, false),
        )
    }

    @Test
    fun containsRangeNeedsOneSpanCoveringTheWholeRange() {
        val spans = longArrayOf(0, 10, 20, 30)
        // The spans are pairs, 0..10 and 20..30. The range 5..10 ends at a span's end, 5..11
        // passes it, and 15..16 falls in the gap.
        assertTrue(CacheRangeIndex.containsRange(spans, 5, 10))
        assertFalse(CacheRangeIndex.containsRange(spans, 5, 11))
        assertTrue(CacheRangeIndex.containsRange(spans, 20, 21))
        assertFalse(CacheRangeIndex.containsRange(spans, 15, 16))
    }

    @Test
    fun loadControlStepsUpWhilePlayingAndDecays() {
        val control = MemoryAwareLoadControl.create(RuntimeEnvironment.getApplication())
        val timeline = object : y.l0_2() {}
        val period = m0.p_2.b_2()
        // The ready helper turns buffered milliseconds into the microseconds g takes.
        fun ready(bufferedMs: Long) = control.g(timeline, period, bufferedMs * 1000, 1f, true, 0)
        assertFalse(ready(4_999))
        // 5000 ms is the starting target: 4999 is short and 5000 is enough.
        assertTrue(ready(5_000))
        assertEquals(5_000, control.bufferDurationMs)
        control.stepUp()
        control.stepUp()
        // Two steps take the target to 10 000 ms; three more take it to 30 000 ms.
        assertEquals(10_000, control.bufferDurationMs)
        repeat(3) { control.stepUp() }
        assertEquals(30_000, control.bufferDurationMs)
        assertFalse(ready(29_999))
        // After 181 s without a step, the next stepUp starts again from 5000 ms.
        advance(181_000)
        control.stepUp()
        assertEquals(5_000, control.bufferDurationMs)
        // A call with the playing flag false halves the target from 5000 to 2500 ms.
        control.g(timeline, period, 0, 1f, false, 0)
        assertEquals(2_500, control.bufferDurationMs)
    }

    @Test
    fun bandwidthMeterCountsNetworkBytesOverActiveTime() {
        val meter = BandwidthMeter()
        val spec = d0.j_2.b_2().h(android.net.Uri.parse("http://h/x")).a()
        val source = d0.l_2.b_2().a()
        meter.setActive(true)
        // Only the 2 097 152 bytes passed with true are counted; the 1 000 000 passed with false
        // are not.
        meter.g(source, spec, true, 2_097_152)
        meter.g(source, spec, false, 1_000_000)
        advance(2_000)
        // After 2 s the estimate is still 0.
        assertEquals(0L, meter.getBitrateEstimate())
        advance(2_000)
        meter.setActive(false)
        advance(10_000)
        // 2 097 152 bytes × 8 = 16 777 216 bits over the 4 active seconds gives 4 194 304; the 10
        // s after setActive(false) do not count.
        assertEquals(4_194_304L, meter.getBitrateEstimate())
    }
}
