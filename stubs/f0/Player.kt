// Stands in for Media3's exoplayer package (minified f0): ExoPlayer and its Builder, DefaultRenderersFactory,
// SeekParameters, DefaultLoadControl, TrackSelectionParameters, and a plain player that renders nothing.
package f0

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import d0.g_2
import d0.i_2
import d0.j_2
import d0.s_2
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import m0.ProgressiveSource
import p0.e_2
import s0.DataSourceInput
import y.d0_2
import y.f0_2
import y.l0_2
import y.t0_2

private const val TIME_UNSET = -9223372036854775807L

/** DefaultRenderersFactory; nothing is rendered, so its settings are not kept. */
class q_2(context: Context) {
    fun l(extensionRendererMode: Int): q_2 = this
    fun k(enableDecoderFallback: Boolean): q_2 = this
}

/** SeekParameters; seeks here are always exact. */
class x2_2 private constructor() {
    companion object {
        @JvmField
        val d = x2_2()
    }
}

/** TrackSelectionParameters: a buildUpon; Builder H disables a track type, C builds. */
class TrackSelectionParameters internal constructor(private val disabledTrackTypes: Set<Int>) {
    fun a(): Builder = Builder(disabledTrackTypes)

    class Builder internal constructor(disabled: Set<Int>) {
        private val disabledTrackTypes = disabled.toMutableSet()

        fun H(trackType: Int, disabled: Boolean): Builder = apply {
            if (disabled) disabledTrackTypes.add(trackType) else disabledTrackTypes.remove(trackType)
        }

        fun C(): TrackSelectionParameters = TrackSelectionParameters(disabledTrackTypes.toSet())
    }
}

/** DefaultLoadControl: g decides when buffering turns ready; e is the allocator holding the buffered bytes. */
open class o_2(
    private val allocator: e_2,
    minBufferMs: Int,
    private val maxBufferMs: Int,
    private val bufferForPlaybackMs: Int,
    private val bufferForPlaybackAfterRebufferMs: Int,
    private val targetBytes: Int,
    prioritizeTimeOverSize: Boolean,
    backBufferDurationMs: Int,
    retainBackBufferFromKeyframe: Boolean,
) {
    open fun g(
        timeline: l0_2,
        mediaPeriodId: m0.p_2.b_2,
        bufferedDurationUs: Long,
        playbackSpeed: Float,
        rebuffering: Boolean,
        targetLiveOffsetUs: Long,
    ): Boolean {
        // The byte target ends buffering even when prioritizeTimeOverSize is set, and the buffered
        // duration is compared as is, while DefaultLoadControl first scales it by the playback
        // speed and counts the byte target only when time is not prioritized.
        val needMs = if (rebuffering) bufferForPlaybackAfterRebufferMs else bufferForPlaybackMs
        return needMs <= 0 || bufferedDurationUs >= needMs * 1000L || targetBytesReached()
    }

    fun e(): e_2 = allocator

    /** The loader goes on while below both the byte target and the maximum buffer duration. */
    internal fun shouldContinueLoading(bufferedDurationUs: Long): Boolean =
        !targetBytesReached() && bufferedDurationUs < maxBufferMs * 1000L

    /**
     * minBufferMs, prioritizeTimeOverSize and the back buffer settings are not kept, so loading
     * stops at either limit, while DefaultLoadControl goes on loading below minBufferMs when time
     * is prioritized. A target of zero or less sets no byte limit here, whereas DefaultLoadControl
     * takes -1 to mean a target worked out from the selected tracks.
     */
    private fun targetBytesReached() = targetBytes > 0 && allocator.c() >= targetBytes
}

/** ExoPlayer. States: 1 idle, 2 buffering, 3 ready, 4 ended. */
interface t_2 {
    fun j(surface: Surface?)
    fun E(audioAttributes: y.c_2, handleAudioFocus: Boolean)
    fun A(handle: Boolean)
    fun C(wakeMode: Int)
    fun M(): TrackSelectionParameters
    fun o(parameters: TrackSelectionParameters)
    fun G(listener: f0_2.d_2)
    fun n(listener: f0_2.d_2)
    fun O(): Long
    fun w(): Boolean
    fun getDuration(): Long
    fun q(): Boolean
    fun t(): Int
    fun p(): Long
    fun m(): Long
    fun a(): Boolean
    fun s(mediaSource: m0.p_2, startPositionMs: Long)
    fun b()
    fun i(playWhenReady: Boolean)
    fun K(): Int
    fun f()
    fun c()
    fun N(positionMs: Long)
    fun g(speed: Float)
    fun release()

