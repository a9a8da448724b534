/*
 * Checks DownloadDatabase against Robolectric's SQLite. An item and its subtitles round-trip and
 * are deleted together. A duplicate insert that fails leaves no stray subtitle row. One
 * updateSegments call applies end changes, progress, new rows and deletions. A failed segment
 * replace keeps the old rows. Each test inserts its own item with a distinct lid and reads it back
 * through getItem, getSubs and getSegments.
 */
package app.download

import android.database.sqlite.SQLiteConstraintException
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadDatabaseTest {
    /**
     * The database is built on the Robolectric application for this test instance.
     */
    private val db = DownloadDatabase(RuntimeEnvironment.getApplication())

    /**
     * Most fields are set away from their defaults so a column that is not stored or read back
     * shows up as a mismatch.
     */
    private fun item(lid: String) = MediaDownload().apply {
        account = "acc"; this.lid = lid; title = "Title $lid"; lastUrl = "http://h/$lid.mp4"
        quality = "hd"; season = 2; priority = 7; bytesDone = 300; urlExpires = 99
        isResumable = true; isAdult = true; state = "queued"; reason = "network"
    }

    /**
     * The subtitles built here differ only in their file name.
     */
    private fun sub(name: String) = Subtitle(0, 0, "s1", "fa", "fa", false, "Farsi", name, "http://h/1.srt", "", 0)

    @Test
    fun itemAndSubtitlesRoundTrip() {
        val id = db.insertItem(item("1"), listOf(sub("a.srt")))
        val back = db.getItem(id)!!
        assertEquals(id, back.id)
        assertEquals("acc", back.account)
        assertEquals("1", back.lid)
        assertEquals("hd", back.quality)
        assertEquals(2, back.season)
        assertEquals(7L, back.priority)
        assertEquals(300L, back.bytesDone)
        assertEquals(99L, back.urlExpires)
        // isPrealloc and isCompleted are never set in item, so they must read back false.
        assertTrue(back.isResumable && back.isAdult && !back.isPrealloc && !back.isCompleted)
        assertEquals("network", back.reason)
        assertEquals(listOf("a.srt"), db.getSubs(id).map { it.fileName })
        // The only item for account acc has priority 7, so maxPriority returns 7.
        assertEquals(7L, db.maxPriority("acc"))
        db.deleteItem(id)
        assertNull(db.getItem(id))
        // Deleting the item also leaves no subtitles under its id.
        assertTrue(db.getSubs(id).isEmpty())
    }

    @Test
    fun duplicateInsertRollsBackItsSubtitles() {
        db.insertItem(item("1"), listOf(sub("a.srt")))
        try {
            // Account acc with lid 1 is inserted a second time and is expected to hit a
            // constraint; the exception is tolerated so the state afterwards can be checked.
            db.insertItem(item("1"), listOf(sub("b.srt")))
        } catch (_: SQLiteConstraintException) {
        }
        assertEquals(1, db.getItemsByAccount("acc").size)
        // The raw count over the whole sub table shows that b.srt was not kept, so a failed item
        // insert takes its subtitles with it.
        val all = db.readableDatabase.rawQuery("SELECT COUNT(*) FROM sub", null).use { it.moveToFirst(); it.getInt(0) }
        assertEquals(1, all)
    }

    @Test
    fun segmentsUpdateInOneBatchAndKeepStartOrder() {
        val id = db.insertItem(item("2"), emptyList())
        db.replaceSegments(id, listOf(Segment(0, id, 0, 0, 999, 0)))
        val first = db.getSegments(id).single()
        // The new tail has index -1 and covers bytes 500 to 999, with its current byte at 500.
        val tail = Segment(0, id, -1, 500, 999, 500)
        // The first row ends before the new tail row; both are stored in one call.
        db.updateSegments(id, mapOf(first.id to 499L), mapOf(first.id to 200L), listOf(tail), emptyList())
        val rows = db.getSegments(id)
        // Rows come back ordered by first byte: 0..499, then 500..999.
        assertEquals(listOf(0L to 499L, 500L to 999L), rows.map { it.firstByte to it.lastByte })
        assertEquals(200L, rows[0].currentByte)
        // The tail is removed by the id held in tail, which leaves a single row.
        db.updateSegments(id, emptyMap(), emptyMap(), emptyList(), listOf(tail.id))
        assertEquals(1, db.getSegments(id).size)
    }

    @Test
    fun replaceWithDuplicateIndexKeepsOldSegments() {
        val id = db.insertItem(item("3"), emptyList())
        db.replaceSegments(id, listOf(Segment(0, id, 0, 0, 99, 0)))
        try {
            // Both new segments share index 1, so the replace fails and the single old segment
            // with index 0 must remain.
            db.replaceSegments(id, listOf(Segment(0, id, 1, 0, 49, 0), Segment(0, id, 1, 50, 99, 50)))
        } catch (_: SQLiteConstraintException) {
        }
        assertEquals(listOf(0), db.getSegments(id).map { it.index })
    }
}
