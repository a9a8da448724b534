/*
 * Holds one segment row's byte range and its write progress. Workers move downloadedEnd forward as
 * bytes land, while the planner may shrink lastByte under its lock. The accessor methods give the
 * planner a view of the same three fields.
 */
package app.download

/**
 * One row of the segment table: bytes [firstByte, lastByte] of an item (lastByte inclusive, negative
 * when open-ended), with currentByte the stored next_byte. Index 0 and up is the main lane, below 0 the
 * tail lane. downloadedEnd is the end (exclusive) of the bytes written so far.
 */
class Segment(
    var id: Long,
    val itemId: Long,
    val index: Int,
    val firstByte: Long,
    @Volatile var lastByte: Long,
    @Volatile var currentByte: Long,
) {
    /**
     * Starts at the stored next_byte, so a resumed row counts the bytes already on disk as
     * written.
     */
    @Volatile var downloadedEnd: Long = currentByte

    /** The next_byte stored for this row, as the planner reads it. */
    var saved: Long
        get() = currentByte
        set(value) { currentByte = value }

    fun index(): Int = index
    fun start(): Long = firstByte
    fun end(): Long = lastByte
    fun setEnd(value: Long) { lastByte = value }
    fun position(): Long = downloadedEnd
    fun limit(): Long = downloadedEnd
    fun setLimit(value: Long) { downloadedEnd = value }
    fun isTail(): Boolean = index < 0
    /**
     * A row covering bytes 0..99 closes once downloadedEnd reaches 100. An open-ended row
     * (negative lastByte) never closes.
     */
    fun isClosed(): Boolean = lastByte >= 0 && downloadedEnd > lastByte
}