    /** ExoPlayer.Builder: l load control, m seek parameters, f build. */
    class b_2(context: Context, renderersFactory: q_2) {
        private var loadControl: o_2? = null

        fun l(loadControl: o_2): b_2 = apply { this.loadControl = loadControl }
        fun m(seekParameters: x2_2): b_2 = this
        fun f(): t_2 = PlainPlayer(
            loadControl ?: o_2(e_2(true, 65_536), 50_000, 50_000, 2_500, 5_000, -1, false, 0, false)
        )
    }
}

private class UnrecognizedInputException : IOException("no extractor could read the stream")

/**
 * Renders nothing. A loader thread reads the source through its extractor, as far ahead as the load control
 * allows; a clock thread moves the state (buffering, ready, ended) while the position follows
 * SystemClock.elapsedRealtime(). Listeners hear of every change on the main looper.
 */
private class PlainPlayer(private val control: o_2) : t_2 {
    /**
     * Events always go to the main looper, while ExoPlayer calls listeners on the looper of the
     * thread that built it, falling back to the main looper only when that thread has none.
     */
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<f0_2.d_2>()
    private val timeline = object : l0_2() {}
    private val periodId = m0.p_2.b_2()
    private var trackSelection = TrackSelectionParameters(emptySet())

    private var source: ProgressiveSource? = null
    private var extractor: s0.s_2? = null
    private var loader: Thread? = null
    private var generation = 0
    private var released = false
    private var state = 1
    private var playWhenReady = false
    private var loading = false
    private var speed = 1f
    private var basePositionMs = 0L
    private var baseClockMs = 0L
    private var durationUs = TIME_UNSET
    private var lengthBytes = -1L
    private var seekMap: s0.m0_2? = null
    private var loadedEnd = 0L
    private var loadedToEnd = false
    private var rebuffering = false
    private var videoSize: t0_2? = null
    private var firstFrameSent = false

    init {
        Thread({ while (tick()) Thread.sleep(10) }, "PlainPlayerClock").apply { isDaemon = true }.start()
    }

    // Nothing is rendered or played out, so surface, audio and wake settings have no effect.
    override fun j(surface: Surface?) {}
    override fun E(audioAttributes: y.c_2, handleAudioFocus: Boolean) {}
    override fun A(handle: Boolean) {}
    override fun C(wakeMode: Int) {}
    @Synchronized override fun M() = trackSelection

    @Synchronized override fun o(parameters: TrackSelectionParameters) {
        // The parameters are only stored. Disabling a track type changes nothing that is loaded,
        // and no listener is told, while ExoPlayer reports the change through
        // onTrackSelectionParametersChanged.
        trackSelection = parameters
    }

    override fun G(listener: f0_2.d_2) {
        listeners.add(listener)
    }

    override fun n(listener: f0_2.d_2) {
        listeners.remove(listener)
    }

    @Synchronized override fun O(): Long {
        if (!w()) return basePositionMs
        val moved = basePositionMs + ((SystemClock.elapsedRealtime() - baseClockMs) * speed).toLong()
        return if (durationUs == TIME_UNSET) moved else minOf(moved, durationUs / 1000)
    }

    @Synchronized override fun w() = state == 3 && playWhenReady
    @Synchronized override fun getDuration() = if (durationUs == TIME_UNSET) TIME_UNSET else durationUs / 1000
    @Synchronized override fun q() = playWhenReady
    @Synchronized override fun t() = state

    @Synchronized override fun p(): Long =
        if (loadedToEnd && durationUs != TIME_UNSET) durationUs / 1000 else O() + bufferedUs() / 1000

    @Synchronized override fun m(): Long = p() - O()
    @Synchronized override fun a() = loading
    @Synchronized override fun K() = if (source != null) 1 else 0

    @Synchronized override fun s(mediaSource: m0.p_2, startPositionMs: Long) {
        // Any source other than ProgressiveSource makes this cast throw a ClassCastException,
        // while ExoPlayer plays other kinds of media source too.
        source = mediaSource as ProgressiveSource
        val old = extractor
        extractor = null
        if (loader == null) old?.release()
        seekMap = null
        durationUs = TIME_UNSET
        lengthBytes = -1L
        videoSize = null
        firstFrameSent = false
        basePositionMs = startPositionMs
        baseClockMs = SystemClock.elapsedRealtime()
        if (state != 1) startLoading()
    }

    @Synchronized override fun b() {
        if (state == 1 && source != null) {
            firstFrameSent = false
            startLoading()
        }
    }

