/*
 * Plays video into a texture surface and reports its progress to an event channel as maps whose
 * "e" key names the event kind. The overridden methods react to changes from the player and pass
 * maps to send. send delivers each map to the attached sink, or buffers a few while no sink is
 * attached. Two runnables on the main looper repeat on timers: one reports position while playback
 * or loading is active, and one reports progress for download-backed sources. prepareSource sets
 * up each new source, and release tears everything down once, after which all sends are dropped.
 */
package app.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import app.download.DownloadException
import d0.w_2
import f0.t_2
import f0.x2_2
import io.flutter.view.TextureRegistry
import java.util.concurrent.atomic.AtomicBoolean
import org.calrofen.androidtv.download.DownloadUris
import s0.m_2
import y.d0_2
import y.f0_2
import y.l0_2
import y.t0_2

    /**
     * init passes this instance to player.G and eventChannel.d. release later passes it to
     * player.n and passes null to eventChannel.d.
     */
    class VideoPlayer(
        context: Context,
        private val textureEntry: TextureRegistry.SurfaceTextureEntry,
        private val eventChannel: c3.d_2,
    ) : f0_2.d_2, c3.d_2.d_3 {

        private val appContext = context.applicationContext
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Wraps the texture entry's SurfaceTexture. release frees it before textureEntry, and each
         * release step has its own try, so one failure does not skip the rest.
         */
        private val surface = Surface(textureEntry.surfaceTexture())

        /**
         * Reset on every prepareSource and stepped up in W after a rebuffer. Its bufferDurationMs
         * is sent as "need" in each position event.
         */
        private val loadControl = MemoryAwareLoadControl.create(appContext)
        private val player: t_2
        private val subtitleController: SubtitleController

        private val pendingEvents = ArrayList<Map<String, Any?>>()
        /**
         * A fresh meter is made for every source, so bitrate estimates never carry over from the
         * previous URL. The network factory gets the same instance.
         */
        private var bandwidthMeter = BandwidthMeter()
        /**
         * Starts empty, and none of the four state names is empty, so the first sendPlaybackState
         * call always emits.
         */
        private var playbackState = ""
        /**
         * Cleared on each prepareSource, so a new source's duration is reported even when it
         * equals the old one.
         */
        private var knownDuration = SubtitleController.TIME_UNSET
        /**
         * The state seen by the previous W call, which lets W detect a 3 to 2 transition.
         */
        private var playerState = 1
        /**
         * -1 means the source is not a download; downloadPoller stops rescheduling itself once
         * this is negative.
         */
        private var downloadId = -1L
        private var downloadIndex: CacheRangeIndex? = null

        private var eventSink: c3.d_2.b_2? = null
        private var released = false

        // The remaining fields are also read by the data-source threads or app
        // lifecycle calls, so the Android Looper alone does not make them safe.
        private val linkErrorReported = AtomicBoolean(false)

        /**
         * Read by the retry policy's lambda from loader threads; cleared in prepareSource and set
         * in Q.
         */
        @Volatile private var firstFrameRendered = false

        /**
         * The address the redirect lambda and reportLinkFailure compare against; replaced before
         * each new media source is built.
         */
        @Volatile private var currentUri: Uri? = null

        @Volatile private var redirectUri: Uri? = null
        /**
         * Stays true until the next prepareSource, so reportLinkFailure returns false for the rest
         * of this source.
         */
        @Volatile private var urlCleared = false

        private var lastPlaying = false
        /**
         * Stamped on prepare, on seekTo and on discontinuities with reason 1 or 2; W measures the
         * 1.5 s window from it.
         */
        private var lastActivityTime = 0L

        /**
         * Repeats every 1000 ms until release or a non-download source sets downloadId negative.
         * createMediaSource removes any pending run before posting, so only one chain exists.
         */
        private val downloadPoller = object : Runnable {
            override fun run() {
                if (!released && downloadId >= 0) {
                    sendDownloadState()
                    handler.postDelayed(this, 1000L)
                }
            }
        }

        private var positionPollDelay = 0L
        /**
         * Reschedules with whatever positionPollDelay holds, and stops once updatePositionTimer or
         * release sets it to 0.
         */
        private val positionPoller = object : Runnable {
            override fun run() {
                if (!released && positionPollDelay > 0) {
                    sendPosition()
                    handler.postDelayed(this, positionPollDelay)
                }
            }
        }

        init {
            val renderersFactory = f0.q_2(appContext).l(0).k(true)

            player = t_2
                .b_2(appContext, renderersFactory)
                .l(loadControl)
                .m(x2_2.d)
                .f()

            player.j(surface)

            player.E(
                y.c_2.e_2()
                    .c(1)
                    .b(3)
                    .a(),
                true
            )
            player.A(true)

            if (appContext.checkPermission(Manifest.permission.WAKE_LOCK, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED
            ) {
                player.C(2)
            }

            player.o(
                player.M()
                    .a()
                    .H(3, true)
                    .C()
            )

            // The lambdas read the player on each call rather than copying values. emit routes
            // subtitle events through send, so they follow the same buffering and release rules.
            subtitleController = SubtitleController(
                handler = handler,
                position = { player.O() },
                playing = { player.w() },
                emit = ::send,
            )

            // Registration comes after subtitleController is assigned, since the overridden
            // methods call into it.
            player.G(this)
            eventChannel.d(this)
        }

        override fun D(arguments: Any?) {
            // After this, events other than position and download progress are buffered again, up
            // to 32.
            eventSink = null
        }

        override fun I(arguments: Any?, events: c3.d_2.b_2?) {
            eventSink = events
            // A null sink also clears the buffer, so queued events are lost rather than kept for a
            // later sink.
            if (events != null && pendingEvents.isNotEmpty()) {
                for (pending in pendingEvents) {
                    events.a(pending)
                }
            }
            pendingEvents.clear()
        }

        // Buffers up to 32 events while nothing listens, except position and download progress.
        private fun send(map: Map<String, Any?>) {
            // Anything sent after release, including late player or subtitle events, is dropped.
            if (released) return
            val sink = eventSink
            if (sink != null) {
                sink.a(map)
            } else if (map["e"] != "pos" && map["e"] != "dl" && pendingEvents.size < 32) {
                pendingEvents.add(map)
            }
        }

        private fun sendDownloadState() {
            val snapshot = DownloadUris.findDownload(appContext, downloadId)
            val event: Map<String, Any?>
            // A missing download yields a zeroed event with err "closed". Polling continues, so
            // this repeats every second while downloadId stays set.
            if (snapshot == null) {
                event = mapOf(
                    "e" to "dl",
                    "r" to LongArray(0), "pm" to 0, "bps" to 0L, "st" to "",
                    "why" to "", "err" to "closed",
                    "far" to false, "wait" to false, "done" to false,
                )
            } else {
                val duration = player.getDuration()
                // An unset or negative duration passes 0 as the total to the range calculation.
                val total = if (duration != SubtitleController.TIME_UNSET && duration >= 0) duration else 0L
                val toLoad = downloadIndex?.getRangesToLoad(
                    snapshot.ranges, snapshot.length, total, snapshot.completed,
                ) ?: LongArray(0)
                // A completed download gives 1000. Otherwise the value is bytesDone * 1000 /
                // length clamped to 0..1000, e.g. 250 of 1000 gives 250. A length of 0 or less
                // gives 0 and avoids dividing by zero.
                val permille = when {
                    snapshot.completed -> 1000
                    snapshot.length > 0 -> (snapshot.bytesDone * 1000 / snapshot.length)
                        .coerceIn(0L, 1000L).toInt()
                    else -> 0
                }
                // The half-open range [playhead, playhead + 1) tests whether the single
                // position playhead is already in ranges.
                val waiting = !snapshot.completed &&
                    (snapshot.length <= 0 ||
                        !CacheRangeIndex.containsRange(
                            snapshot.ranges, snapshot.playhead, snapshot.playhead + 1))
                // "r" carries the ranges still to load from the index, or an empty array when
                // there is no index. "wait" is true for an unknown length even if the playhead is
                // cached. For example, cached bytes [0, 500) with playhead 600 give true.
                event = mapOf(
                    "e" to "dl",
                    "r" to toLoad,
                    "pm" to permille,
                    "bps" to snapshot.bytesPerSecond,
                    "st" to snapshot.state,
                    "why" to snapshot.reason,
                    "err" to snapshot.error,
                    "far" to snapshot.far,
                    "wait" to waiting,
                    "done" to snapshot.completed,
                )
            }
            send(event)
        }

        override fun O(isLoading: Boolean) {
            // Loading can change the timer delay, so it is re-evaluated here.
            bandwidthMeter.setActive(isLoading)
            updatePositionTimer()
        }

        override fun W(state: Int) {
            // Going from ready back to buffering more than 1.5 s after the last seek or prepare
            // tells the load control to step up.
            if (playerState == 3 &&
                state == 2 &&
                player.q() &&
                SystemClock.elapsedRealtime() - lastActivityTime > 1500L
            ) {
                // Example: a seek stamps 10 000 ms. A rebuffer at 11 000 ms is 1000 ms after it,
                // so no step-up; at 12 000 ms it is 2000 ms, so the load control steps up.
                loadControl.stepUp()
            }
            // Updated only after the comparison, so the check above sees the previous state.
            playerState = state
            sendPlaybackState()
            sendDuration()
            updatePositionTimer()
            subtitleController.update()
        }

        override fun m0(isPlaying: Boolean) {
            // sendPlaybackState suppresses duplicates, so repeated calls with an unchanged state
            // emit nothing.
            sendPlaybackState()
            updatePositionTimer()
            subtitleController.update()
        }

        override fun Y(playWhenReady: Boolean, reason: Int) {
            updatePositionTimer()
        }

        override fun Q() {
            // Set before sending, so the retry policy sees true from this point on.
            firstFrameRendered = true
            send(mapOf("e" to "firstFrame"))
        }

        override fun e(videoSize: t0_2) {
            var width = videoSize.a
            var height = videoSize.b
            var pixelRatio = videoSize.d
            // For rotations of 90 or 270 the sides swap and the ratio is inverted. Example:
            // 1920x1080 at 90 with ratio 2.0 is sent as w 1080, h 1920, par 0.5. A ratio of 0 or
            // less is left uninverted and later becomes 1.0.
            if (videoSize.c == 90 || videoSize.c == 270) {
                if (pixelRatio > 0) {
                    pixelRatio = 1 / pixelRatio
                }

                val temp = width
                width = height
                height = temp
            }
            // A size with a zero side is never sent.
            if (width > 0 && height > 0) {
                if (pixelRatio <= 0 || pixelRatio.isNaN() || pixelRatio.isInfinite()) {
                    pixelRatio = 1.0
                }
                send(mapOf("e" to "size", "w" to width, "h" to height, "par" to pixelRatio))
            }
        }

        override fun E(oldPosition: f0_2.e_2, newPosition: f0_2.e_2, reason: Int) {
            // Only these two reasons restart the activity clock; other discontinuities leave the
            // step-up window unchanged.
            if (reason == 1 ||
                reason == 2
            ) {
                lastActivityTime = SystemClock.elapsedRealtime()
            }
            subtitleController.update()
        }

        override fun b0(error: d0_2) {
            val httpCode = RetryingLoadErrorPolicy.getHttpStatusCode(error.cause)
            val cause = error.cause
            // Example: "Source error" with cause "timeout" gives "Source error: timeout". A null
            // message counts as empty.
            val message = if (cause == null || cause.message.isNullOrEmpty()) {
                error.message ?: ""
            } else {
                (error.message ?: "") + ": " + cause.message
            }
            send(
                mapOf(
                    "e" to "error",
                    "code" to error.a(),
                    "http" to httpCode,
                    "message" to message,
                    "dl" to findDataSourceMessage(error)
                )
            )
            // The error can stop playback and loading, so the timer is re-evaluated and may send a
            // final position.
            updatePositionTimer()
        }

        override fun J(timeline: l0_2, reason: Int) {
            sendDuration()
        }

        private fun sendDuration() {
            val duration = player.getDuration()
            // An unset duration is never sent, and an unchanged one is not resent.
            if (duration != SubtitleController.TIME_UNSET && duration != knownDuration) {
                knownDuration = duration
                send(mapOf("e" to "duration", "ms" to duration))
            }
        }

        // Sent only when the state or the playing flag changes.
        private fun sendPlaybackState() {
            // Any other value, including 1, is reported as "idle".
            val state = when (player.t()) {
                2 -> "buffering"
                3 -> "ready"
                4 -> "ended"
                else -> "idle"
            }
            val playing = player.w()
            if (state == playbackState && playing == lastPlaying) return
            playbackState = state
            lastPlaying = playing
            send(mapOf("e" to "state", "state" to state, "playing" to playing))
        }

        /**
         * "bw" reads the meter of the current source, which is fresh after each prepareSource.
         */
        private fun sendPosition() {
            send(
                mapOf(
                    "e" to "pos",
                    "ms" to player.O(),
                    "buf" to player.p(),
                    "ahead" to player.m(),
                    "need" to loadControl.bufferDurationMs,
                    "bw" to bandwidthMeter.getBitrateEstimate(),
                )
            )
        }

        // Reports the position every 500 ms while playing or waiting for buffering, and once a
        // second while only loading. Otherwise it stops and sends the position one last time.
        private fun updatePositionTimer() {
            val state = player.t()
            val delay = when {
                released -> 0L
                player.w() -> 500L
                player.q() && state == 2 -> 500L
                player.a() && (state == 3 || state == 2) ->
                    1000L
                else -> 0L
            }
            val previousDelay = positionPollDelay
            // An unchanged delay leaves the running chain as it is rather than restarting it.
            if (delay == previousDelay) return
            positionPollDelay = delay
            // Removing before posting keeps a single chain. The first run happens right away, and
            // later runs use the new delay.
            handler.removeCallbacks(positionPoller)
            if (delay > 0) {
                handler.post(positionPoller)
            } else if (previousDelay > 0 && !released) {
                sendPosition()
            }
        }

        /**
         * Walks at most 10 links of the cause chain, which also ends a cyclic chain. Returns the
         * reason of the first DownloadException found, or "" otherwise.
         */
        private fun findDataSourceMessage(error: Throwable?): String {
            var cause = error
            var depth = 0
            while (cause != null && depth < 10) {
                if (cause is DownloadException) return cause.reason
                cause = cause.cause
                depth += 1
            }
            return ""
        }

        fun prepareSource(
            url: String,
            startMs: Long,
            subtitleList: List<*>,
            userAgent: String?,
        ) {
            // Per-source state is cleared before the new source is built, so flags from the
            // previous URL cannot leak into it.
            bandwidthMeter = BandwidthMeter()
            firstFrameRendered = false
            redirectUri = null
            urlCleared = false
            linkErrorReported.set(false)
            // Set before createMediaSource, so the redirect lambda and reportLinkFailure compare
            // against the new address.
            currentUri = toUri(url)

            // A null or empty user agent falls back to USER_AGENT.
            val network = d0.l_2.b_2()
                .g(if (userAgent.isNullOrEmpty()) USER_AGENT else userAgent)
                .d(12000)
                .e(8000)
                .c(true)
                .f(bandwidthMeter)
            val dataSourceFactory = d0.k_2.a_2(appContext, network)
            val media = createMediaSource(url, dataSourceFactory)
            // Subtitles load through the same factory, sharing its network settings and bandwidth
            // meter.
            subtitleController.setSubtitles(subtitleList, dataSourceFactory)

            knownDuration = SubtitleController.TIME_UNSET
            loadControl.reset()
            // Stamping here means a rebuffer within 1.5 s of preparing does not step up the load
            // control.
            lastActivityTime = SystemClock.elapsedRealtime()
            // A negative start is clamped, so -5 starts at 0.
            player.s(media, startMs.coerceAtLeast(0L))
            player.b()
            player.i(true)
            bandwidthMeter.setActive(player.a())
        }

        // A link failure of the current address is reported once; the event is posted to the main
        // thread and sent there.
        private fun reportLinkFailure(uri: Uri, statusCode: Int): Boolean {
            if (urlCleared || uri != currentUri) return false
            if (linkErrorReported.compareAndSet(false, true)) {
                handler.post { send(mapOf("e" to "link", "http" to statusCode)) }
            }
            return true
        }

        private fun createMediaSource(url: String, dataSourceFactory: d0.f_2.a_2): m0.p_2 {
            val uri = toUri(url)
            val extractors = m_2().h(true)
            // Cancels the previous source's download poller before either branch runs. Otherwise a
            // second chain could start, or a stale one keep polling.
            handler.removeCallbacks(downloadPoller)
            val baseFactory: m0.c0_2.b_2
            if (DownloadUris.isPlainUri(uri)) {
                // A download URI gets a fresh range index that is shared by the data source and
                // sendDownloadState. Its error policy has no link callback.
                val index = CacheRangeIndex()
                downloadId = DownloadUris.parseDownloadId(uri)
                downloadIndex = index
                handler.post(downloadPoller)
                baseFactory = m0.c0_2.b_2(
                    DownloadUris.createFactory(appContext),
                    DownloadDataSourceFactory(extractors, index),
                )
                    .d(RetryingLoadErrorPolicy({ firstFrameRendered }))
            } else {
                downloadId = -1L
                downloadIndex = null
                // Requests for the current address go to the redirect address once one is set.
                val resolvingFactory = w_2.a_2(dataSourceFactory) { spec ->
                    val redirect = redirectUri
                    if (redirect != null && spec.a == currentUri) spec.e(redirect) else spec
                }
                // The callback captures this source's uri, so failures still arriving from an
                // older source do not match currentUri.
                val loadErrorPolicy = RetryingLoadErrorPolicy(
                    { firstFrameRendered },
                    { statusCode -> reportLinkFailure(uri, statusCode) },
                )
                baseFactory = m0.c0_2.b_2(
                    resolvingFactory,
                    extractors,
                )
                    .d(loadErrorPolicy)
            }
            return baseFactory.b(y.w_2.a(uri))
        }

        fun addSubtitles(more: List<*>) {
            subtitleController.appendSubtitles(more)
        }

        fun startPlayback() {
            // When the player reports state 1 and K() is above 0, the call prepareSource makes is
            // repeated before playback starts.
            if (player.t() == 1 &&
                player.K() > 0
            ) player.b()
            player.f()
        }

        fun pausePlayback() {
            player.c()
        }

        fun seekTo(pos: Long) {
            // Stamping here keeps the rebuffer caused by the seek from stepping up the load
            // control. A negative position seeks to 0.
            lastActivityTime = SystemClock.elapsedRealtime()
            player.N(pos.coerceAtLeast(0L))
        }

        fun setPlaybackSpeed(speed: Float) {
            // Out-of-range speeds are clamped: 3.0 becomes 2.0 and 0.1 becomes 0.25.
            player.g(speed.coerceIn(0.25f, 2.0f))
        }

        fun setTrackIndices(primary: Int, secondary: Int, offsetMs: Long?) {
            // Any negative index is normalized to -1, so -7 and -1 mean the same.
            subtitleController.select(
                if (primary < 0) -1 else primary,
                if (secondary < 0) -1 else secondary,
                offsetMs
            )
        }

        fun setTrackIndex(index: Int) {
            subtitleController.selectPrimary(if (index < 0) -1 else index)
        }

        // An empty URL means link failures are no longer reported.
        fun setRedirectUrl(url: String) {
            if (url.isEmpty()) {
                urlCleared = true
                return
            }
            // Re-arms link reporting, so a later failure can send one more "link" event. The
            // redirect applies only to requests for currentUri.
            redirectUri = toUri(url)
            linkErrorReported.set(false)
        }

        fun release() {
            // Safe to call again because of the early return. released is set first, so no event
            // escapes during teardown.
            if (released) return
            released = true
            positionPollDelay = 0L
            handler.removeCallbacks(positionPoller)
            handler.removeCallbacks(downloadPoller)
            downloadId = -1L
            downloadIndex = null
            subtitleController.release()
            player.n(this)
            try {
                player.release()
            } catch (error: Throwable) {
                Log.w("MovizPlayer", "player.release failed", error)
            }
            try {
                surface.release()
            } catch (error: Throwable) {
                Log.w("MovizPlayer", "surface.release failed", error)
            }
            try {
                textureEntry.release()
            } catch (error: Throwable) {
                Log.w("MovizPlayer", "texture release failed", error)
            }

            // Queued events are discarded rather than flushed. The detached sink then gets its b()
            // call, and a failure there is only logged.
            pendingEvents.clear()
            val sink = eventSink
            eventSink = null
            if (sink != null) {
                try {
                    sink.b()
                } catch (error: Throwable) {
                    Log.w("MovizPlayer", "endOfStream failed", error)
                }
            }
            eventChannel.d(null)
        }

        companion object {
            /**
             * Used when prepareSource gets no user agent; it includes the device's Android
             * release.
             */
            private val USER_AGENT =
                "CalroFenTV (Linux; Android ${Build.VERSION.RELEASE}) Media3/1.3.1"

        }
    }
