/*
 * Downloads one item on its own runner thread. download resolves the folder, probes the server for
 * length and range support, keeps or resets the stored segment rows and opens the part file.
 * runWorkers then starts worker threads that take jobs from a DownloadRowPlanner: each job either
 * fetches bytes over HTTP or copies them from the tail file. Meanwhile the runner commits offsets
 * and measures speed once a second. Each write moves its row forward under the planner's lock and
 * republishes spans to the DownloadState the player reads. Success renames the part file and
 * fetches subtitles; any throw goes through execute to fail or Cancelled before the engine hears
 * of the end.
 */
package org.calrofen.androidtv.download

import app.download.DownloadErrorKind
import app.download.DownloadIOException
import app.download.DownloadState
import app.download.MediaDownload
import app.download.ResponseHeaders
import app.download.Segment
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Downloads one item: asks for the file, runs the planner's jobs on worker threads into the part
 * file (main lane) and the tail file (tail lane), then renames it and fetches the subtitles.
 */
internal class DownloadTask(private val engine: DownloadEngine, val item: MediaDownload) {
    /** Shared with the player while the task runs. */
    val state = DownloadState(item.totalBytes)

    /** An open answer a worker keeps reading across contiguous jobs (servers without ranges). */
    private class Stream(val conn: HttpURLConnection, val input: InputStream, var pos: Long)

    /**
     * Checked by every loop; stop sets it, and the disconnects break blocked reads so the loops
     * see it.
     */
    @Volatile private var stopped = false
    @Volatile private var planner: DownloadRowPlanner? = null
    /**
     * Set by connect on a 429 or 503 and read by fail; -1 means no Retry-After was given.
     */
    @Volatile private var retryAfterMs = -1L
    /**
     * Holds only the first error; abort's compare-and-set ignores later ones.
     */
    private val failure = AtomicReference<Throwable>()
    /**
     * Every open connection, so stop and abort can cut them all at once.
     */
    private val conns: MutableSet<HttpURLConnection> = ConcurrentHashMap.newKeySet()
    /**
     * Counts network bytes only (not tail copies); runWorkers turns it into bytes per second.
     */
    private val received = AtomicLong()
    /**
     * A daemon thread, so an unfinished download never keeps the process alive.
     */
    private val runner = Thread({ execute() }, "mvdl-${item.id}").apply { isDaemon = true }
    private val store get() = engine.getStore()
    /**
     * Set in download before any worker starts.
     */
    private var url = ""
    private var mainCh: FileChannel? = null
    private var tailCh: FileChannel? = null
    private lateinit var tailFile: File

    /** Bytes written in the main lane. */
    val bytesDone: Long get() = planner?.mainLaneBytes ?: item.bytesDone

    /**
     * Runs execute on the runner thread; called once.
     */
    fun start() = runner.start()

    /** Workers end promptly (connections closed); progress is committed; the item's state is left alone. */
    fun stop() {
        stopped = true
        // Disconnecting breaks reads in progress, so workers reach their stopped checks quickly.
        conns.forEach { it.disconnect() }
    }

    fun join() {
        // Joining its own thread would never return, so a call from the runner itself skips the
        // wait.
        if (Thread.currentThread() !== runner) runner.join()
    }

    private fun execute() {
        val status = try {
            download()
        } catch (e: Throwable) {
            // After stop, any error counts as a cancel with reason "closed", not a failure.
            if (stopped) {
                state.recordFailure("closed")
                DownloadStatus.Cancelled
            } else fail(e)
        } finally {
            // Connections and channels close whatever the outcome, and before the engine is told.
            conns.forEach { it.disconnect() }
            runCatching { mainCh?.close() }
            runCatching { tailCh?.close() }
        }
        engine.onTaskEnded(this, status)
    }

