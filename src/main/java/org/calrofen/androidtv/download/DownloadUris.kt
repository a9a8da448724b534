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
        return uri.host?.toLongOrNull() ?: -1L
    }

    @JvmStatic
    fun findDownload(context: Context, id: Long): DownloadSnapshot? {
        val d = DownloadEngine.getInstance(context).getDownload(id) ?: return null
        return DownloadSnapshot(
            partSize = d.partSize,
            mergedSpans = d.mergedSpans,
            totalBytes = d.totalBytes,
            startTime = d.startTime,
            fileName = d.fileName,
            contentType = d.contentType,
            failure = d.failure ?: "",
            isCompleted = d.isCompleted,
            isPaused = d.isPaused,
            retryAfter = d.retryAfter,
            rateLimit = d.rateLimit,
        )
    }

    fun isPlainUri(uri: Uri?): Boolean = uri?.scheme == ""
}
