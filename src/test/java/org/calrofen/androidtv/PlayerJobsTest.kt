/*
 * Drives the player channel end to end. create makes a player, reads its id from the ok map and
 * listens on that player's events channel. Each test then sends calls and waits for the event
 * lines the app prints. Media comes either from a temporary file or from the harness's server,
 * whose missing set turns a served file into a 404 during playback. Positions are read through
 * Number, so an Int or a Long both pass.
 */
package org.calrofen.androidtv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest : AppHarness() {
    private val player = "org.calrofen.androidtv/player"

    /** Creates a player and listens on its events; gives the events channel and the id. */
    private fun create(): Pair<String, Int> {
        @Suppress("UNCHECKED_CAST")
        val id = (call(player, "create")["ok"] as Map<String, Any?>)["id"] as Int
        val events = "$player/events/$id"
        dart.listen(events)
        return events to id
    }

    private fun ms(event: Map<String, Any?>) = (event["ms"] as Number).toLong()

    @Test
    fun createDisposeAndBadCalls() {
        val (events, id) = create()
        // An empty url is refused as bad_args, and an id that was never created, such as 99, gives
        // unknown_player.
        assertEquals("bad_args", call(player, "open", mapOf("id" to id, "url" to ""))["error"])
        assertEquals("unknown_player", call(player, "play", mapOf("id" to 99))["error"])
        assertEquals(null, call(player, "dispose", mapOf("id" to id))["ok"])
        assertTrue(lines.any { it["event"] == events && it["end"] == true })
        assertEquals("unknown_player", call(player, "play", mapOf("id" to id))["error"])
        create()
        assertTrue(call(player, "disposeAll").containsKey("ok"))
        // There are two end lines in all, the first player's from dispose and the second's from
        // disposeAll, so the disposed stream is not ended a second time.
        assertEquals(2, lines.count { it["end"] == true })
    }

    @Test
    fun openFilePlayPauseSeekAndSpeed() {
        val (events, id) = create()
        val file = tempFile("a.mp4", mp4(20, 1280, 720, 400_000))
        call(player, "open", mapOf("id" to id, "url" to file.path, "startMs" to 0))
        call(player, "play", mapOf("id" to id))
        assertEquals(20_000L, ms(awaitEvent(events, "duration")))
        val size = awaitEvent(events, "size")
        assertEquals(1280, size["w"])
        assertEquals(720, size["h"])
        awaitEvent(events, "firstFrame")
        awaitEvent(events, "state") { it["state"] == "ready" && it["playing"] == true }
        // The third argument is the index in lines to search from, so only a pos event printed
        // from now on counts.
        val pos = awaitEvent(events, "pos", lines.size)
        assertTrue(pos.containsKey("bw") && pos.containsKey("need") && pos.containsKey("buf"))

        call(player, "pause", mapOf("id" to id))
        // Starting one line back lets a state event that is already the last printed line count.
        awaitEvent(events, "state", lines.size - 1) { it["playing"] == false }
        val from = lines.size
        call(player, "seekTo", mapOf("id" to id, "ms" to 12_000))
        call(player, "setSpeed", mapOf("id" to id, "speed" to 5.0))
        call(player, "play", mapOf("id" to id))
        val first = ms(awaitEvent(events, "pos", from) { ms(it) >= 12_000 })
        // At the clamped speed of 2, one second moves about 2 000 ms, which lies inside 1 500..3
        // 000; at the requested 5 it would be near 5 000 and fail.
        dart.waitFor(1_000)
        val later = ms(awaitEvent(events, "pos", lines.size))
        // The speed is clamped to 2, so a second moves the position about two seconds.
        assertTrue("moved ${later - first}", later - first in 1_500..3_000)
    }

    @Test
    fun subtitlesAreFetchedParsedAndFollowThePosition() {
        server.files["/v.mp4"] = mp4(30, 640, 360, 300_000)
        server.files["/en.srt"] = "1\r\n00:00:00,000 --> 00:00:20,000\r\nHello there\r\n\r\n".toByteArray()
        server.files["/fa.srt"] = "1\n00:00:00,000 --> 00:00:20,000\n.سلام\n\n2\n00:00:20,000 --> 00:00:25,000\n!خوبی\n".toByteArray()
        val (events, id) = create()
        val subs = listOf(mapOf("url" to server.url("/en.srt")))
        call(player, "open", mapOf("id" to id, "url" to server.url("/v.mp4"), "subtitles" to subs))
        call(player, "setSubtitles", mapOf("id" to id, "primary" to 0, "secondary" to -1, "offsetMs" to 0))
        // The en file has CRLF line ends and one cue from 0 to 20 s, so it shows as primary while
        // the position is still at the start.
        assertEquals("Hello there", awaitEvent(events, "cues")["primary"])

        // Added files follow en, so fa becomes index 1 and none.srt, which was never put on the
        // server, becomes index 2.
        call(player, "addSubtitles", mapOf("id" to id, "subtitles" to listOf(mapOf("url" to server.url("/fa.srt")), mapOf("url" to server.url("/none.srt")))))
        call(player, "setSubtitles", mapOf("id" to id, "primary" to 1, "secondary" to 0))
        // The fa cue is stored with a leading full stop and is expected back with the stop at its
        // end; waiting on that text skips cues events from the earlier selection.
        val both = awaitEvent(events, "cues") { it["primary"] == "سلام." }
        assertEquals("Hello there", both["secondary"])
        call(player, "setSubtitle", mapOf("id" to id, "index" to 2))
        assertEquals(2, awaitEvent(events, "subError")["index"])
    }

    @Test
    fun linkFailureAfterStartIsReportedOnceAndRelinkPlays() {
        server.files["/old.mp4"] = mp4(60, 640, 360, 600_000)
        server.files["/new.mp4"] = server.files["/old.mp4"]!!
        val (events, id) = create()
        call(player, "open", mapOf("id" to id, "url" to server.url("/old.mp4")))
        call(player, "play", mapOf("id" to id))
        awaitEvent(events, "firstFrame")
        server.missing += "/old.mp4"
        val from = lines.size
        // With old.mp4 marked missing, the fetch this seek needs comes back as HTTP 404.
        call(player, "seekTo", mapOf("id" to id, "ms" to 30_000))
        assertEquals(404, awaitEvent(events, "link", from)["http"])
        call(player, "relink", mapOf("id" to id, "url" to server.url("/new.mp4")))
        awaitEvent(events, "pos", from) { ms(it) > 30_000 }
        // The failure is reported once: among the lines since the seek, only one event has e equal
        // to link.
        assertEquals(1, lines.drop(from).count { (it["data"] as? Map<*, *>)?.get("e") == "link" })
        // A logged range request for new.mp4 shows that the data after relink came from the new
        // url.
        assertTrue(server.ranges.any { it.startsWith("/new.mp4") })
    }

    @Test
    fun fatalErrorBeforeStartIsSent() {
        val (events, id) = create()
        call(player, "open", mapOf("id" to id, "url" to server.url("/gone.mp4")))
        // gone.mp4 was never put on the server, so the open fails before playback starts and is
        // sent as an error event carrying the HTTP status.
        val error = awaitEvent(events, "error")
        assertEquals(404, error["http"])
        assertEquals("", error["dl"])
    }
}
