/*
 * Runs the process-wide download queue. Calls to pump and network changes hand work to one
 * scheduled engine thread, so queue runs never overlap. There, runQueue reconciles the account's
 * items, trims running tasks to the effective maximum and starts queued items as DownloadTasks.
 * Each task reports back through onTaskEnded from its own thread; that clears its entries, posts a
 * retry pump or a done notice to the main thread, and reruns the queue. A one-second tick keeps
 * the foreground service and its text going while tasks run, and lets it go once idle.
 */
package org.calrofen.androidtv.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.download.DownloadDatabase
import app.download.DownloadSettings
import app.download.DownloadState
import app.download.MediaDownload
import app.util.SyncLazy
import org.calrofen.androidtv.R
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the download queue. Queue work, network changes and the service tick run on one engine
 * thread; each running item is a [DownloadTask] on threads of its own.
 */
class DownloadEngine private constructor(context: Context) {
    companion object {
        /**
         * Volatile so the unlocked first read in get sees an engine that is fully built.
         */
        @Volatile private var instance: DownloadEngine? = null

        /** One engine per process (the app context is kept). */
        fun get(context: Context): DownloadEngine = instance ?: synchronized(this) {
            // Checked again under the lock, so two callers racing on first use still build only
            // one engine.
            instance ?: DownloadEngine(context.applicationContext).also { instance = it }
        }
    }

    private val ctx = context.applicationContext
    val settings = DownloadSettings(ctx)
    /**
     * Opened on first use, not in the constructor.
     */
    private val db by SyncLazy({ DownloadDatabase(ctx) })
    fun getStore(): DownloadDatabase = db

    /** Set by DlService.onStartCommand, cleared in onDestroy. */
    @Volatile var service: DlService? = null
    /** Item id -> start time of its running task. */
    val startTimes: MutableMap<Long, Long> = ConcurrentHashMap()
    /**
     * Item id -> failures counted for it; cleared when the item completes, and read by the task's
     * network backoff.
     */
    val failureCounts: MutableMap<Long, Int> = ConcurrentHashMap()

    /**
     * One entry per running item; its size is what runQueue compares with the maximum.
     */
    private val tasks = ConcurrentHashMap<Long, DownloadTask>()
    /**
     * Done items' states, kept so repeated getDownload calls skip the database and file lookup.
     */
    private val finished = ConcurrentHashMap<Long, DownloadState>()
    /**
     * Service calls, notifications and delayed retry pumps are posted here, on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Makes start() do its work once per process.
     */
    private val started = AtomicBoolean()
    /**
     * Once a pump has happened, network changes and task ends rerun the whole queue instead of
     * only reconciling.
     */
    @Volatile private var queueOn = false
    /**
     * A single daemon thread, so queue work runs one step at a time and never keeps the process
     * alive.
     */
    private val worker = ScheduledThreadPoolExecutor(1) { r -> Thread(r, "mvdl-engine").apply { isDaemon = true } }
    // Touched on the engine thread only.
    private var ticking = false
    private var serviceUp = false
    /**
     * Counts busy-free ticks while no service is attached; after 30 the engine gives up waiting
     * for it.
     */
    private var idleTicks = 0

    /** The live state of a running item, or one built from the final file of a done item. */
    internal fun getDownload(id: Long): DownloadState? {
        // A running task's live state wins over anything stored.
        tasks[id]?.let { return it.state }
        // Built once from the final file and kept while the file is there: the player asks every second.
        finished[id]?.let { if (it.completedFile?.isFile == true) return it else finished.remove(id) }
        // Only rows in state "done" get a state built from disk; every other item yields null.
        val item = db.getItem(id)?.takeIf { it.state == "done" } ?: return null
        val file = File(folderOf(item) ?: return null, item.fullFileName)
        if (!file.isFile) return null
        // Both the total and partSize come from the file's length, and the state is marked
        // complete with that file.
        return DownloadState(file.length()).apply { partSize = file.length(); markCompleted(file) }.also { finished[id] = it }
    }