    private fun download(): DownloadStatus {
        val id = item.id
        // No resolvable volume ends the task as unmounted before any request.
        val vol = engine.resolveVolume(item.volumeId)
            ?: throw DownloadIOException(DownloadErrorKind.UNMOUNTED, "unmounted")
        // An empty volume id is pinned to the volume resolved now, so later runs write to the same
        // place.
        if (item.volumeId.isEmpty()) item.volumeId = vol.id
        if (item.fileName.isEmpty()) item.fileName = VolumeManager.sanitizeFileName(item.title)
        val dir = File(vol.root, item.dirPath)
        // A folder that does not exist and cannot be made is a disk failure.
        if (!dir.isDirectory && !dir.mkdirs()) throw DownloadIOException(DownloadErrorKind.DISK, "mkdirs")
        val part = File(dir, item.partFileName)
        tailFile = File(dir, "${item.partFileName}.tail")
        url = engine.settings.rewriteUrl(item.lastUrl)

        val head = probe()
        // A negative total means the length could not be learned, which fails as an HTTP error
        // "length".
        val size = head.totalLength
        if (size < 0) throw DownloadIOException(DownloadErrorKind.HTTP, "length")
        var rows = store.getSegments(id)
        // A changed file (ETag or length) or a lost part file starts over.
        val same = part.exists() && size == item.totalBytes &&
            (item.etag.isEmpty() || head.etag.isEmpty() || head.etag == item.etag)
        if (!same) rows = emptyList()
        item.totalBytes = size
        item.isResumable = head.isResumable
        item.etag = head.etag
        item.lastModified = head.lastModified
        val resuming = rows.isNotEmpty()
        if (!resuming) {
            // A fresh start clears old files and stores one row, 0..size-1; a zero-length file
            // gets no rows.
            part.delete()
            tailFile.delete()
            rows = if (size > 0) listOf(Segment(0, id, 0, 0, size - 1, 0)) else emptyList()
            store.replaceSegments(id, rows)
            item.isPrealloc = VolumeManager.supportsSparseFiles(dir, vol.id)
            item.bytesDone = 0
        }
        mainCh = disk {
            val raf = RandomAccessFile(part, "rw")
            // Only a fresh, preallocated download sets the full length; a resumed file keeps its
            // size.
            if (!resuming && item.isPrealloc) raf.setLength(size)
            raf.channel
        }
        val byKey = AscendingKeyComparator()
        // Rows split by index sign into the main lane (0 and up) and the tail lane (below 0), each
        // sorted by key.
        val mainRows = rows.filter { it.index >= 0 }.sortedWith(byKey)
        val tailRows = rows.filter { it.index < 0 }.sortedWith(byKey)
        if (tailRows.isEmpty()) tailFile.delete()
        // Saves the new length, validators and flags before any bytes are written.
        store.updateItem(item)

        state.completedFile = part
        state.partFile = tailFile
        state.partSize = size
        // Without range support one connection reads the file from its start (getThreadCount
        // gives 1 for a resumed part file; a fresh one gets no more).
        val threads = if (head.isResumable) engine.settings.getThreadCount(false) else 1
        // The task's threads and the planner share row objects; advance changes them under the
        // planner's lock.
        val p = DownloadRowPlanner(engine, item, mainRows, tailRows, threads, head.isResumable, 0)
        // Tail rows without their file are dropped; the main lane still covers their bytes.
        if (!tailFile.exists()) p.dropTailRows()
        planner = p
        // Published before the workers start, so readers see the planned spans at once.
        publish(p)
        if (size > 0) runWorkers(p, threads)
        // The first worker error outranks a stop, which outranks an unfinished main lane.
        failure.get()?.let { throw it }
        if (stopped) throw IOException("stopped")
        if (size > 0 && !p.allMainRowsClosed()) throw IOException("incomplete")
        return complete(dir, part)
    }

