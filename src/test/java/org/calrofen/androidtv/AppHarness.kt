/*
 * A test base that starts the app through the console's DartSide and records every reply and event
 * as a parsed map in lines. Tests send calls through call, then find replies and events by polling
 * lines from an index taken before the call, with time passed by dart.waitFor. freshProcess clears
 * the download engine's singleton before each test. stopApp stops the account's downloads, quits
 * the app and stops the server. mp4, tempFile and TestServer supply the media and the Range-aware
 * HTTP server the tests download from.
 */
package org.calrofen.androidtv

import com.sun.net.httpserver.HttpServer
import console.DartSide
import console.Json
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.calrofen.androidtv.download.DownloadEngine
import org.junit.After
import org.junit.Before

/** Starts the app with the console's Dart side and keeps every reply and event as a map. */
abstract class AppHarness {
    /**
     * A CopyOnWriteArrayList lets await read a snapshot while new lines are appended.
     */
    val lines = CopyOnWriteArrayList<Map<String, Any?>>()
    /**
     * Because dart is lazy, the app starts only when a test first touches it, after freshProcess
     * has cleared the engine.
     */
    val dart: DartSide by lazy {
        @Suppress("UNCHECKED_CAST")
        DartSide { lines.add(Json.parse(it) as Map<String, Any?>) }
    }
    val server = TestServer()

    /** Each test is a new process for the app's singletons. */
    @Before
    fun freshProcess() {
        // Sets DownloadEngine's static instance field to null by reflection, so the next get
        // builds a new engine.
        DownloadEngine::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopApp() {
        // This touches dart, which starts the app if the test never used it.
        val engine = DownloadEngine.get(dart.activity)
        engine.stopAccount(engine.settings.account)
        dart.quit()
        server.stop()
    }

    /** Calls [method] and waits for its reply. */
    fun call(channel: String, method: String, args: Any? = null): Map<String, Any?> {
        // from is taken before the call is sent, so an earlier reply to the same method cannot
        // match.
        val from = lines.size
        dart.call(channel, method, args)
        return await(from) { it["call"] == method }
    }

    /** Waits, letting time pass, for the first line from [from] on that matches. */
    fun await(from: Int = 0, timeoutMs: Long = 15_000, match: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
        // The timeout counts 50 ms waits on dart's clock, not wall time; the failure message lists
        // every line received.
        var waited = 0L
        while (true) {
            lines.drop(from).firstOrNull(match)?.let { return it }
            if (waited >= timeoutMs) throw AssertionError("nothing matched after $from in $lines")
            dart.waitFor(50)
            waited += 50
        }
    }

    /** Waits for an event with `e` = [e] (and more checks) on [channel]. */
    fun awaitEvent(channel: String, e: String, from: Int = 0, match: (Map<String, Any?>) -> Boolean = { true }) =
        @Suppress("UNCHECKED_CAST")
        (await(from) { it["event"] == channel && (it["data"] as? Map<String, Any?>)?.get("e") == e && match(it["data"] as Map<String, Any?>) }["data"] as Map<String, Any?>)
}

/** An MP4 file of [seconds] and [width]x[height]: ftyp, moov (mvhd, trak/tkhd), then [payload] bytes of mdat. */
fun mp4(seconds: Int, width: Int, height: Int, payload: Int): ByteArray {
    // Each box is a big-endian 4-byte size that includes the 8-byte header, then the 4-character
    // type, then the body.
    fun box(type: String, body: ByteArray) =
        ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
    // The mvhd body holds version/flags, creation and modification times, a timescale of 1000 and
    // a duration of seconds × 1000, with the rest zero. For 60 s the duration is 60 000.
    val mvhd = ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000).array()
    // tkhd stores width and height at offsets 76 and 80 as 16.16 fixed point, so 1920 is written
    // as 1920 shl 16.
    val tkhd = ByteBuffer.allocate(84).apply { position(76); putInt(width shl 16); putInt(height shl 16) }.array()
    val head = box("ftyp", "isom\u0000\u0000\u0000\u0000isom".toByteArray()) +
        box("moov", box("mvhd", mvhd) + box("trak", box("tkhd", tkhd)))
    // The payload repeats a non-constant pattern, so a byte written to the wrong place fails a
    // comparison.
    return head + box("mdat", ByteArray(payload) { (it * 31 % 251).toByte() })
}

/** Writes [bytes] to a new file in the temp folder. */
fun tempFile(name: String, bytes: ByteArray): File =
    File(System.getProperty("java.io.tmpdir"), "calrofen-${System.nanoTime()}-$name").apply { writeBytes(bytes) }

/** A loopback HTTP server with Range support; [missing] paths answer 404; reads can be slowed by [delayMs] per 64 KiB. */
class TestServer {
    /**
     * Bodies are keyed by request path, such as /a.mp4.
     */
    val files = ConcurrentHashMap<String, ByteArray>()
    val missing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Each served request is logged as its path and Range header (empty when there is none);
     * requests answered with 404 are not logged.
     */
    val ranges = CopyOnWriteArrayList<String>()
    @Volatile var delayMs = 0L
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = files[path]
            try {
                if (body == null || path in missing) {
                    ex.sendResponseHeaders(404, -1)
                    return@createContext
                }
                val range = ex.requestHeaders.getFirst("Range")
                ranges.add("$path ${range ?: ""}")
                var first = 0L
                var last = body.size - 1L
                // Only the form bytes=first-last is read. An empty last means the end of the body,
                // and a larger last is clamped to the body's last byte.
                Regex("bytes=(\\d+)-(\\d*)").find(range ?: "")?.let { m ->
                    first = m.groupValues[1].toLong()
                    if (m.groupValues[2].isNotEmpty()) last = minOf(last, m.groupValues[2].toLong())
                }
                ex.responseHeaders.add("Accept-Ranges", "bytes")
                // The ETag is the body size in quotes, which is the same value the killed-process
                // test stores as the item's etag.
                ex.responseHeaders.add("ETag", "\"${body.size}\"")
                if (range != null) ex.responseHeaders.add("Content-Range", "bytes $first-$last/${body.size}")
                // The length is last - first + 1: for bytes=1048576- on a 2 MiB body, that is 1
                // 048 576.
                ex.sendResponseHeaders(if (range != null) 206 else 200, last - first + 1)
                var at = first.toInt()
                while (at <= last) {
                    // The body is written in 64 KiB chunks with delayMs after each, so a 10 MiB
                    // body at 20 ms takes 160 chunks, about 3.2 s.
                    val n = minOf(65_536, (last + 1 - at).toInt())
                    ex.responseBody.write(body, at, n)
                    at += n
                    if (delayMs > 0) Thread.sleep(delayMs)
                }
            } catch (_: Exception) {
            } finally {
                ex.close()
            }
        }
        start()
    }

    /**
     * Port 0 was given at creation so the system picks a free port; the port is read back here.
     */
    fun url(path: String) = "http://127.0.0.1:${http.address.port}$path"

    fun stop() = http.stop(0)
}