    /**
     * Mutates the caller's item object and then writes the whole row, so other field changes on it
     * are saved too.
     */
    fun updateState(item: MediaDownload, state: String, reason: String) {
        item.state = state
        item.reason = reason
        db.updateItem(item)
    }

    /** The volume of [volumeId]; "" is the setting's volume, else the first one. */
    internal fun resolveVolume(volumeId: String): VolumeManager.Volume? =
        if (volumeId.isNotEmpty()) VolumeManager.findVolumeById(ctx, volumeId)
        else VolumeManager.findVolumeById(ctx, settings.volumeId) ?: VolumeManager.listVolumes(ctx).firstOrNull()

    /** The item's folder: dir_path under its volume's root. */
    internal fun folderOf(item: MediaDownload): File? = resolveVolume(item.volumeId)?.let { File(it.root, item.dirPath) }

    /**
     * Because an empty id falls back to the setting and then to the first volume, this is false
     * only when no volume resolves at all.
     */
    fun isMounted(volumeId: String): Boolean = resolveVolume(volumeId) != null

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean =
        (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /** Due once the stored retry_at has come. */
    fun isRetryDue(item: MediaDownload, now: Long): Boolean = item.retryAt <= now

    /** Once per process: requeues items a killed process left downloading, watches the network, starts the queue. */
    fun start() {
        // The compare-and-set lets exactly one caller through, even when several call at once.
        if (!started.compareAndSet(false, true)) return
        worker.execute {
            // Items left "downloading" with no task (a killed process) go back to queued. This
            // runs on the engine thread, ahead of any queue run queued behind it.
            MarkQueuedAction(db.getAllItems().filter { it.state == "downloading" && !tasks.containsKey(it.id) }, this)()
        }
        val onChange = { onNetworkChange() }
        // API 24 and up use the default-network callback; older versions listen for the
        // connectivity broadcast.
        if (Build.VERSION.SDK_INT >= 24) {
            (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .registerDefaultNetworkCallback(NetworkChangeCallback(onChange))
        } else {
            @Suppress("DEPRECATION")
            ctx.registerReceiver(ConnectionReceiver(onChange), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
        // Without autoStart the queue waits for its first explicit pump.
        if (settings.autoStart) pump()
    }

    /** Runs the queue on the engine thread; returns at once. */
    fun pump() {
        // Set before posting, so network changes and task ends from here on rerun the queue.
        queueOn = true
        worker.execute { runQueue() }
    }

    /** Stops the item's running task and returns once it has ended. */
    fun stop(id: Long) {
        // An id with no running task does nothing.
        tasks[id]?.let { stopAll(listOf(it)) }
    }

    fun stopAccount(account: String) = stopAll(tasks.values.filter { it.item.account == account })

    private fun stopAll(list: List<DownloadTask>) {
        // All tasks are signalled first so they wind down together; only then is each one waited
        // for.
        list.forEach { it.stop() }
        list.forEach { it.join() }
    }

    /** Stops the tasks and puts their items back in the queue. */
    private fun requeue(list: List<DownloadTask>) {
        // The tasks stop before their rows change, so no task still writes while its item is back
        // in the queue.
        stopAll(list)
        MarkQueuedAction(list.map { it.item }, this)()
    }

    /** Network callback: a lost network requeues the running items, then reconcile and (once started) the queue. */
    private fun onNetworkChange(): Boolean {
        // Read on the callback thread; the requeue and queue run happen later on the engine
        // thread.
        val up = isNetworkAvailable()
        worker.execute {
            // A lost network stops every running task and puts its item back to queued.
            if (!up) requeue(tasks.values.toList())
            if (queueOn) runQueue() else reconcile()
        }
        return up
    }

    private fun reconcile() =
        ReconcileTask(db.getItemsByAccount(settings.account), this, System.currentTimeMillis())()

    private fun runQueue() {
        reconcile()
        val max = settings.effectiveMaxFiles
        // Too many running (settings changed): the last in queue order stop first.
        val extra = tasks.values.sortedWith(DescendingComparator()).take((tasks.size - max).coerceAtLeast(0))
        requeue(extra)
        // Queued items start in the order the store returns them until the slots are full.
        for (item in db.getItemsByState(settings.account, "queued")) {
            if (tasks.size >= max) break
            // Marked downloading before its task exists, so a later reconcile does not see it as
            // still queued.
            updateState(item, "downloading", "")
            val task = DownloadTask(this, item)
            startTimes[item.id] = System.currentTimeMillis()
            tasks[item.id] = task
            task.start()
        }
        // Starts the tick chain only when one is not already running, so there are never two
        // one-second chains.
        if (!ticking) tick()
    }

    /** Called by a task's thread when it has ended. */
    internal fun onTaskEnded(task: DownloadTask, status: DownloadStatus) {
        val item = task.item
        // Removes the entry only if it still maps to this task, so a newer task for the same item
        // is left alone.
        tasks.remove(item.id, task)
        startTimes.remove(item.id)
        when (status) {
            is DownloadStatus.Completed -> {
                failureCounts.remove(item.id)
                if (settings.doneAlert) main.post { notifyDone(item) }
            }
            is DownloadStatus.Failed, is DownloadStatus.Waiting -> {
                // A retry_at in the future posts a pump for then; for example, retry_at 30 s ahead
                // pumps in 30 s.
                val wait = item.retryAt - System.currentTimeMillis()
                if (wait > 0) main.postDelayed({ pump() }, wait)
            }
            else -> {}
        }
        // Refills the freed slot on the engine thread, but only once a pump has turned the queue
        // on.
        worker.execute { if (queueOn) runQueue() }
    }

    /** About once a second while busy: service started, locks held, progress text; stopped when idle. */
    private fun tick() {
        // Read once, so the null check and the posted calls use the same service.
        val s = service
        if (tasks.isNotEmpty()) {
            idleTicks = 0
            // The service is started once per busy stretch, not on every tick.
            if (!serviceUp) {
                serviceUp = true
                main.post { DlService.start(ctx) }
            }
            if (s != null) {
                val text = progressText()
                main.post { s.updateLocks(true); s.setNotificationText(text) }
            }
        } else if (serviceUp && (s != null || ++idleTicks > 30)) {
            serviceUp = false
            if (s != null) main.post { s.updateLocks(false); s.stopDownloads() }
        }
        // Keeps rescheduling while there is work or a service to release.
        ticking = tasks.isNotEmpty() || serviceUp
        if (ticking) worker.schedule({ tick() }, 1, TimeUnit.SECONDS)
    }

    private fun progressText(): String {
        val list = tasks.values.toList()
        val total = list.sumOf { it.item.totalBytes }
        // Integer percent over all running items. For example, sizes 100 and 300 with 200 done
        // give 50; a zero total gives 0.
        val pct = if (total > 0) list.sumOf { it.bytesDone } * 100 / total else 0
        return "${list.size} downloading · $pct%"
    }

    private fun notifyDone(item: MediaDownload) {
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val b = if (Build.VERSION.SDK_INT >= 26) {
                // API 26 and up need the channel to exist before posting, so it is created when
                // missing.
                if (nm.getNotificationChannel(DlService.CHANNEL) == null) {
                    nm.createNotificationChannel(NotificationChannel(DlService.CHANNEL, "دانلودها", NotificationManager.IMPORTANCE_LOW))
                }
                Notification.Builder(ctx, DlService.CHANNEL)
            } else {
                @Suppress("DEPRECATION") Notification.Builder(ctx)
            }
            val n = b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(item.title)
                .setContentText("دانلود تمام شد").setAutoCancel(true).build()
            // For example, item 123456 gets 10000 + 23456 = 33456. Items whose ids differ by a
            // multiple of 100000 share one notification.
            nm.notify(10000 + (item.id % 100000).toInt(), n)
        } catch (_: Exception) {
            // Non-fatal.
        }
    }
}
