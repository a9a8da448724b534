/*
 * Closed set of download states; Waiting carries retryAt, and Stopped, Errored and Failed each
 * carry a text reason.
 */
package org.calrofen.androidtv.download

sealed class DownloadStatus {
    object Pending : DownloadStatus()
    class Waiting(val retryAt: Long) : DownloadStatus()
    class Stopped(val why: String) : DownloadStatus()
    class Errored(val reason: String) : DownloadStatus()
    class Failed(val reason: String) : DownloadStatus()
    object Cancelled : DownloadStatus()
    object Completed : DownloadStatus()
}
