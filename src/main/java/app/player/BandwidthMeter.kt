package app.player

import android.os.SystemClock
import d0.f_2
import d0.j_2
import d0.z_2
import java.util.concurrent.atomic.AtomicLong

/**
 * Bandwidth estimate from total bytes over active time.
 *
 * Only bytes of network transfers are counted; time adds up only during active intervals.
 */
class BandwidthMeter : z_2 {

	private val bytesTransferred = AtomicLong()
	private var totalElapsedMs = 0L
	private var activeSinceMs = -1L

	/** Estimate in bit/s; 0 until enough time and data have been seen. */
	fun getBitrateEstimate(): Long {
		// Includes the interval still open, so the estimate stays current while active.
		val activeMs = totalElapsedMs + if (activeSinceMs >= 0L) {
			SystemClock.elapsedRealtime() - activeSinceMs
		} else {
			0L
		}
		val bytesTotal = bytesTransferred.get()
		// No estimate until a real, large transfer has been seen.
		return if (activeMs < MIN_ACTIVE_MS || bytesTotal < MIN_BYTES) {
			0L
		} else {
			// Converts bytes to bits and ms to s. For example, 2 097 152 bytes over 4 000 ms gives
			// 2 097 152 * 8 000 / 4 000 = 4 194 304 bit/s.
			bytesTotal * 8_000L / activeMs
		}
	}

	/** Starts or ends an active time interval. */
	fun setActive(active: Boolean) {
		val now = SystemClock.elapsedRealtime()
		when {
			// Repeating the current state is ignored, so an interval is never restarted or counted
			// twice.
			active && activeSinceMs < 0L -> activeSinceMs = now
			!active && activeSinceMs >= 0L -> {
				totalElapsedMs += now - activeSinceMs
				activeSinceMs = -1L
			}
		}
	}

	override fun g(source: f_2, dataSpec: j_2, isNetwork: Boolean, bytesTransferred: Int
	) {
		// Non-network reads and empty transfers add nothing.
		if (isNetwork && bytesTransferred > 0) {
			this.bytesTransferred.addAndGet(bytesTransferred.toLong())
		}
	}

	override fun a(source: f_2, dataSpec: j_2, isNetwork: Boolean) = Unit

	override fun e(source: f_2, dataSpec: j_2, isNetwork: Boolean) = Unit

	override fun f(source: f_2, dataSpec: j_2, isNetwork: Boolean) = Unit

	private companion object {
		const val MIN_BYTES = 1024 * 1024L
		const val MIN_ACTIVE_MS = 3_000L
	}
}
