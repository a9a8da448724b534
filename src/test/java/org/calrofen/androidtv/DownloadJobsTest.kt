/*
 * Runs whole download jobs through the downloads channel against TestServer. configure points the
 * origin at the server, so cdn.example URLs are fetched from loopback. Items are enqueued and then
 * polled through list until they reach a state. The tests cover ranged multi-connection downloads
 * with subtitles and notifications, and pause, resume, move, resumeAll and delete. They also cover
 * parking on network loss, resuming an item that a killed process left half-done, and playing a
 * file while it downloads. Server delays keep downloads slow enough to catch mid-way and are set
 * to 0 to let them finish.
 */
package org.calrofen.androidtv

import android.app.Notification
import android.app.NotificationManager
import app.download.DownloadDatabase
import app.download.DownloadSettings
import app.download.MediaDownload
import app.download.Segment
import java.io.File
import org.calrofen.androidtv.download.VolumeManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest : AppHarness() {
    private val downloads = "org.calrofen.androidtv/downloads"
    private val mib = 1024 * 1024

    private fun configure(maxFiles: Int = 2) {
        // devOrigin replaces the scheme and host of every item URL with the test server's origin.
        call(downloads, "configure", mapOf("account" to "acc", "devOrigin" to server.url(""), "serverMaxFiles" to 4, "serverMaxConn" to 8))
        // The downloads' own storage request comes first; the queue goes on whatever the answer.
        assertTrue(dart.permission(false))
        call(downloads, "setOptions", mapOf("maxFiles" to maxFiles, "connections" to 4))
    }

    private fun enqueue(lid: String, path: String, sub: String? = null): Long {
        // The subtitle URL also uses the cdn.example host and is rewritten to the server like the
        // media URL.
        val subs = listOfNotNull(sub?.let { mapOf("sub_id" to "s$lid", "lang_code" to "en", "url" to "https://cdn.example$it") })
        val reply = call(downloads, "enqueue", mapOf("lid" to lid, "title" to "T$lid", "last_url" to "https://cdn.example$path", "subs" to subs))
        // The enqueue reply's ok field holds the new item's id.
        return (reply["ok"] as Number).toLong()
    }

    @Suppress("UNCHECKED_CAST")
    private fun list() = call(downloads, "list")["ok"] as List<Map<String, Any?>>

    private fun item(id: Long) = list().first { (it["id"] as Number).toLong() == id }

    /**
     * This polls list every 100 ms of dart time until match holds or the timeout passes.
     */
    private fun awaitItem(id: Long, timeoutMs: Long = 30_000, match: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
        var waited = 0L
        while (true) {
            val it = item(id)
            if (match(it)) return it
            if (waited > timeoutMs) throw AssertionError("item $id stays $it")
            dart.waitFor(100)
            waited += 100
        }
    }

    private fun bytes(it: Map<String, Any?>) = (it["bytesDone"] as Number).toLong()

    @Test
    fun enqueuedItemsDownloadInRangesWithTheirSubtitles() {
        // The two bodies use different moduli, so mixing up the files fails the comparison.
        server.files["/a.mp4"] = ByteArray(10 * mib) { (it % 253).toByte() }
        server.files["/b.mp4"] = ByteArray(6 * mib) { (it % 241).toByte() }
        server.files["/a.srt"] = "1\n00:00:01,000 --> 00:00:02,000\nHi\n".toByteArray()
        // At 20 ms per 64 KiB chunk, the 10 MiB file takes about 3.2 s, long enough to be seen
        // while it downloads.
        server.delayMs = 20
        configure()
        @Suppress("UNCHECKED_CAST")
        val volumes = call(downloads, "getOptions")["ok"] as Map<String, Any?>
        assertTrue((volumes["volumes"] as List<*>).isNotEmpty())
        assertTrue(VolumeManager.findMountPathForVolume("proc").endsWith("/proc"))
        val a = enqueue("a", "/a.mp4", "/a.srt")
        val b = enqueue("b", "/b.mp4")
        val nm = dart.activity.getSystemService(NotificationManager::class.java)
        awaitItem(a) { bytes(it) > 0 && it["state"] == "downloading" }
        // Notification 7301 is expected while work is running.
        await { shadowOf(nm).getNotification(7301) != null }
        for (id in listOf(a, b)) awaitItem(id) { it["state"] == "done" }
        val fileA = File(item(a)["path"] as String)
        assertArrayEquals(server.files["/a.mp4"], fileA.readBytes())
        assertArrayEquals(server.files["/b.mp4"], File(item(b)["path"] as String).readBytes())
        // The third line of the saved .srt is the cue text.
        assertEquals(listOf("Hi"), fileA.parentFile!!.listFiles()!!.filter { it.name.endsWith(".srt") }.map { it.readText().lines()[2] })
        // At least three distinct ranges on a.mp4 show that the file was split across connections.
        assertTrue(server.ranges.filter { it.startsWith("/a.mp4 bytes=") }.distinct().size >= 3)
        // Idle again: the foreground notification goes, the done notices stay.
        await { shadowOf(nm).getNotification(7301) == null }
        // The done notice's title is the item title, T followed by the lid a.
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Ta" })
    }

    @Test
    fun pauseResumeMoveResumeAllAndDelete() {
        server.files["/p.mp4"] = ByteArray(8 * mib) { (it % 13).toByte() }
        // At 100 ms per chunk, the 8 MiB file takes about 12.8 s, which leaves time to pause
        // part-way through.
        server.delayMs = 100
        configure(maxFiles = 1)
        val p = enqueue("p", "/p.mp4")
        awaitItem(p) { bytes(it) > 0 }
        call(downloads, "pause", mapOf("id" to p))
        val paused = awaitItem(p) { it["state"] == "paused" }
        // This marks how many requests the server had logged when the item paused.
        val before = server.ranges.size
        // The paused item holds some bytes, but not all of them.
        assertTrue(bytes(paused) in 1 until 8L * mib)
        server.delayMs = 0
        call(downloads, "resume", mapOf("id" to p))
        val done = awaitItem(p) { it["state"] == "done" }
        assertArrayEquals(server.files["/p.mp4"], File(done["path"] as String).readBytes())
        // Resumed from its segments: no range is asked for from byte 0 again.
        val resumed = server.ranges.drop(before).filter { Regex("bytes=\\d+-\\d+").containsMatchIn(it) }
        // Only requests with both ends set, made after the pause, are checked.
        assertTrue(resumed.isNotEmpty() && resumed.none { "bytes=0-" in it })

        server.files["/q.mp4"] = ByteArray(mib)
        server.files["/r.mp4"] = ByteArray(mib)
        // q and r are enqueued with autoStart off; they are expected to finish only after the
        // resumeAll below.
        call(downloads, "setOptions", mapOf("autoStart" to false))
        val q = enqueue("q", "/q.mp4")
        val r = enqueue("r", "/r.mp4")
        call(downloads, "move", mapOf("id" to r, "to" to "top"))
        // Moving to top puts r first in the list; moving to bottom puts it last.
        assertEquals(r, (list().first()["id"] as Number).toLong())
        call(downloads, "move", mapOf("id" to r, "to" to "bottom"))
        assertEquals(r, (list().last()["id"] as Number).toLong())
        for (id in listOf(q, r)) call(downloads, "pause", mapOf("id" to id))
        call(downloads, "resumeAll")
        for (id in listOf(q, r)) awaitItem(id) { it["state"] == "done" }

        call(downloads, "delete", mapOf("id" to p))
        assertTrue(list().none { (it["id"] as Number).toLong() == p })
        assertTrue(!File(done["path"] as String).exists())
        // An enqueue with only a lid is rejected as bad_args, and id 999 matches no item.
        assertEquals("bad_args", call(downloads, "enqueue", mapOf("lid" to "x"))["error"])
        assertEquals("unknown_item", call(downloads, "pause", mapOf("id" to 999))["error"])
    }

    @Test
    fun lostNetworkParksItemsAndItsReturnRequeuesThem() {
        server.files["/n.mp4"] = ByteArray(6 * mib) { (it % 7).toByte() }
        server.delayMs = 30
        configure()
        val n = enqueue("n", "/n.mp4")
        awaitItem(n) { it["state"] == "downloading" }
        // Reporting network loss should park the running item as waiting_network; reporting the
        // network's return should requeue it.
        dart.network(false)
        awaitItem(n) { it["state"] == "waiting_network" }
        server.delayMs = 0
        dart.network(true)
        val done = awaitItem(n) { it["state"] == "done" }
        assertArrayEquals(server.files["/n.mp4"], File(done["path"] as String).readBytes())
    }

    @Test
    fun halfDoneItemLeftRunningByAKilledProcessResumesFromItsSegments() {
        val body = ByteArray(2 * mib) { (it % 11).toByte() }
        server.files["/k.mp4"] = body
        val app = RuntimeEnvironment.getApplication()
        DownloadSettings(app).updateSettings(mapOf("account" to "acc", "devOrigin" to server.url("")))
        val db = DownloadDatabase(app)
        val item = MediaDownload().apply {
            account = "acc"; lid = "k"; title = "K"; fileName = "K"; lastUrl = "https://cdn.example/k.mp4"
            state = "downloading"; totalBytes = body.size.toLong(); isResumable = true; etag = "\"${body.size}\""
        }
        val id = db.insertItem(item, emptyList())
        db.replaceSegments(id, listOf(Segment(0, id, 0, 0, body.size - 1L, mib.toLong())))
        // The part file goes in the first volume's root under the item's partFileName.
        File(VolumeManager.listVolumes(app).first().root, item.partFileName).writeBytes(body.copyOf(mib))
        // Touching dart.activity starts the app; no download call is made before the item is
        // awaited.
        assertNotNull(dart.activity)
        val done = awaitItem(id) { it["state"] == "done" }
        assertArrayEquals(body, File(done["path"] as String).readBytes())
        // The item resumes with one request from the segment's current byte to the end:
        // bytes=1048576-2097151.
        assertTrue(server.ranges.contains("/k.mp4 bytes=$mib-${body.size - 1}"))
        // Nothing on this path asked for a permission.
        assertNull(shadowOf(dart.activity).lastRequestedPermission)
    }

    @Test
    fun playerPlaysADownloadWhileItDownloads() {
        // The file is 60 s at 1920x1080, followed by 6 MiB of mdat.
        server.files["/v.mp4"] = mp4(60, 1920, 1080, 6 * mib)
        server.delayMs = 100
        configure()
        val id = enqueue("v", "/v.mp4")
        awaitItem(id) { bytes(it) > 0 }
        val player = "org.calrofen.androidtv/player"
        @Suppress("UNCHECKED_CAST")
        val pid = (call(player, "create")["ok"] as Map<String, Any?>)["id"]
        val events = "$player/events/$pid"
        dart.listen(events)
        // The player is opened on the download's id rather than on a server URL.
        call(player, "open", mapOf("id" to pid, "url" to "://$id"))
        call(player, "play", mapOf("id" to pid))
        // 60 000 ms follows from the mvhd duration of 60 × 1000 at a timescale of 1000.
        assertEquals(60_000, awaitEvent(events, "duration")["ms"])
        // Loaded ranges on the timeline and per-mille progress arrive while the file still downloads.
        awaitEvent(events, "dl") { it["st"] == "downloading" && (it["pm"] as Int) in 1..999 && (it["r"] as List<*>).isNotEmpty() }
        server.delayMs = 0
        // With the delay removed, the download finishes and progress reaches 1000 per mille.
        awaitEvent(events, "dl") { it["done"] == true && it["pm"] == 1000 }
    }
}
