/*
 * Streams a DownloadEngine download to a reader while it may still be downloading. m finds the
 * download by the id in the URI host, waits until it has a size and a completed file, then fixes
 * position and bytesRemaining. read then loops on the DownloadState until bytes exist at position,
 * reading the completed file at the absolute position or the part file shifted back by
 * pendingOffset. playhead follows the read position, and close drops both file handles and the
 * per-open state.
 */
package org.calrofen.androidtv.download

import android.content.Context
import android.net.Uri
import d0.b_2
import d0.f_2
import d0.g_2
import d0.j_2
import app.download.DownloadException
import app.download.DownloadState
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.min

class DownloadDataSource(context: Context) : b_2(false) {
    /**
     * Keeps only the application context, so each a() call builds a fresh DownloadDataSource that
     * never holds the caller's own context.
     */
    class DataSourceFactory(context: Context) : f_2.a_2 {
        private val app = context.applicationContext
        override fun a(): f_2 = DownloadDataSource(app)
    }

    private val app = context.applicationContext

    private var dataUri: Uri? = null
    private var download: DownloadState? = null
    private var primaryFile: RandomAccessFile? = null
    private var secondaryFile: RandomAccessFile? = null
    private var position = 0L
    private var bytesRemaining = 0L
    private var opened = false
    /**
     * Last value written to playhead; its distance from position drives the throttling in consume.
     */
    private var lastFlushedPosition = -1L

    private fun consume(d: DownloadState, count: Int): Int {
        position += count
        bytesRemaining -= count
        p(count)
        // Example: with the last write at 0 and 64 KiB reads, the 16th read brings position to
        // 1,048,576 and triggers the write.
        if (position - lastFlushedPosition >= PREFETCH_WINDOW) {
            d.playhead = position
            lastFlushedPosition = position
        }
        return count
    }

    private fun readFromPrimary(d: DownloadState, buffer: ByteArray, offset: Int, length: Int): Int {
        var handle = primaryFile
        if (handle == null) {
            // A completed file that is missing or won't open gives 0, which read treats like a
            // short read: it calls awaitProgress(200) and loops.
            handle = openFile(d.completedFile) ?: openFile(d.completedFile) ?: return 0
            primaryFile = handle
        }
        handle.seek(position)
        return handle.read(buffer, offset, length).takeIf { it >= 0 } ?: 0
    }

    private fun readFromSecondary(d: DownloadState, buffer: ByteArray, offset: Int, length: Int): Int {
        val pendingOffset = d.pendingOffset
        // The part file holds bytes from pendingOffset onward, so a negative offset or a position
        // before it means nothing can be read here.
        if (pendingOffset < 0 || position < pendingOffset) return 0
        var handle = secondaryFile
        if (handle == null) {
            handle = openFile(d.partFile) ?: return 0
            secondaryFile = handle
        }
        // Example: pendingOffset 10,000,000 and position 10,500,000 seek to 500,000 in the part
        // file.
        handle.seek(position - pendingOffset)
        return handle.read(buffer, offset, length).takeIf { it >= 0 } ?: 0
    }

    private fun openFile(file: File?): RandomAccessFile? {
        if (file == null) return null
        return try { RandomAccessFile(file, "r") } catch (_: FileNotFoundException) { null }
    }

    override fun close() {
        // Each close is caught separately, so a failure on the first handle still lets the second
        // one close.
        try { primaryFile?.close() } catch (_: IOException) {}
        try { secondaryFile?.close() } catch (_: IOException) {}
        primaryFile = null
        secondaryFile = null
        download = null
        dataUri = null
        if (opened) {
            opened = false
            q()
        }
    }

    override fun j(): Uri? = dataUri

    override fun m(dataSpec: j_2): Long {
        dataUri = dataSpec.a
        r(dataSpec)
        val downloadId = DownloadUris.parseDownloadId(dataSpec.a)
        val d = DownloadEngine.get(app).getDownload(downloadId)
            ?: throw DownloadException("closed")
        download = d
        d.playhead = dataSpec.g
        lastFlushedPosition = dataSpec.g
        // Block until the download knows its length and has a file to read from.
        while (true) {
            d.failure?.let { throw DownloadException(it) }
            val partSize = d.partSize
            if (partSize > 0L && d.completedFile != null) {
                // A start beyond partSize throws g_2(2008); a start equal to it gives
                // bytesRemaining 0, so the first read returns -1.
                if (dataSpec.g > partSize) throw g_2(2008)
                position = dataSpec.g
                bytesRemaining = partSize - position
                // Example: partSize 1000, g 400 and h 200 give 200; with h at -1 the result is
                // 600.
                if (dataSpec.h != -1L) bytesRemaining = min(bytesRemaining, dataSpec.h)
                opened = true
                s(dataSpec)
                return bytesRemaining
            }
            d.awaitProgress(500)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return -1
        val d = download ?: throw IOException("mvdl: not open")
        while (true) {
            d.failure?.let { throw DownloadException(it) }
            val remaining = min(length.toLong(), bytesRemaining)
            // Data is known to exist at the position but could not be read yet.
            var hasData = true
            // The completed region is tried first, and the pending region is consulted only when
            // nothing completed lies at position.
            val availableCompleted = d.getDistanceToCompleted(position)
            if (availableCompleted > 0L) {
                val n = readFromPrimary(d, buffer, offset, minOf(remaining, availableCompleted).toInt())
                if (n > 0) return consume(d, n)
            } else {
                val availablePending = d.getDistanceToPending(position)
                if (availablePending > 0L) {
                    val n = readFromSecondary(d, buffer, offset, minOf(remaining, availablePending).toInt())
                    if (n > 0) return consume(d, n)
                } else {
                    hasData = false
                }
            }
            if (lastFlushedPosition != position) {
                d.playhead = position
                lastFlushedPosition = position
            }
            // If bytes exist but the read returned nothing, awaitProgress(200) is called; if
            // nothing exists at position, waitForData is called instead.
            if (hasData) d.awaitProgress(200L)
            else d.waitForData(position, 500L)
        }
    }

    companion object {
        private const val PREFETCH_WINDOW = 1024L * 1024L
    }
}