    /** First answer: length, range support and validators. */
    private fun probe(): ResponseHeaders {
        // An open range: a 206 reply proves range support, and a 200 reply still gives the length.
        val c = connect(url, "bytes=0-")
        try {
            val code = c.responseCode
            // "bytes 0-99/5000" gives 5000; without Content-Range, a 200 reply uses
            // Content-Length; otherwise -1.
            val total = c.getHeaderField("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull()
                ?: if (code == 200) c.contentLengthLong else -1L
            val ranges = code == 206 || c.getHeaderField("Accept-Ranges").equals("bytes", true)
            return ResponseHeaders(total, ranges, c.getHeaderField("ETag") ?: "", c.getHeaderField("Last-Modified") ?: "")
        } finally {
            // Only headers are read; the connection is dropped without reading the body.
            drop(c)
        }
    }

    /** Starts the workers and, about once a second until they end, commits progress and measures speed. */
    private fun runWorkers(p: DownloadRowPlanner, n: Int) {
        // The latch counts the workers down; the runner waits on it, one second at a time.
        val done = CountDownLatch(n)
        repeat(n) { i ->
            Thread({
                // A worker's error aborts the whole task, not just that worker.
                try { work(p) } catch (e: Throwable) { abort(e) } finally { done.countDown() }
            }, "mvdl-${item.id}-$i").apply { isDaemon = true }.start()
        }
        var last = 0L
        while (true) {
            // Serves both as the one-second timer and as the signal that every worker has ended.
            val finished = done.await(1, TimeUnit.SECONDS)
            val now = received.get()
            // Bytes since the last pass: 3,000,000 then 5,000,000 gives a rate of 2,000,000.
            val rate = now - last
            last = now
            try {
                // Also runs on the last pass, so progress made just before the end is committed.
                p.commit(p.snapshotOffsets())
                // New jobs are scheduled only while workers still run.
                if (!finished) p.scheduleAhead()
            } catch (e: IOException) {
                abort(e)
            }
            p.throughput = rate
            state.bytesPerSecond = rate
            state.far = p.saturated
            publish(p)
            if (finished) return
        }
    }

    private fun abort(e: Throwable) {
        // Only the first error marks the planner failed and cuts the connections.
        if (failure.compareAndSet(null, e)) {
            planner?.setFailed(true)
            conns.forEach { it.disconnect() }
        }
    }

    private fun work(p: DownloadRowPlanner) {
        // Each worker has its own 16 KiB buffer.
        val buf = ByteArray(16 * 1024)
        var stream: Stream? = null
        try {
            while (!stopped && failure.get() == null && !p.allMainRowsClosed()) {
                val job = p.nextJob()
                // No job yet: a planner error ends the worker, or else it polls again after 50 ms.
                if (job == null) {
                    p.getError()?.let { throw it }
                    Thread.sleep(50)
                    continue
                }
                publish(p)
                try {
                    // The open stream carries over, so the next contiguous job can keep reading
                    // it.
                    if (job.tailBacked) copyFromTail(p, job, buf) else stream = fetch(p, job, buf, stream)
                } finally {
                    // The job is released even when it throws, so the planner can hand it out
                    // again.
                    p.releaseJob(job)
                }
            }
        } finally {
            // Whatever stream is left open when the worker leaves is closed here.
            stream?.let { drop(it.conn) }
        }
    }

    /** Downloads the job's bytes; returns the answer to keep reading when the server has no ranges. */
    private fun fetch(p: DownloadRowPlanner, job: DownloadRowPlanner.Job, buf: ByteArray, open: Stream?): Stream? {
        var s = open
        // An open stream is reused only when it sits exactly at the job's first byte; otherwise a
        // new request is made.
        if (s == null || s.pos != job.start) {
            s?.let { drop(it.conn) }
            // With ranges, job 1000..1999 asks for "bytes=1000-1999"; without them the range is
            // left open.
            val c = connect(url, "bytes=${job.start}-" + if (item.isResumable) "${job.end}" else "")
            // A full answer starts at byte 0: skip to the job.
            s = Stream(c, c.inputStream, if (c.responseCode == 206) job.start else 0L)
            // Bytes before the job are read and thrown away; an early end of stream is a network
            // error.
            while (s.pos < job.start) {
                val n = s.input.read(buf, 0, minOf(buf.size.toLong(), job.start - s.pos).toInt())
                if (n < 0) throw IOException("mvdl: early end")
                s.pos += n
            }
        }
        // Tail-lane jobs write into the tail file, shifted down by the tail base.
        val ch = if (job.fromTail) tailChannel() else mainCh!!
        val base = if (job.fromTail) tailBase(p, job) else 0L
        val row = job.row
        while (!stopped) {
            // The planner may shorten the row while it is being written.
            val end = minOf(job.end, row.end())
            if (s.pos > end) break
            // Reads only up to the row's end: at pos 1990 with end 1999, the read is 10 bytes.
            val n = s.input.read(buf, 0, minOf(buf.size.toLong(), end - s.pos + 1).toInt())
            if (n < 0) throw IOException("mvdl: early end")
            write(ch, buf, n, s.pos - base)
            s.pos += n
            received.addAndGet(n.toLong())
            advance(p, row, s.pos)
        }
        // Without ranges the stream stays open for the next contiguous job; otherwise it closes
        // now.
        if (!item.isResumable && !stopped) return s
        drop(s.conn)
        return null
    }

    /** A main-lane job over bytes the tail lane already holds: copied from the tail file. */
    private fun copyFromTail(p: DownloadRowPlanner, job: DownloadRowPlanner.Job, buf: ByteArray) {
        val tail = tailChannel()
        val base = tailBase(p, job)
        val row = job.row
        var pos = job.start
        while (!stopped) {
            val end = minOf(job.end, row.end())
            if (pos > end) break
            // For each chunk, the planner may have moved the row's end, so it is read again.
            val n = minOf(buf.size.toLong(), end - pos + 1).toInt()
            val bb = ByteBuffer.wrap(buf, 0, n)
            // Fills the chunk from the tail file; a short tail file throws, and disk turns that
            // into a disk failure.
            disk { while (bb.hasRemaining()) if (tail.read(bb, pos - base + bb.position()) < 0) throw IOException("tail") }
            write(mainCh!!, buf, n, pos)
            pos += n
            advance(p, row, pos)
        }
    }

    /** Start of the first tail row: the tail file holds the tail lane from there. */
    private fun tailBase(p: DownloadRowPlanner, job: DownloadRowPlanner.Job): Long =
        p.tailRowsSnapshot.firstOrNull()?.start() ?: job.start

    /**
     * Synchronized so two workers opening the tail at once share one channel.
     */
    @Synchronized
    private fun tailChannel(): FileChannel =
        tailCh ?: disk { RandomAccessFile(tailFile, "rw").channel }.also { tailCh = it }

    private fun write(ch: FileChannel, buf: ByteArray, n: Int, offset: Long) = disk {
        val bb = ByteBuffer.wrap(buf, 0, n)
        // Positional writes may write only part of the buffer, so this loops; because the offset
        // is absolute, workers can share one channel.
        while (bb.hasRemaining()) ch.write(bb, offset + bb.position())
    }

    /** Marks bytes up to [pos] written and tells the readers. */
    private fun advance(p: DownloadRowPlanner, row: Segment, pos: Long) {
        // Under the planner's lock so the planner sees a consistent limit. It is clipped to end+1:
        // end 999 and pos 1010 give 1000.
        synchronized(p) { row.setLimit(minOf(pos, row.end() + 1)) }
        publish(p)
    }

    private fun publish(p: DownloadRowPlanner) {
        // Both lanes are republished before readers blocked on the state are woken.
        state.completedSpans = p.mainRowsSnapshot
        state.pendingSpans = p.tailRowsSnapshot
        state.signalWaiters()
    }

    private fun complete(dir: File, part: File): DownloadStatus {
        val fin = File(dir, item.fullFileName)
        // Flushed and closed before the rename, so the final file holds every write.
        disk { mainCh?.force(false); mainCh?.close() }
        // An old final file with the same name is removed first.
        fin.delete()
        if (!part.renameTo(fin)) throw DownloadIOException(DownloadErrorKind.DISK, "rename")
        runCatching { tailCh?.close() }
        tailFile.delete()
        state.markCompleted(fin)
        // Segment rows are cleared once the file is whole.
        store.replaceSegments(item.id, emptyList())
        item.isCompleted = true
        item.bytesDone = item.totalBytes
        item.finishedAt = System.currentTimeMillis()
        // Subtitles are fetched before the item becomes done.
        fetchSubs(dir)
        engine.updateState(item, "done", "")
        return DownloadStatus.Completed
    }

    /** Fetches the item's pending subtitles beside the file; subs_state 1 when all are there, else 2. */
    private fun fetchSubs(dir: File) {
        val subs = store.getSubs(item.id)
        for (sub in subs) {
            // Only pending subtitles (state 0) are fetched; after a stop the rest are skipped.
            if (sub.state != 0 || stopped) continue
            // Default name: the item's file name, then the language code or else the sub id, then
            // ".srt" (for example Movie.en.srt).
            val f = File(dir, sub.fileName.ifEmpty { "${item.fileName}.${sub.langCode.ifEmpty { sub.subId }}.srt" })
            // 1 when the file was written, 2 when any I/O error stopped it.
            sub.state = try {
                val c = connect(engine.settings.rewriteUrl(sub.url), null)
                try { f.writeBytes(c.inputStream.use { it.readBytes() }) } finally { drop(c) }
                sub.path = f.absolutePath
                1
            } catch (_: IOException) {
                2
            }
            store.updateSub(sub)
        }
        // Every subtitle at 1 (or none at all) gives 1; otherwise 2.
        item.subsState = if (subs.all { it.state == 1 }) 1 else 2
        store.setSubsState(item.id, item.subsState)
    }

    private fun connect(address: String, range: String?): HttpURLConnection {
        val c = URL(address).openConnection() as HttpURLConnection
        // Added before the stop check, so a stop racing with this call still disconnects the
        // connection.
        conns += c
        if (stopped) {
            drop(c)
            throw IOException("stopped")
        }
        // 15 s to connect and 20 s between reads, after which the request fails with an I/O error.
        c.connectTimeout = 15_000
        c.readTimeout = 20_000
        c.setRequestProperty("User-Agent", engine.settings.userAgent)
        if (range != null) c.setRequestProperty("Range", range)
        // Reading the status code sends the request.
        val code = c.responseCode
        if (code in 200..299) return c
        // Only 429 and 503 record Retry-After for fail to use.
        if (code == 429 || code == 503) retryAfterMs = retryAfter(c.getHeaderField("Retry-After"))
        drop(c)
        // The status code becomes the message, which fail turns into the reason, for example
        // "404".
        throw DownloadIOException(DownloadErrorKind.HTTP, code.toString())
    }

    private fun drop(c: HttpURLConnection) {
        conns -= c
        c.disconnect()
    }

    /** Retry-After in ms (seconds or an HTTP date), -1 when absent. */
    private fun retryAfter(v: String?): Long {
        if (v == null) return -1L
        // "120" gives 120000 ms.
        v.trim().toLongOrNull()?.let { return it * 1000 }
        return try {
            // An HTTP date in the past gives 0; an unparseable value gives -1.
            val t = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(v)!!.time
            (t - System.currentTimeMillis()).coerceAtLeast(0L)
        } catch (_: Exception) {
            -1L
        }
    }

    /**
     * Any IOException from the block is rethrown as a disk failure, keeping its message.
     */
    private inline fun <T> disk(block: () -> T): T = try {
        block()
    } catch (e: IOException) {
        throw DownloadIOException(DownloadErrorKind.DISK, e.message ?: "disk")
    }

    /** Ends the item as failed (or waiting_quota on 429/503 with Retry-After). */
    private fun fail(e: Throwable): DownloadStatus {
        val reason = when {
            // A disk error on a volume that no longer resolves is reported as unmounted.
            e is DownloadIOException && e.kind == DownloadErrorKind.DISK && !engine.isMounted(item.volumeId) -> "unmounted"
            // HTTP failures keep the status code as their reason; other kinds use their reason
            // text.
            e is DownloadIOException -> if (e.kind == DownloadErrorKind.HTTP) e.message ?: "http" else e.kind.reason
            e is IOException && e.message == "db" -> "disk"
            e is IOException -> "network"
            else -> "disk"
        }
        state.recordFailure(reason)
        val now = System.currentTimeMillis()
        // A 503 with Retry-After 60 sets retry_at 60000 ms ahead; the engine then posts a pump for
        // that time.
        if ((reason == "429" || reason == "503") && retryAfterMs >= 0) {
            item.retryAt = now + retryAfterMs
            engine.updateState(item, "waiting_quota", reason)
            return DownloadStatus.Waiting(item.retryAt)
        }
        // Backoff 5 s doubling per retry, up to 320 s.
        if (reason == "network") item.retryAt = now + (5_000L shl (engine.failureCounts[item.id] ?: 0).coerceAtMost(6))
        engine.updateState(item, "failed", reason)
        return DownloadStatus.Failed(reason)
    }
}
