package app.download

import java.io.File
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * State of one running download, shared between threads. Readers wait on
 * it until the bytes they need are written, or the download completes or
 * fails.
 */
internal class DownloadState(private val totalLength: Long) {

    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    @Volatile var partFile: File? = null
    @Volatile var partSize: Long = 0
    @Volatile var completedFile: File? = null
    @Volatile var completed: Boolean = false
        private set
    @Volatile var failure: String? = null
        private set
    @Volatile var retryCount: Int = 0
        private set
    @Volatile var retrying: Boolean = false
    @Volatile var retryAfter: Long = -1L

    /** The player's read position, where the planner puts new jobs first. */
    @Volatile var playhead: Long = 0
        set(value) { field = value.coerceAtLeast(0L) }

    @Volatile var completedSpans: List<Segment> = emptyList()
    @Volatile var pendingSpans: List<Segment> = emptyList()

    /** Start of the first pending span, -1 when there is none. */
    val pendingOffset: Long
        get() = pendingSpans.firstOrNull()?.firstByte ?: -1L

    /**
     * Completed and pending spans merged into disjoint ascending byte
     * ranges: `[start0, end0, start1, end1, ...]`. After completion the
     * whole file is one range `[0, partSize]`.
     */
    fun getMergedSpans(): LongArray {
        // Once completed, the span lists are ignored, and a zero-size file yields an empty array.
        if (completed) return if (partSize > 0) longArrayOf(0, partSize) else longArrayOf()
        val spans = ArrayList<LongArray>()
        // Empty or inverted spans are dropped.
        for (s in completedSpans) if (s.downloadedEnd > s.firstByte) spans.add(longArrayOf(s.firstByte, s.downloadedEnd))
        for (s in pendingSpans) if (s.downloadedEnd > s.firstByte) spans.add(longArrayOf(s.firstByte, s.downloadedEnd))
        if (spans.isEmpty()) return longArrayOf()
        if (spans.size > 1) {
            // The merge loop below needs ranges ordered by start, and the two lists are only
            // appended one after the other.
            spans.sortWith(compareBy { it[0] })
        }
        val merged = ArrayList<Long>(spans.size * 2)
        var start = spans[0][0]
        var end = spans[0][1]
        for (i in 1 until spans.size) {
            val r = spans[i]
            // Overlapping or touching ranges join: [0,10] and [10,20] become [0,20], while [0,10]
            // and [12,20] stay apart.
            if (r[0] <= end) { if (r[1] > end) end = r[1] }
            else { merged.add(start); merged.add(end); start = r[0]; end = r[1] }
        }
        merged.add(start); merged.add(end)
        return merged.toLongArray()
    }

    /** Bytes from [offset] to the end of the current contiguous completed span. */
    fun getDistanceToCompleted(offset: Long): Long {
        // Clamped because an offset past partSize would give a negative distance.
        if (completed) return (partSize - offset).coerceAtLeast(0L)
        return SegmentMath.contiguousBytes(completedSpans, offset)
    }

    /** Bytes from [offset] to the end of the current pending span. */
    fun getDistanceToPending(offset: Long): Long {
        // Nothing is pending once the file is complete.
        if (completed) return 0L
        return SegmentMath.contiguousBytes(pendingSpans, offset)
    }

    /** Block until a progress signal, failure, completion, or timeout. */
    @Throws(InterruptedIOException::class)
    fun awaitProgress(timeoutMs: Long) {
        try {
            lock.lockInterruptibly()
        } catch (e: InterruptedException) {
            // Restore the interrupt flag so callers still see it after the IOException.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("mvdl wait")
        }
        try {
            condition.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restore the interrupt flag so callers still see it after the IOException.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("mvdl wait")
        } finally {
            lock.unlock()
        }
    }

    /**
     * Waits up to [timeoutMs] for progress, unless the download has failed
     * or completed, or bytes at [offset] are already completed or pending.
     */
    @Throws(InterruptedIOException::class)
    fun waitForData(offset: Long, timeoutMs: Long) {
        // Any readable byte at offset, whether completed or pending, skips the wait. The timeout
        // bounds the wait when nothing signals. The check holds the lock, so a signal between it
        // and the wait is not lost.
        lock.lock()
        try {
            if (failure != null || completed || getDistanceToCompleted(offset) > 0 || getDistanceToPending(offset) > 0) return
            awaitProgress(timeoutMs)
        } finally { lock.unlock() }
    }

    fun markCompleted(finalFile: File) {
        this.completedFile = finalFile
        // completedFile is written before completed, so a reader that sees completed also sees the
        // file.
        completed = true
        this.retrying = false
        this.retryAfter = -1L
        signalWaiters()
    }

    fun signalWaiters() {
        lock.lock()
        try { condition.signalAll(); } finally { lock.unlock() }
    }

    /** Keeps the first failure reason, bumps the retry counter and wakes
     *  waiting readers. */
    fun recordFailure(why: String) {
        lock.lock()
        try {
            if (failure == null) failure = why
            retryCount++
        } finally { lock.unlock() }
        signalWaiters()
    }

    @Volatile var fileName: String = ""
    @Volatile var contentType: String = ""
    @Volatile var startTime: Long = 0L
    @Volatile var endTime: Long = 0L
    /** Download speed in bytes per second, and whether the playhead lies past the planner's reach. */
    @Volatile var bytesPerSecond: Long = 0L
    @Volatile var far: Boolean = false

}
