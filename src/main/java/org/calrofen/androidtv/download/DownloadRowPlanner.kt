package org.calrofen.androidtv.download

import app.download.MediaDownload
import app.download.Segment
import app.download.SegmentMath
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/**
 * Plans the byte ranges of one download across a main lane and a tail lane and
 * hands them out as jobs. Row changes are batched and written through the store
 * of [engine].
 */
class DownloadRowPlanner(
    private val engine: DownloadEngine, private val item: MediaDownload,
    mainRows: List<Segment>, tailRows: List<Segment>, private val initialConcurrency: Int,
    private val rangeSupported: Boolean, highWater: Long
) {
    private val totalSize = item.totalBytes

    /** A claimed byte slice for one worker; start..end inclusive. */
    class Job(
        val row: Segment, val start: Long, val end: Long, val fromTail: Boolean,
        val tailBacked: Boolean
    )

    private val mainRows = ArrayList(mainRows)
    private val tailRows = ArrayList(tailRows)
    private val activeRows = HashSet<Segment>()
    private var nextMainId: Int
    private var nextTailId: Int
    private var highWater: Long
    private val savedOffsets = HashMap<Long, Long>()
    private val nextOffsets = HashMap<Long, Long>()
    private val dirtyRows = ArrayList<Segment>()
    private val removedIds = ArrayList<Long>()
    private var tailBackedJobs = 0
    @Volatile
    private var failed = false
    @Volatile
    private var error: IOException? = null
    // Range [start, end] that new jobs go to first; cleared once it is covered.
    @Volatile
    var excludedRange: LongArray? = null
    @Volatile
    var throughput = 0L
    @Volatile
    var saturated = false
        private set
    @Volatile
    var readLimit = -1L
        private set
    @Volatile
    private var concurrency = initialConcurrency
    @Volatile
    var mainRowsSnapshot: List<Segment> = ArrayList(mainRows)
        private set
    @Volatile
    var tailRowsSnapshot: List<Segment> = ArrayList(tailRows)
        private set

    init {
        // Main indices count up from 0, or from one past the highest loaded index.
        nextMainId = (mainRows.maxOfOrNull { it.index() } ?: -1) + 1
        // Tail indices count down from -1 and never reach zero or above. No tail rows gives -1,
        // and a lowest index of -3 gives -4.
        nextTailId = minOf(-1, (tailRows.minOfOrNull { it.index() } ?: 0) - 1)
        this.highWater = highWater
    }

    fun isFailed(): Boolean = failed

    fun setFailed(failed: Boolean) {
        this.failed = failed
    }

    fun getError(): IOException? = error

    /** Bytes written in the main lane. */
    val mainLaneBytes: Long
        get() {
            var written = 0L
            for (row in mainRowsSnapshot) {
                written += (row.limit() - row.start()).coerceAtLeast(0L)
            }
            return written
        }

    fun getConcurrency(): Int = concurrency

    fun setConcurrency(concurrency: Int) {
        this.concurrency = concurrency
    }

    /** Copy of the main-lane rows. */
    fun getMainRows(): List<Segment> {
        synchronized(this) { return ArrayList(mainRows) }
    }

    /** Copy of the tail-lane rows. */
    fun getTailRows(): List<Segment> {
        synchronized(this) { return ArrayList(tailRows) }
    }

    /** Current position of every row. */
    fun snapshotOffsets(): Map<Segment, Long> {
        synchronized(this) {
            val snapshot = HashMap<Segment, Long>()
            for (row in mainRows) {
                snapshot[row] = row.position()
            }
            for (row in tailRows) {
                snapshot[row] = row.position()
            }
            return snapshot
        }
    }

    /** Start offset of the last tail segment, or -1 when no tail exists. */
    fun lastTailStart(): Long {
        // This returns the start of the last row, or -1 when there are no tail rows.
        for (row in tailRowsSnapshot.asReversed()) {
            return row.start()
        }
        return -1
    }

    /** True when every main-lane row is closed. */
    fun allMainRowsClosed(): Boolean {
        synchronized(this) { return mainRows.all { it.isClosed() } }
    }

    /** Saves the positions in [snap] and merges finished neighbouring rows. */
    fun commit(snap: Map<Segment, Long>) {
        synchronized(this) {
            val owned = HashSet(mainRows)
            owned.addAll(tailRows)
            // Only rows still planned here advance.
            val nexts = HashMap<Long, Long>()
            for ((key, value) in snap) {
                // Rows with id 0 are new and not yet stored, so they get no offset here. Rows no
                // longer in either lane are skipped too.
                if (key.id <= 0 || !owned.contains(key)) {
                    continue
                }
                var end = value
                // A position past the row's end is clamped to end + 1.
                if (key.end() >= 0) {
                    end = minOf(end, key.end() + 1)
                }
                if (end != key.saved) {
                    nexts[key.id] = end
                }
            }
            var done = 0L
            for (row in mainRows) {
                var end = nexts[row.id] ?: row.saved
                if (row.end() >= 0) {
                    end = minOf(end, row.end() + 1)
                }
                done += (end - row.start()).coerceAtLeast(0L)
            }
            // The main-lane byte count, clamped like the offsets, is stored in item.bytesDone.
            item.bytesDone = done
            try {
                engine.getStore().updateProgress(item, nexts)
            } catch (e: Exception) {
                error = IOException("db", e)
                // Setting failed first makes every later nextJob return null.
                failed = true
                throw error!!
            }
            // In-memory saved values change only after the store accepted them.
            for (row in mainRows) {
                val end = nexts[row.id]
                if (end != null) {
                    row.saved = end
                }
            }
            for (row in tailRows) {
                val end = nexts[row.id]
                if (end != null) {
                    row.saved = end
                }
            }
            // Merging comes after saved is updated, because it needs rows whose saved has reached
            // their limit.
            mergeAdjacent(mainRows)
            mergeAdjacent(tailRows)
            flushPending()
            refreshSnapshots()
        }
    }

    /** Drops the tail lane. */
    fun dropTailRows() {
        synchronized(this) {
            for (row in activeRows) {
                if (row.isTail()) {
                    // Active tail rows end at their current position.
                    row.setEnd(row.position() - 1)
                }
            }
            for (i in tailRows.indices) {
                val row = tailRows[i]
                // Only stored rows need a removal. Unsaved tail rows just disappear from the list.
                if (row.id > 0) {
                    removedIds.add(row.id)
                }
            }
            tailRows.clear()
            flushPending()
            refreshSnapshots()
        }
    }

    /** Hands out the next job, or null when none can start now. */
    fun nextJob(): Job? {
        synchronized(this) {
            if (failed) {
                return null
            }
            val state = engine.getDownload(item.id)
            val resume = state != null
            val lastByte = (totalSize - 1L).coerceAtLeast(0L)
            // The playhead is clamped to a valid byte. With a size of 0, both it and lastByte are
            // 0.
            val from =
                if (state == null) 0L else state.playhead.coerceIn(0L, lastByte)
            val limit = nextFreePosition()
            var job: Job? = null
            val exclude = excludedRange
            if (exclude != null) {
                if (covers(exclude[0], exclude[1])) {
                    excludedRange = null
                } else {
                    var overlapping = 0
                    for (row in activeRows) {
                        if (row.end() >= exclude[0] && row.start() <= exclude[1]) {
                            overlapping++
                        }
                    }
                    // Jobs go into the excluded range only while fewer than max(1, concurrency -
                    // 1) active rows overlap it. With concurrency 4 that means fewer than three,
                    // so one connection stays outside. With concurrency 1 or 2 it means only while
                    // none overlaps.
                    if (overlapping < max(1, concurrency - 1)) {
                        job = tryJobAt(exclude[0], exclude[1], limit, resume)
                    }
                }
            }
            // Order of attempts: the excluded range, then from the playhead on, then from byte 0,
            // then cutting the largest active row.
            if (job == null) {
                job = tryJobAt(from, lastByte, limit, resume)
            }
            if (job == null && from > 0) {
                job = tryJobAt(0, lastByte, limit, resume)
            }
            if (job == null && !resume && !rangeSupported) {
                job = pickLargestGapJob()
            }
            // Without a playback state the saturation flag and read limit are left as they were.
            if (state != null) {
                updateLimits(from, limit)
            }
            // This may throw after setting failed if the batch cannot be written.
            flushPending()
            refreshSnapshots()
            return job
        }
    }

    /** Releases the row of a finished job. */
    fun releaseJob(job: Job) {
        synchronized(this) {
            activeRows.remove(job.row)
            if (job.tailBacked) {
                tailBackedJobs--
            }
        }
    }

    /** Splits active rows away from the playhead so other connections can take their rest. */
    fun scheduleAhead() {
        synchronized(this) {
            val state = engine.getDownload(item.id) ?: return
            if (failed) {
                return
            }
            val from = state.playhead.coerceIn(0L, (totalSize - 1L).coerceAtLeast(0L))
            updateLimits(from, nextFreePosition())
            if (saturated || activeRows.isEmpty()) {
                return
            }
            // Only a hole at the playhead triggers splitting.
            if (SegmentMath.contiguousBytes(mainRows, from) > 0 ||
                SegmentMath.contiguousBytes(tailRows, from) > 0
            ) {
                return
            }
            // An active row that will reach the playhead makes splitting unnecessary.
            if (activeRows.any { it.position() <= from && from <= it.end() }) {
                return
            }
            // With throughput 204800 and concurrency 3, window is 1228800 and ahead is from +
            // 3686400. An unmeasured throughput gives a 2 MiB window.
            val window =
                if (throughput <= 0) 2L * CHUNK else (throughput * 6).coerceIn(CHUNK, 8L * CHUNK)
            val ahead = concurrency.toLong() * window + from
            // For throughput 204800 the threshold is 102400. The result stays within 32 KiB to 256
            // KiB, and is 256 KiB when throughput is unmeasured.
            val threshold =
                if (throughput <= 0) CHUNK / 4 else (throughput / 2).coerceIn(CHUNK / 32, CHUNK / 4)
            val exclude = excludedRange
            for (row in activeRows.toList()) {
                // Rows already working inside [from, ahead) are left whole.
                if (row.position() < ahead && row.end() >= from) {
                    continue
                }
                if (exclude != null && row.end() >= exclude[0] && row.start() <= exclude[1]) {
                    continue
                }
                // A row splits only when at least twice the threshold remains, so the split-off
                // part keeps at least the threshold.
                if (row.end() - row.position() < threshold * 2) {
                    continue
                }
                splitRow(row, threshold)
            }
            flushPending()
            refreshSnapshots()
        }
    }

    /**
     * A row is complete once its saved offset reaches its limit.
     */
    private val Segment.isRowComplete: Boolean
        get() = saved >= limit()

    /** Keeps [stolen] bytes past the row's position and plans the rest as a new row. */
    private fun splitRow(row: Segment, stolen: Long) {
        val newStart = row.position() + stolen
        // Nothing is split when the kept bytes would reach the row's end.
        if (newStart - 1 >= row.end()) {
            return
        }
        val plan = if (row.isTail()) tailRows else mainRows
        var index = plan.indexOf(row)
        if (index < 0) {
            return
        }
        val newIndex = if (row.isTail()) nextTailId-- else nextMainId++
        val stolenRow = Segment(
            0L, item.id, newIndex, newStart, row.end(), newStart
        )
        plan.add(++index, stolenRow)
        row.setEnd(newStart - 1)
        if (row.id > 0) {
            savedOffsets[row.id] = row.end()
        }
        dirtyRows.add(stolenRow)
    }

    /** Cuts the largest active main-lane row in half while no tail lane exists. */
    private fun pickLargestGapJob(): Job? {
        // Runs only without a tail lane and while no tail-backed job is running.
        if (!tailRows.isEmpty() || tailBackedJobs > 0) {
            return null
        }
        var cut: Segment? = null
        var cutStart = 0L
        var gap = 0L
        for (row in activeRows) {
            if (row.isTail()) {
                continue
            }
            val rowStart = row.position()
            val size = row.end() - rowStart + 1
            if (size > gap) {
                gap = size
                cut = row
                cutStart = rowStart
            }
        }
        if (cut == null) {
            return null
        }
        // A row with less than 2 MiB left is not cut.
        if (gap < 2 * CHUNK) {
            return null
        }
        // The cut lands half the remaining gap past the position, but at least 256 KiB past it.
        // E.g. a 6 MiB gap is cut 3 MiB in.
        val cutAt = cutStart + max(CHUNK / 4, gap / 2)
        if (cutAt <= cut.position() || cutAt > cut.end()) {
            return null
        }
        return startJob(insertRowAfter(mainRows, cut, cutAt, false), cutAt, false)
    }

    /** Plans the tail lane if needed and hands out a slice of it. */
    private fun openNewRange(from: Long, resume: Boolean): Job? {
        if (!rangeSupported) {
            return null
        }
        if (tailRows.isEmpty()) {
            // The tail lane opens only within the last 32 MiB.
            if (totalSize - from > 32 * CHUNK) {
                return null
            }
            if (tailBackedJobs > 0 || activeRows.any { it.isTail() }) {
                return null
            }
            // Clearing the low 16 bits aligns down to 64 KiB, e.g. from 200000 gives 196608. The
            // pivot always lies past nextFreePosition(), and that call also advances highWater.
            val pivot = max(nextFreePosition() + 1, from and 0xffffL.inv())
            if (pivot >= totalSize) {
                return null
            }
            val pivotRow =
                Segment(0L, item.id, nextTailId--, pivot, totalSize - 1, pivot)
            tailRows.add(pivotRow)
            dirtyRows.add(pivotRow)
        }
        val tailLimit = tailRows[0].start()
        if (from < tailLimit) {
            return null
        }
        // Falls back to the first open slice of the tail lane.
        val found =
            findRowAt(tailRows, from, totalSize - 1) ?: findRowAt(tailRows, tailLimit, totalSize - 1)
                ?: return null
        // A slice starting past the row's position gets its own row. The bytes before it stay open
        // in the old one.
        val row = if (found.second > found.first.position()) {
            insertRowAfter(tailRows, found.first, found.second, true)
        } else {
            found.first
        }
        // Whatever lies past the slice is split off as another open tail row.
        var tailEnd = found.second + chooseChunkSize(tailRows, found.second, resume) - 1
        tailEnd = minOf(row.end(), tailEnd)
        if (tailEnd < row.end()) {
            insertRowAfter(tailRows, row, tailEnd + 1, true)
        }
        activeRows.add(row)
        // Tail jobs are not counted in tailBackedJobs.
        return Job(row, found.second, tailEnd, true, false)
    }

    private fun chooseChunkSize(
        rows: List<Segment>, position: Long, resume: Boolean
    ): Long {
        if (!resume) {
            // A fresh download takes 4 MiB with range support, otherwise throughput * 8 clamped to
            // 16..64 MiB.
            return if (rangeSupported) 4L * CHUNK else (throughput * 8).coerceIn(
                16L * CHUNK, 64L * CHUNK
            )
        }
        // On resume, e.g. throughput 307200 gives 1843200, capped at 4 MiB with range support.
        var chunk =
            if (throughput <= 0) 2L * CHUNK else (throughput * 6).coerceIn(
                CHUNK, 8L * CHUNK
            )
        if (rangeSupported) {
            chunk = min(chunk, 4L * CHUNK)
        }
        // Right after a hole that no active row is filling, jobs stay short.
        if (position > 0 && SegmentMath.contiguousBytes(rows, position - 1) == 0L && !isBeingDownloaded(
                position - 1
            )
        ) {
            chunk = LEAD_CHUNK
        }
        return chunk
    }

    private fun mergeAdjacent(list: ArrayList<Segment>) {
        var i = 0
        while (i < list.size - 1) {
            val first = list[i]
            val second = list[i + 1]
            if (first.id <= 0 || second.id <= 0 || activeRows.contains(first) || activeRows.contains(
                    second
                ) || !first.isClosed() || !first.isRowComplete || !second.isRowComplete || second.start() != first.end() + 1
            ) {
                i++
                continue
            }
            val joinedSaved = second.limit()
            first.setEnd(second.end())
            first.setLimit(joinedSaved)
            first.saved = joinedSaved
            savedOffsets[first.id] = first.end()
            nextOffsets[first.id] = joinedSaved
            savedOffsets.remove(second.id)
            nextOffsets.remove(second.id)
            removedIds.add(second.id)
            // i is not advanced, so the merged row can absorb its next neighbour too.
            list.removeAt(i + 1)
        }
    }

    /** True when either lane already holds the whole range. */
    private fun covers(from: Long, to: Long): Boolean {
        // E.g. from 100 to 199 needs 100 contiguous bytes from 100 in either lane.
        val length = to - from + 1
        return SegmentMath.contiguousBytes(mainRows, from) >= length ||
                SegmentMath.contiguousBytes(tailRows, from) >= length
    }

    private fun refreshSnapshots() {
        mainRowsSnapshot = ArrayList(mainRows)
        tailRowsSnapshot = ArrayList(tailRows)
    }

    private fun flushPending() {
        // Changed, new and removed rows are written in one batch.
        if (savedOffsets.isEmpty() && nextOffsets.isEmpty() && dirtyRows.isEmpty() && removedIds.isEmpty()) {
            return
        }
        try {
            // The pending collections are passed as copies, since they are cleared right after.
            engine.getStore().updateSegments(
                item.id,
                HashMap(savedOffsets),
                HashMap(nextOffsets),
                ArrayList(dirtyRows),
                ArrayList(removedIds)
            )
        } catch (e: Exception) {
            error = IOException("db", e)
            failed = true
            throw error!!
        } finally {
            // Pending changes are cleared even when the write fails; the planner is then marked
            // failed.
            savedOffsets.clear()
            nextOffsets.clear()
            dirtyRows.clear()
            removedIds.clear()
        }
    }

    private fun findRowAt(
        rows: List<Segment>, from: Long, to: Long
    ): Pair<Segment, Long>? {
        for (row in rows) {
            // Rows with a negative end, or ending before from, are never handed out here.
            if (row.end() < 0 || row.end() < from) {
                continue
            }
            // This stop relies on rows being in start order, which insertRowAfter and splitRow
            // keep.
            if (row.start() > to) {
                break
            }
            // Finished or active rows are skipped.
            if (row.position() > row.end() || activeRows.contains(row)) {
                continue
            }
            val candidate = max(row.position(), from)
            if (candidate <= row.end() && candidate <= to) {
                return Pair(row, candidate)
            }
        }
        return null
    }

    /**
     * Advances the high-water mark to the furthest written byte of the main
     * lane and returns the offset up to which main-lane jobs may start.
     */
    private fun nextFreePosition(): Long {
        // Without range support main-lane jobs are never held back.
        if (!rangeSupported) {
            return Long.MAX_VALUE
        }
        var position = highWater
        for (row in mainRows) {
            if (row.limit() > row.start() && row.limit() > position) {
                position = row.limit()
            }
        }
        // highWater only grows.
        highWater = position
        // Two chunks of lead per connection, e.g. concurrency 3 gives 6 MiB. From 8 connections
        // on, the 16 MiB cap applies.
        val lead = min(WINDOW_CAP, concurrency * MAX_AHEAD * CHUNK)
        return position + lead
    }

    /**
     * Claims [row] from [from]: the bytes before [from] and after the job's end
     * become rows of their own.
     */
    private fun startJob(row: Segment, from: Long, resume: Boolean): Job {
        // The bytes before from stay in the old row and remain open for other jobs.
        val owner = if (from > row.position()) {
            insertRowAfter(mainRows, row, from, false)
        } else {
            row
        }
        val tailBytes = SegmentMath.contiguousBytes(tailRows, from)
        val tailBacked = tailBytes > 0
        var jobEnd: Long
        if (tailBacked) {
            // Bytes the tail lane already holds, up to 8 MiB.
            jobEnd = minOf(owner.end(), minOf(tailBytes, 8L * CHUNK) + from - 1)
        } else {
            jobEnd = minOf(owner.end(), from + chooseChunkSize(mainRows, from, resume) - 1)
            val nextTail = findNextTailStart(from)
            // nextTail equal to from or -1 leaves the end unchanged.
            if (nextTail >= from + 1 && nextTail <= jobEnd) {
                // Stop below the next tail row.
                jobEnd = nextTail - 1
            }
        }
        if (jobEnd < owner.end()) {
            insertRowAfter(mainRows, owner, jobEnd + 1, false)
        }
        activeRows.add(owner)
        if (tailBacked) {
            tailBackedJobs++
        }
        return Job(owner, from, jobEnd, false, tailBacked)
    }

    private fun findNextTailStart(from: Long): Long {
        for (row in tailRows) {
            if (row.limit() > row.start() && row.limit() > from) {
                // The first tail row with written bytes past from, clamped up to from. Returns -1
                // when there is none.
                return max(row.start(), from)
            }
        }
        return -1
    }

    private fun isBeingDownloaded(position: Long): Boolean {
        for (active in activeRows) {
            if (active.position() <= position && position <= active.end()) {
                return true
            }
        }
        return false
    }

    private fun tryJobAt(from: Long, to: Long, limit: Long, resume: Boolean): Job? {
        val found = findRowAt(mainRows, from, to) ?: return null
        if (found.second <= limit) {
            return startJob(found.first, found.second, resume)
        }
        // Past the limit only a resumed download may use the tail lane.
        return if (resume) openNewRange(found.second, resume) else null
    }

    /** Updates the saturation flag and the read limit for the playhead at [from]. */
    private fun updateLimits(from: Long, limit: Long) {
        // Saturated means the playhead is beyond the limit, the tail lane cannot serve it, and
        // nothing is written at it.
        saturated = rangeSupported && from > limit && (tailRows.isEmpty() || from < tailRows[0].start()) && (!tailRows.isEmpty() || totalSize - from > 32 * CHUNK) && SegmentMath.contiguousBytes(
            mainRows, from
        ) == 0L
        readLimit = if (rangeSupported) min(limit, totalSize) else -1
    }

    /** Splits [after] at [position] and plans the upper part as a new row. */
    private fun insertRowAfter(
        rows: ArrayList<Segment>, after: Segment, position: Long, tail: Boolean
    ): Segment {
        // New rows get id 0 and are stored through dirtyRows. after must already be in rows.
        val index = if (tail) nextTailId-- else nextMainId++
        val row = Segment(
            0L, item.id, index, position, after.end(), position
        )
        rows.add(rows.indexOf(after) + 1, row)
        // The split keeps both parts: after ends at position - 1, and the new row runs from
        // position to after's old end.
        after.setEnd(position - 1)
        if (after.id > 0) {
            savedOffsets[after.id] = after.end()
        }
        dirtyRows.add(row)
        return row
    }

    companion object {
        /** One MiB. */
        private const val CHUNK = 1024L * 1024

        /** Job size right after a hole that no active row is filling. */
        private const val LEAD_CHUNK = 512L * 1024

        /** Upper bound on the lead past the high-water mark. */
        private const val WINDOW_CAP = 16L * CHUNK

        /** Chunks of lead per connection. */
        private const val MAX_AHEAD = 2L
    }
}
