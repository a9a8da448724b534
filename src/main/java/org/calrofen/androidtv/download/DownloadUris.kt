/*
 * Links download ids carried in URI hosts to DownloadEngine, hands out DownloadDataSource
 * factories and turns a live download into a DownloadSnapshot.
 */
package org.calrofen.androidtv.download

import android.content.Context
import android.net.Uri
import d0.f_2
import app.download.DownloadSnapshot

object DownloadUris {
    @JvmStatic
    fun createFactory(context: Context): f_2.a_2 {
        return DownloadDataSource.DataSourceFactory(context)
    }

    fun parseDownloadId(uri: Uri): Long {
        // A missing or non-numeric host yields -1.
        return uri.host?.toLongOrNull() ?: -1L
    }

    @JvmStatic
    fun findDownload(context: Context, id: Long): DownloadSnapshot? {
        val d = DownloadEngine.get(context).getDownload(id) ?: return null
        val spans = d.getMergedSpans()
        var done = 0L
        // Spans are flat start/end pairs: [0, 100, 200, 250] gives 100 + 50 = 150 bytes done, and
        // an odd last entry is ignored.
        for (i in 0 until spans.size / 2) done += spans[2 * i + 1] - spans[2 * i]
        val failure = d.failure ?: ""
        // completed outranks any failure text when state is chosen.
        return DownloadSnapshot(
            length = d.partSize,
            ranges = spans,
            bytesPerSecond = d.bytesPerSecond,
            bytesDone = done,
            state = if (d.completed) "done" else if (failure.isNotEmpty()) "failed" else "downloading",
            reason = failure,
            error = failure,
            completed = d.completed,
            far = d.far,
            playhead = d.playhead,
            size = d.partSize,
        )
    }

    fun isPlainUri(uri: Uri?): Boolean = uri?.scheme == ""
}
