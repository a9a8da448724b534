/*
 * Foreground service that keeps downloads running. onStartCommand posts the ongoing notification,
 * takes the wake and Wi-Fi locks and registers itself as DownloadEngine's service. onDestroy
 * releases the locks and clears that reference only if it still points at this instance. The
 * stopRequested flag is set by stopDownloads and onDestroy and cleared on each start, and it turns
 * updateLocks into a no-op while stopping. The body text is cached in lastNotifText, so
 * buildNotification reuses it and setNotificationText skips reposting unchanged text.
 */
package org.calrofen.androidtv.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import org.calrofen.androidtv.MainActivity
import org.calrofen.androidtv.R

/**
 * Keeps downloads alive while the app is in background: a foreground
 * notification plus a PARTIAL_WAKE_LOCK and a WIFI_MODE_FULL_HIGH_PERF
 * Wi-Fi lock. A PARTIAL_WAKE_LOCK keeps the CPU running so downloads
 * continue even with the screen off.
 */
class DlService : Service() {
    companion object {
        internal const val CHANNEL = "mv_dl_progress"
        /**
         * A fixed id, so each notify call replaces the one foreground notification instead of
         * adding another.
         */
        private const val NOTIF_ID = 7301
        // Wake lock timeout: 30 minutes.
        private const val MAX_LOCK_MS = 30 * 60 * 1000L

        /** Start the foreground service. */
        fun start(context: Context) {
            val intent = Intent(context, DlService::class.java)
            try {
                // From API 26 the service must be started with startForegroundService and must
                // then call startForeground promptly, which onStartCommand does first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (_: Exception) {
                // Start refused — ignored.
            }
        }
    }

    /**
     * Created lazily by acquireLocks and nulled by releaseLocks, so after a release the next
     * acquire builds a fresh lock object.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Set by stopDownloads and onDestroy and cleared by onStartCommand; while it is true,
     * updateLocks does nothing.
     */
    private var stopRequested = false
    /**
     * Holds the current body text, which starts as the preparing message; it lets
     * setNotificationText skip identical updates.
     */
    private var lastNotifText = "دارم دانلودها رو آماده می\u200cکنم..."

    // ---------- lifecycle ----------
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopRequested = false
        // Posted before any lock work, so the startForeground call required after
        // startForegroundService happens as early as possible.
        startForegroundNotification()
        // Every start acquires again. Because the wake lock is not reference counted, this
        // restarts its 30-minute timeout.
        acquireLocks()
        // The engine keeps this instance in its service property until onDestroy clears it.
        DownloadEngine.get(this).service = this
        // START_NOT_STICKY: don't auto-restart after kill.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopRequested = true
        releaseLocks()
        val engine = DownloadEngine.get(this)
        // An identity check, so a reference that a newer instance has already registered is left
        // in place.
        if (engine.service === this) engine.service = null
        super.onDestroy()
    }

    // ---------- public ----------
    /**
     * Acquires or releases the wake and Wi-Fi locks, unless a stop
     * was requested.
     */
    fun updateLocks(acquire: Boolean) {
        // Once stopDownloads or onDestroy has run, late callers cannot take the locks again on a
        // service that is stopping.
        if (stopRequested) return
        if (acquire) {
            acquireLocks()
        } else {
            releaseLocks()
        }
    }

    /** Stops the service and removes its notification. */
    fun stopDownloads() {
        stopRequested = true
        releaseLocks()
        // STOP_FOREGROUND_REMOVE needs API 24; older versions use the boolean overload, where true
        // also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION") stopForeground(true)
        }
        // This leads to onDestroy, which runs releaseLocks again with both references already null
        // and clears the engine's reference.
        stopSelf()
    }

    /** Update the foreground notification body text. */
    fun setNotificationText(text: String) {
        // Unchanged text returns early, so the same notification is not reposted.
        if (text == lastNotifText) return
        lastNotifText = text
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // buildNotification reads lastNotifText, which must be updated first, and reusing
            // NOTIF_ID replaces the shown notification.
            nm.notify(NOTIF_ID, buildNotification())
        } catch (_: Exception) {
            // Non-fatal.
        }
    }

    // ---------- internal ----------
    private fun acquireLocks() {
        try {
            // Reuses the existing wake lock or creates one. It is not reference counted, so
            // repeated acquires do not stack and one release frees it.
            val wl = wakeLock
                ?: (getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calrofen:downloads")
                    .apply { setReferenceCounted(false) }
                    .also { wakeLock = it }
            // The timeout limits how long the CPU stays awake if releaseLocks is never reached.
            wl.acquire(MAX_LOCK_MS)
        } catch (_: Exception) {
            // Best-effort
        }
        // The Wi-Fi lock has its own try, so a failure with the wake lock does not stop it from
        // being taken.
        try {
            if (wifiLock == null) {
                val ctx = applicationContext
                // The nullable cast means that a null Wi-Fi service leaves wifiLock null, and the
                // next step then skips it.
                val wm = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager?
                @Suppress("DEPRECATION")
                wifiLock = wm?.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF, "calrofen:downloads"
                )?.apply { setReferenceCounted(false) }
            }
            // The isHeld check avoids acquiring twice. Unlike the wake lock, this lock has no
            // timeout.
            wifiLock?.let { wl -> if (!wl.isHeld) wl.acquire() }
        } catch (_: Exception) {
            // Best-effort
        }
    }

    /**
     * The isHeld checks and empty catches let this run more than once, as it does when
     * stopDownloads is followed by onDestroy.
     */
    private fun releaseLocks() {
        try {
            val wl = wakeLock
            if (wl != null && wl.isHeld) wl.release()
        } catch (_: Exception) {}
        try {
            val wl = wifiLock
            if (wl != null && wl.isHeld) wl.release()
        } catch (_: Exception) {}
        // Dropping the references makes the next acquireLocks create new lock objects.
        wakeLock = null
        wifiLock = null
    }

    private fun startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only if it is missing, and IMPORTANCE_LOW shows it without
            // sound.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                val channel = NotificationChannel(
                    CHANNEL, "دانلودها", NotificationManager.IMPORTANCE_LOW
                )
                nm.createNotificationChannel(channel)
            }
        }
        val notif = buildNotification()
        // From API 29 the foreground service type, here data sync, is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun buildNotification(): Notification {
        // With SINGLE_TOP, a tap while MainActivity is on top reuses that activity instead of
        // stacking a new one.
        val tap = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_IMMUTABLE exists from API 23. FLAG_UPDATE_CURRENT refreshes the single
        // request-code-0 PendingIntent on each rebuild.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE
            } else 0
        val pi = PendingIntent.getActivity(this, 0, tap, flags)
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        // Ongoing, so the user cannot swipe it away; alert-once keeps text updates from sounding
        // again.
        @Suppress("DEPRECATION")
        return b.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("دانلودها")
            .setContentText(lastNotifText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .build()
    }
}
