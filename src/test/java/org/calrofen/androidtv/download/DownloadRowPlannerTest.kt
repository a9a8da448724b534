/*
 * Exercises DownloadRowPlanner on items stored in a fresh DownloadEngine's database. Each test
 * stores an item with its rows and builds a planner over the main rows and the tail rows. It then
 * takes jobs with nextJob, moves a job's row forward with setLimit as a connection's writes would,
 * and persists the rows with commit(snapshotOffsets()). The fifth and sixth constructor arguments
 * are the connection count and whether the server takes ranges, and these decide how far ahead of
 * the written bytes a job may start.
 */
package org.calrofen.androidtv.download

import app.download.DownloadDatabase
import app.download.MediaDownload
import app.download.Segment
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadRowPlannerTest {
    private val mib = 1024L * 1024
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var engine: DownloadEngine
    private val db: DownloadDatabase get() = engine.getStore()

    /** Each test gets a new engine, as a new process would. */
    @Before
    fun freshEngine() {
        // Clearing the static field instance by reflection keeps get from handing back an engine
        // from an earlier test, so it builds a new one.
        DownloadEngine::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        engine = DownloadEngine.get(ctx)
    }

    /** A stored item of [size] bytes; its rows are (index, first byte, last byte), stored unwritten. */
    private fun setUp(size: Long, ranges: Boolean, vararg rows: Triple<Int, Long, Long>, state: String = "queued"):
        Pair<MediaDownload, List<Segment>> {
        val item = MediaDownload().apply {
            account = "acc"; lid = "lid${System.nanoTime()}"; totalBytes = size; isResumable = ranges
            this.state = state; dirPath = "dl"; fileName = lid
        }
        db.insertItem(item, emptyList())
        // Each row's saved value equals its start, which means no byte of it is written yet.
        val segs = rows.map { (i, a, b) -> Segment(0, item.id, i, a, b, a) }
        db.replaceSegments(item.id, segs)
        return item to segs
    }

    private fun span(job: DownloadRowPlanner.Job?) = listOf(job!!.start, job.end)

    /** Stored rows as (index, first byte, last byte, next byte). */
    private fun stored(item: MediaDownload) =
        db.getSegments(item.id).map { listOf(it.index().toLong(), it.start(), it.end(), it.saved) }

    @Test
    fun freshRangedJobsAreSlicesHeldBackByTheLead() {
        val (item, rows) = setUp(20 * mib, true, Triple(0, 0L, 20 * mib - 1))
        // Two connections: the lead is 4 MiB past the high-water mark.
        val p = DownloadRowPlanner(engine, item, rows, emptyList(), 2, true, 0)
        val j1 = p.nextJob()
        assertEquals(listOf(0L, 4 * mib - 1), span(j1))
        assertEquals(listOf(4 * mib, 8 * mib - 1), span(p.nextJob()))
        assertNull(p.nextJob())
        assertTrue(p.getMainRows().all { it.id > 0 })
        // Handing out each slice cuts the single row. The remainder from 8 MiB becomes row 2,
        // which no job holds, and each new row is inserted with the next index.
        assertEquals(
            listOf(listOf(0L, 0, 4 * mib - 1, 0), listOf(1L, 4 * mib, 8 * mib - 1, 4 * mib),
                listOf(2L, 8 * mib, 20 * mib - 1, 8 * mib)),
            stored(item)
        )
        // A job may start at most the lead past the high-water mark. With row 0's next byte at 4
        // MiB − 1, the next start of 8 MiB is one byte too far; at 4 MiB it fits exactly.
        j1!!.row.setLimit(4 * mib - 1)
        assertNull(p.nextJob())
        j1.row.setLimit(4 * mib)
        assertEquals(listOf(8 * mib, 12 * mib - 1), span(p.nextJob()))
    }

    @Test
    fun commitStoresOffsetsAndMergesReleasedFinishedRows() {
        val (item, rows) = setUp(8 * mib, true, Triple(0, 0L, 8 * mib - 1))
        val p = DownloadRowPlanner(engine, item, rows, emptyList(), 2, true, 0)
        val j1 = p.nextJob()!!
        val j2 = p.nextJob()!!
        j1.row.setLimit(3 * mib)
        j2.row.setLimit(5 * mib)
        // commit stores each row's limit as its next byte.
        p.commit(p.snapshotOffsets())
        assertEquals(listOf(3 * mib, 5 * mib), db.getSegments(item.id).map { it.saved })
        // Written bytes of the main lane: 3 MiB + 1 MiB, not the furthest offset.
        assertEquals(4 * mib, item.bytesDone)
        assertEquals(4 * mib, db.getItem(item.id)!!.bytesDone)
        j1.row.setLimit(4 * mib)
        j2.row.setLimit(8 * mib)
        p.commit(p.snapshotOffsets())
        // Rows still in a job are not merged.
        assertEquals(2, p.getMainRows().size)
        p.releaseJob(j1)
        p.releaseJob(j2)
        // Once both rows are released and finished, commit merges them into one row that keeps row
        // 0's index and start, and row 1 leaves the store.
        p.commit(p.snapshotOffsets())
        assertEquals(listOf(8 * mib - 1), p.getMainRows().map { it.end() })
        assertEquals(listOf(listOf(0L, 0, 8 * mib - 1, 8 * mib)), stored(item))
    }

    @Test
    fun withoutRangesNoLeadAndTheLargestActiveRowIsCutInHalf() {
        val (item, rows) = setUp(18 * mib, false, Triple(0, 0L, 18 * mib - 1))
        val p = DownloadRowPlanner(engine, item, rows, emptyList(), 1, false, 0)
        val j1 = p.nextJob()!!
        assertEquals(listOf(0L, 16 * mib - 1), span(j1))
        // With one connection a ranged download would wait here (lead 2 MiB).
        val j2 = p.nextJob()!!
        assertEquals(listOf(16 * mib, 18 * mib - 1), span(j2))
        // Row 1 has 2 MiB left, row 0 one byte less: row 1 is cut 1 MiB in.
        j1.row.setLimit(14 * mib + 1)
        // The cut halves row 1's 2 MiB that is left: 16 MiB + 1 MiB gives a new job from 17 MiB to
        // the end, and row 1 now ends at 17 MiB − 1.
        assertEquals(listOf(17 * mib, 18 * mib - 1), span(p.nextJob()))
        assertEquals(17 * mib - 1, j2.row.end())
        assertNull(p.nextJob())
        assertEquals(listOf(0L, 16 * mib, 17 * mib), stored(item).map { it[1] })
        // Row 1's connection reads on past the cut; its stored next byte stops at the cut.
        j2.row.setLimit(17 * mib + 100)
        p.commit(p.snapshotOffsets())
        assertEquals(17 * mib, stored(item)[1][3])
    }

    @Test
    fun droppingGivenTailRowsRemovesThemFromTheStore() {
        val (item, rows) = setUp(
            12 * mib, true, Triple(0, 0L, 8 * mib - 1), Triple(-1, 8 * mib, 10 * mib - 1), Triple(-2, 10 * mib, 12 * mib - 1)
        )
        val p = DownloadRowPlanner(engine, item, rows.take(1), rows.drop(1), 2, true, 0)
        // lastTailStart is the start of the last tail row, here row −2 at 10 MiB, and it is −1
        // once no tail rows are left.
        assertEquals(10 * mib, p.lastTailStart())
        p.dropTailRows()
        assertTrue(p.getTailRows().isEmpty())
        assertEquals(-1L, p.lastTailStart())
        assertEquals(listOf(listOf(0L, 0, 8 * mib - 1, 0)), stored(item))
    }

    @Test
    fun resumedDownloadOpensTheTailLanePastTheLead() {
        // A done item with its file gives the engine's state for it (playhead 0): the resume path.
        val (item, rows) = setUp(12 * mib, true, Triple(0, 0L, 12 * mib - 1), state = "done")
        val vol = VolumeManager.listVolumes(ctx).first()
        item.volumeId = vol.id
        db.updateItem(item)
        // A one-byte file under dl on the item's volume, named with the item's full file name,
        // lets the engine find the item's file.
        File(File(vol.root, "dl").apply { mkdirs() }, item.fullFileName).writeBytes(ByteArray(1))
        val p = DownloadRowPlanner(engine, item, rows, emptyList(), 1, true, 0)
        // Resumed jobs are 2 MiB while throughput is unmeasured.
        assertEquals(listOf(0L, 2 * mib - 1), span(p.nextJob()))
        assertEquals(listOf(2 * mib, 4 * mib - 1), span(p.nextJob()))
        assertEquals(2 * mib, p.readLimit)
        // With one connection, the second job already starts at the 2 MiB lead, so the main lane
        // waits and the next job opens the tail lane at 4 MiB, right after the main lane's jobs.
        val tail = p.nextJob()!!
        assertTrue(tail.fromTail)
        assertEquals(listOf(4 * mib, 6 * mib - 1), span(tail))
        // Opening the tail cuts the remaining bytes into row −1 from 4 MiB and row −2 from 6 MiB,
        // with indexes counting down from −1.
        assertEquals(listOf(listOf(-1L, 4 * mib), listOf(-2L, 6 * mib)),
            stored(item).filter { it[0] < 0 }.map { it.take(2) })
        tail.row.setLimit(5 * mib)
        p.dropTailRows()
        // The running tail row ends where it got to.
        assertEquals(5 * mib - 1, tail.row.end())
        // dropTailRows leaves no negative-index row in the store.
        assertTrue(stored(item).all { it[0] >= 0 })
    }

    @Test
    fun storeFailureMarksThePlannerFailed() {
        // A stored row the planner does not know holds index 1, so the split's insert breaks UNIQUE(item_id, idx).
        val (item, rows) = setUp(20 * mib, true, Triple(0, 0L, 20 * mib - 1), Triple(1, 0L, 0L))
        val p = DownloadRowPlanner(engine, item, rows.take(1), emptyList(), 2, true, 0)
        // The split at 4 MiB tries to insert a new row with index 1, the store rejects it, and
        // nextJob passes the failure on as an IOException.
        assertThrows(IOException::class.java) { p.nextJob() }
        assertTrue(p.isFailed())
        assertNotNull(p.getError())
        // Row 1 (4 MiB on) would be free within the lead, yet nothing is handed out.
        assertNull(p.nextJob())
    }
}