    @Synchronized override fun i(playWhenReady: Boolean) = change(newPlayWhenReady = playWhenReady)
    override fun f() = i(true)
    override fun c() = i(false)

    @Synchronized override fun N(positionMs: Long) {
        val old = O()
        val target = if (durationUs == TIME_UNSET) positionMs else minOf(positionMs, durationUs / 1000)
        basePositionMs = target
        baseClockMs = SystemClock.elapsedRealtime()
        post { it.E(f0_2.e_2(old), f0_2.e_2(target), 1) }
        if (state != 1) startLoading()
    }

    @Synchronized override fun g(speed: Float) {
        rebase()
        // No listener is told of the new speed, while ExoPlayer reports it through
        // onPlaybackParametersChanged. The rebase before it keeps the position already played at
        // the old speed.
        this.speed = speed
    }

    override fun release() {
        synchronized(this) {
            if (released) return
            released = true
            generation++
            val old = extractor
            extractor = null
            source = null
            val running = loader
            loader = null
            if (running != null) running.interrupt() else old?.release()
        }
        listeners.clear()
    }

    private fun post(call: (f0_2.d_2) -> Unit) {
        if (!released) main.post { listeners.forEach(call) }
    }

    private fun rebase() {
        basePositionMs = O()
        baseClockMs = SystemClock.elapsedRealtime()
    }

    /** Applies a state or play-when-ready change (lock held) and posts what changed. */
    private fun change(newState: Int = state, newPlayWhenReady: Boolean = playWhenReady) {
        val wasPlaying = w()
        rebase()
        if (newState != state) {
            state = newState
            post { it.W(newState) }
        }
        if (newPlayWhenReady != playWhenReady) {
            playWhenReady = newPlayWhenReady
            post { it.Y(newPlayWhenReady, 1) }
        }
        val playing = w()
        if (playing != wasPlaying) post { it.m0(playing) }
    }

    private fun setLoading(value: Boolean) {
        if (value == loading) return
        loading = value
        post { it.O(value) }
    }

    /** Bytes read ahead of the playhead (none until the seek map is known); the allocator reports them. */
    private fun bufferedBytes(): Long {
        val playheadByte = if (durationUs > 0 && lengthBytes > 0) (O() * 1000.0 * lengthBytes / durationUs).toLong() else 0L
        val bytes = if (seekMap == null) 0L else maxOf(0L, loadedEnd - playheadByte)
        control.e().allocated = minOf(bytes, Int.MAX_VALUE.toLong()).toInt()
        return bytes
    }

    /** The buffered bytes as a duration, at the constant bitrate length / duration. */
    private fun bufferedUs(): Long {
        val bytes = bufferedBytes()
        return if (durationUs > 0 && lengthBytes > 0) (bytes.toDouble() * durationUs / lengthBytes).toLong() else 0L
    }

    /** (Re)starts the load at the seek map's byte for the position (lock held); state goes to buffering. */
    private fun startLoading() {
        val src = source ?: return
        val previous = loader
        previous?.interrupt()
        val gen = ++generation
        val map = seekMap
        if (map != null && !map.e()) basePositionMs = 0L
        val timeUs = basePositionMs * 1000
        val startByte = if (map != null && map.e()) map.i(timeUs).a.b else 0L
        loadedEnd = startByte
        loadedToEnd = false
        rebuffering = false
        loader = Thread({ load(gen, src, startByte, timeUs, previous) }, "PlainPlayerLoader")
            .apply { isDaemon = true }
            .also { it.start() }
        setLoading(true)
        change(newState = 2)
    }

    @Synchronized private fun live(gen: Int) = generation == gen

    private fun load(gen: Int, src: ProgressiveSource, startByte: Long, timeUs: Long, previous: Thread?) {
        var ext: s0.s_2? = null
        try {
            previous?.join()
            ext = synchronized(this) { extractor }
            ext?.a(startByte, timeUs)
            var position = startByte
            var errors = 0
            val holder = s0.l0_2()
            while (live(gen)) {
                val dataSource = src.dataSourceFactory.a()
                var input: s0.t_2? = null
                try {
                    val length = dataSource.m(j_2(src.uri, position))
                    val opened = DataSourceInput(dataSource, position, if (length >= 0) position + length else -1L)
                    input = opened
                    synchronized(this) { if (generation == gen && opened.length > 0) lengthBytes = opened.length }
                    val current = ext ?: select(src, opened).also { ext = it }
                    while (true) {
                        if (!awaitRoom(gen)) return
                        val result = current.d(opened, holder)
                        if (opened.position > position) errors = 0
                        position = if (result == 1) holder.a else opened.position
                        if (!loaded(gen, position, result == -1) || result == -1) return
                        if (result == 1) break
                    }
                } catch (error: IOException) {
                    input?.let { position = it.position }
                    if (!live(gen)) return
                    errors++
                    val delay = if (error is UnrecognizedInputException || errors > src.policy.b(1)) {
                        TIME_UNSET
                    } else {
                        src.policy.c(p0.j_2.a_2(error, errors))
                    }
                    if (delay == TIME_UNSET) {
                        fail(gen, error)
                        return
                    }
                    val until = SystemClock.elapsedRealtime() + delay
                    while (SystemClock.elapsedRealtime() < until) {
                        if (!live(gen)) return
                        Thread.sleep(10)
                    }
                } finally {
                    i_2.a(dataSource)
                }
            }
        } catch (_: InterruptedException) {
        } finally {
            val drop = synchronized(this) {
                if (loader === Thread.currentThread()) loader = null
                extractor !== ext
            }
            if (drop) ext?.release()
        }
    }

