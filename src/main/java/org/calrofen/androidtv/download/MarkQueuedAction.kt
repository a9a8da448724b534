/*
 * Sets each given download to state "queued" with an empty reason through engine.updateState, in
 * list order.
 */
package org.calrofen.androidtv.download

import app.download.MediaDownload

internal class MarkQueuedAction(
    private val downloads: List<MediaDownload>,
    private val engine: DownloadEngine
) : () -> Unit {
    override fun invoke() {
        for (candidate in downloads) {
            engine.updateState(candidate, "queued", "")
        }
    }
}
