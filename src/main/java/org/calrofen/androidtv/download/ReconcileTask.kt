package org.calrofen.androidtv.download

import app.download.MediaDownload as DownloadRecord

internal class ReconcileTask(
    private val downloads: List<DownloadRecord>,
    private val engine: DownloadEngine,
    private val nowMillis: Long
) : () -> Unit {
    override fun invoke() {
        for (item in downloads) {
            // Records whose createdAt is a key in startTimes are left untouched.
            if (engine.startTimes.containsKey(item.createdAt)) {
                continue
            }
            when (item.state) {
                "failed" -> {
                    // Unmounted failures are requeued once the destination is mounted, whatever
                    // the network state.
                    if (item.category == "unmounted" && engine.isMounted(item.destination)) {
                        engine.updateState(item, "queued", "")
                        continue
                    }
                    if (item.category == "network" && engine.isNetworkAvailable()) {
                        if (engine.isRetryDue(item, nowMillis)) {
                            // The failure count rises only when a retry is actually queued.
                            val attempts = (engine.failureCounts[item.createdAt] ?: 0) + 1
                            engine.failureCounts[item.createdAt] = attempts
                            engine.updateState(item, "queued", "")
                        }
                    }
                }
                "queued" -> {
                    // Mount is checked before network, so an unmounted destination fails even
                    // while offline.
                    if (!engine.isMounted(item.destination)) {
                        engine.updateState(item, "failed", "unmounted")
                    } else if (!engine.isNetworkAvailable()) {
                        engine.updateState(item, "waiting_network", "")
                    }
                }
                "waiting_quota" -> {
                    // A startedAt below 1 never requeues here. Otherwise the item requeues once
                    // nowMillis reaches startedAt.
                    if (item.startedAt >= 1L && item.startedAt <= nowMillis) {
                        engine.updateState(item, "queued", "")
                    }
                }
                "waiting_network" -> {
                    if (!engine.isMounted(item.destination)) {
                        engine.updateState(item, "failed", "unmounted")
                    } else if (engine.isNetworkAvailable()) {
                        engine.updateState(item, "queued", "")
                    }
                }
            }
        }
    }
}
