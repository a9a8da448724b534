/*
 * Runs ReconcileTask over a few stored items at a fixed now of 1 000 000 and checks the state each
 * one ends in. Failed items go back to queued only when their cause is gone. Queued and waiting
 * items fail as unmounted when their volume is absent, and a loss of network parks queued work. A
 * retry time equal to now counts as due, while one millisecond later does not.
 */
package org.calrofen.androidtv.download

import android.net.ConnectivityManager
import app.download.MediaDownload
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReconcileTaskTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Clearing the static instance before get gives each test instance its own engine, with empty
     * failureCounts and startTimes.
     */
    private val engine = DownloadEngine::class.java.getDeclaredField("instance")
        .apply { isAccessible = true; set(null, null) }.let { DownloadEngine.get(app) }
    private val now = 1_000_000L
    private var lids = 0

    private fun item(state: String, reason: String = "", volume: String = "", retryAt: Long = 0) = MediaDownload().apply {
        account = "acc"; lid = "${++lids}"; this.state = state; this.reason = reason
        volumeId = volume; this.retryAt = retryAt
        // The id the store assigns is written back, so reconcile and the checks reach the stored
        // row.
        id = engine.getStore().insertItem(this, emptyList())
    }

    private fun reconcile(vararg items: MediaDownload) = ReconcileTask(items.toList(), engine, now)()

    @Test
    fun failedItemsComeBackWhenTheirCauseIsGone() {
        val unmounted = item("failed", "unmounted")
        val due = item("failed", "network", retryAt = now)
        val notDue = item("failed", "network", retryAt = now + 1)
        val http = item("failed", "404")
        reconcile(unmounted, due, notDue, http)
        assertEquals(listOf("queued", "queued", "failed", "failed"), listOf(unmounted, due, notDue, http).map { it.state })
        // Requeuing a network failure is counted in the engine's failureCounts, and the new state
        // is saved to the store as well.
        assertEquals(1, engine.failureCounts[due.id])
        assertEquals("queued", engine.getStore().getItem(due.id)!!.state)
    }

    @Test
    fun queuedItemsWaitForVolumeAndNetwork() {
        val gone = item("queued", volume = "usb9")
        val quota = item("waiting_quota", retryAt = now)
        val quotaLater = item("waiting_quota", retryAt = now + 1)
        val running = item("queued", volume = "usb9")
        // An item with a start time stays queued, even though its volume usb9 is not mounted.
        engine.startTimes[running.id] = now
        reconcile(gone, quota, quotaLater, running)
        assertEquals(listOf("failed", "queued", "waiting_quota", "queued"), listOf(gone, quota, quotaLater, running).map { it.state })
        assertEquals("unmounted", gone.reason)

        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = item("queued")
        val failedNetwork = item("failed", "network")
        reconcile(offline, failedNetwork)
        assertEquals("waiting_network", offline.state)
        assertEquals("failed", failedNetwork.state)
    }

    @Test
    fun waitingItemsRequeueWhenTheNetworkIsBack() {
        val waiting = item("waiting_network")
        // The absent volume takes precedence over the network being back, so the item fails as
        // unmounted instead of being requeued.
        val waitingGone = item("waiting_network", volume = "usb9")
        reconcile(waiting, waitingGone)
        assertEquals("queued", waiting.state)
        assertEquals("failed" to "unmounted", waitingGone.state to waitingGone.reason)
    }
}