    /** Picks the first extractor whose sniff accepts the input and gives it this source's output. */
    private fun select(src: ProgressiveSource, input: s0.t_2): s0.s_2 {
        for (candidate in src.extractorsFactory.b(src.uri, emptyMap())) {
            if (candidate.g(input)) {
                candidate.h(Output(src))
                synchronized(this) { if (source === src) extractor = candidate }
                return candidate
            }
            candidate.release()
        }
        throw UnrecognizedInputException()
    }

    /** Waits while the load control wants no more data; false once this load is replaced. */
    private fun awaitRoom(gen: Int): Boolean {
        while (true) {
            synchronized(this) {
                if (generation != gen) return false
                val room = seekMap == null || control.shouldContinueLoading(bufferedUs())
                setLoading(room)
                if (room) return true
            }
            Thread.sleep(10)
        }
    }

    @Synchronized private fun loaded(gen: Int, position: Long, end: Boolean): Boolean {
        if (generation != gen) return false
        loadedEnd = position
        if (end) {
            loadedToEnd = true
            setLoading(false)
        }
        return true
    }

    @Synchronized private fun fail(gen: Int, error: IOException) {
        if (generation != gen) return
        setLoading(false)
        val exception = d0_2("Source error", error, codeName(error))
        post { it.b0(exception) }
        change(newState = 1)
    }

    private fun codeName(error: IOException) = when (error) {
        is s_2 -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
        is FileNotFoundException -> "ERROR_CODE_IO_FILE_NOT_FOUND"
        is UnrecognizedInputException -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
        is SocketTimeoutException -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
        is g_2 -> if (error.a == 2008) "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE" else "ERROR_CODE_IO_UNSPECIFIED"
        else -> "ERROR_CODE_IO_UNSPECIFIED"
    }

    @Synchronized private fun onSeekMap(src: ProgressiveSource, map: s0.m0_2) {
        if (source !== src) return
        seekMap = map
        if (map.k() != durationUs) {
            durationUs = map.k()
            if (durationUs != TIME_UNSET) post { it.J(timeline, 1) }
        }
        // A start position or a seek that came before the seek map: load again from its byte.
        if (basePositionMs > 0 && state == 2) startLoading()
    }

    @Synchronized private fun onFormat(src: ProgressiveSource, format: y.s_2) {
        if (source !== src || format.width <= 0 || format.height <= 0) return
        val size = t0_2(format.width, format.height, format.rotation, 1.0)
        videoSize = size
        post { it.e(size) }
    }

    /** One step of the clock: buffering to ready, ready to ended at the duration, or back to buffering. */
    @Synchronized private fun tick(): Boolean {
        if (released) return false
        if (state == 2) {
            if (loadedToEnd || control.g(timeline, periodId, bufferedUs(), speed, rebuffering, TIME_UNSET)) {
                change(newState = 3)
            }
        } else if (state == 3) {
            if (durationUs != TIME_UNSET && O() >= durationUs / 1000) {
                change(newState = 4)
            } else if (w() && !loadedToEnd && seekMap != null && bufferedBytes() == 0L) {
                rebuffering = true
                change(newState = 2)
            }
        }
        if (state == 3 && !firstFrameSent && videoSize != null) {
            firstFrameSent = true
            post { it.Q() }
        }
        return true
    }

    private inner class Output(private val src: ProgressiveSource) : s0.u_2 {
        override fun d() {}
        override fun k(seekMap: s0.m0_2) = onSeekMap(src, seekMap)
        override fun m(id: Int, type: Int) = s0.TrackOutput { onFormat(src, it) }
    }
}
