/*
 * Walks the download list once and moves records between states by mount status, network
 * availability and retry timing, using DownloadEngine for the checks and for updateState. Records
 * with a startTimes entry are skipped. Failed records requeue when their volume is mounted again
 * or, after network failures, when the network is back and isRetryDue allows it. Queued and
 * waiting_network records fail as "unmounted" when the volume is gone. Otherwise queued moves to
 * waiting_network when there is no network, and waiting_network moves back to queued when there
 * is.
 */
package org.calrofen.androidtv.download

import app.download.MediaDownload

internal class ReconcileTask(
    private val downloads: List<MediaDownload>,
    private val engine: DownloadEngine,
    private val nowMillis: Long
) : () -> Unit {
    override fun invoke() {
        for (item in downloads) {
            // Records whose id is a key in startTimes are left untouched.
            if (engine.startTimes.containsKey(item.id)) {
                continue
            }
            when (item.state) {
                "failed" -> {
                    if (item.reason == "unmounted" && engine.isMounted(item.volumeId)) {
                        engine.updateState(item, "queued", "")
                        continue
                    }
                    if (item.reason == "network" && engine.isNetworkAvailable()) {
                        if (engine.isRetryDue(item, nowMillis)) {
                            // Counts requeues per id, e.g. with no entry it stores 1, and the next
                            // retry stores 2.
                            val attempts = (engine.failureCounts[item.id] ?: 0) + 1
                            engine.failureCounts[item.id] = attempts
                            engine.updateState(item, "queued", "")
                        }
                    }
                }
                "queued" -> {
                    if (!engine.isMounted(item.volumeId)) {
                        engine.updateState(item, "failed", "unmounted")
                    } else if (!engine.isNetworkAvailable()) {
                        engine.updateState(item, "waiting_network", "")
                    }
                }
                "waiting_quota" -> {
                    // A retryAt below 1 never requeues here. Otherwise the item requeues once
                    // nowMillis reaches retryAt.
                    if (item.retryAt >= 1L && item.retryAt <= nowMillis) {
                        engine.updateState(item, "queued", "")
                    }
                }
                "waiting_network" -> {
                    if (!engine.isMounted(item.volumeId)) {
                        engine.updateState(item, "failed", "unmounted")
                    } else if (engine.isNetworkAvailable()) {
                        engine.updateState(item, "queued", "")
                    }
                }
            }
        }
    }
}
