package app.player

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import android.util.Log
import f0.o_2
import m0.p_2
import p0.e_2
import y.l0_2
import z3.d_2

/**
 * Load control that sets the buffer cap from the device's RAM and raises the threshold
 * step by step during playback.
 */
class MemoryAwareLoadControl private constructor(
	private val targetBufferBytes: Int,
	backBufferDurationMs: Int) : o_2(e_2(true, 65_536),
	/* minBufferMs= */
	300_000,
	/* maxBufferMs= */
	300_000,
	/* bufferForPlaybackMs= */
	BUFFER_FOR_PLAYBACK_MS,
	/* bufferForPlaybackAfterRebuffer= */
	bufferStepsMs[0],
	/* targetBufferBytes= */
	targetBufferBytes,
	/* prioritizeTimeOverSize= */
	false,
	/* backBufferDurationMs= */
	backBufferDurationMs,
	/* retainBackBufferFromKeyframe= */
	true) {

	@Volatile private var bufferThresholdMs = bufferStepsMs[0]
	@Volatile private var rebuffering = false

	private var stepIndex = NO_STEP
	private var lastStepTimeMs = 0L

	override fun g(timeline: l0_2, mediaPeriodId: p_2.b_2, bufferedDurationUs: Long, playbackSpeed: Float, rebuffering: Boolean, targetLiveOffsetUs: Long
	): Boolean {
		// Remembered so that bufferDurationMs reports the step threshold only while this flag is
		// set.
		this.rebuffering = rebuffering
		if (!rebuffering) {
			return super.g(timeline,
				mediaPeriodId,
				bufferedDurationUs,
				playbackSpeed,
				rebuffering,
				targetLiveOffsetUs)
		}
		// The threshold is in ms and the buffered duration in µs, so the 5 000 ms step needs 5 000
		// 000 µs buffered.
		val time = bufferedDurationUs >= bufferThresholdMs * 1000L
		// Filling the byte budget also returns true, even before the time threshold is reached.
		return time || e().c() >= targetBufferBytes
	}

	/** The step threshold while rebuffering, otherwise the fixed bufferForPlaybackMs. */
	val bufferDurationMs: Int
		get() = if (rebuffering) bufferThresholdMs else BUFFER_FOR_PLAYBACK_MS

	/**
	 * Raises the threshold one step if the last step was at most 180 s ago, otherwise goes back to the first step.
	 */
	fun stepUp() {
		val now = SystemClock.elapsedRealtime()
		// Steps grow only when the previous step came within 180 s. A first call, or a longer gap,
		// restarts at 5 s.
		val inStep = stepIndex != NO_STEP && now - lastStepTimeMs <= STEP_DECAY_MS
		stepIndex = if (inStep) d_2.c(stepIndex + 1, bufferStepsMs.size - 1) else 0
		lastStepTimeMs = now
		bufferThresholdMs = bufferStepsMs[stepIndex]
	}

	/** Resets the steps; the threshold starts again from the first step (5 s). */
	fun reset() {
		stepIndex = NO_STEP
		lastStepTimeMs = 0L
		bufferThresholdMs = bufferStepsMs[0]
	}

	companion object {
		private const val BUFFER_FOR_PLAYBACK_MS = 2_500
		// Steps the threshold grows through during playback.
		private val bufferStepsMs = intArrayOf(5_000, 10_000, 20_000,30_000)
		private const val STEP_DECAY_MS = 180_000L
		private const val NO_STEP = -1
		private const val LOW_RAM_BUFFER_MB = 40
		private const val MID_RAM_BUFFER_MB = 64
		private const val HIGH_RAM_BUFFER_MB = 96
		private const val MIN_BUFFER_MB = 24
		private const val BACK_BUFFER_MS = 15_000

		fun create(context: Context): MemoryAwareLoadControl {
			val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
			// When the service is unavailable, 128 MB is assumed.
			val memoryClassMb = activityManager?.largeMemoryClass ?: 128
			// Total RAM in MB; 0 if it cannot be read.
			val totalRamMb = runCatching {
				val memoryInfo = ActivityManager.MemoryInfo()
				activityManager?.getMemoryInfo(memoryInfo)
				memoryInfo.totalMem / (1024L * 1024L)
			} .getOrElse { error ->
				Log.w("MovizPlayer", "memory info failed", error)
				0L
			}

			// Unreadable RAM (0) falls in neither range, so only the platform flag can mark the
			// device low-RAM and the high tier is chosen.
			val lowRamDevice = (activityManager?.isLowRamDevice ?: false) ||
					totalRamMb in 1..1228 // under ~1.2 GB
			val maxBufferMb = if (lowRamDevice) LOW_RAM_BUFFER_MB
			else if (totalRamMb in 1..2253) MID_RAM_BUFFER_MB
			else HIGH_RAM_BUFFER_MB

			// A quarter of the heap class, limited by the RAM tier. For example, a 256 MB heap on
			// a 2 GB device gives min(64, 64) = 64.
			val allowedMb = d_2.f(
				minOf(memoryClassMb / 4, maxBufferMb), MIN_BUFFER_MB, HIGH_RAM_BUFFER_MB)
			Log.i("MovizPlayer", "buffer cap $allowedMb MB, back buffer ${BACK_BUFFER_MS} ms " +
						"(RAM $totalRamMb MB, low $lowRamDevice)")
			// Converts MB to bytes, so 64 MB is 67 108 864.
			return MemoryAwareLoadControl(allowedMb * 1024 * 1024, BACK_BUFFER_MS)
		}
	}
}
