// Stands in for Media3's common package (minified y): Player.Listener, PositionInfo, VideoSize, PlaybackException,
// Timeline, AudioAttributes, MediaItem and Format.
package y

import android.net.Uri

/** Player. */
interface f0_2 {
    /** Player.Listener; every callback is optional. */
    interface d_2 {
        fun O(isLoading: Boolean) {}
        fun W(playbackState: Int) {}
        fun m0(isPlaying: Boolean) {}
        fun Y(playWhenReady: Boolean, reason: Int) {}
        fun Q() {}
        fun e(videoSize: t0_2) {}
        fun E(oldPosition: f0_2.e_2, newPosition: f0_2.e_2, reason: Int) {}
        fun b0(error: d0_2) {}
        fun J(timeline: l0_2, reason: Int) {}
    }

    /** PositionInfo. */
    class e_2(@JvmField val positionMs: Long)
}

/** VideoSize: a width, b height, c rotation in degrees, d pixel ratio. */
class t0_2(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: Int, @JvmField val d: Double)

/** PlaybackException; a is the error code name. */
open class d0_2(message: String?, cause: Throwable?, private val codeName: String) : Exception(message, cause) {
    /**
     * Returns the name given at construction; Media3 derives it from an integer error code.
     */
    fun a(): String = codeName
}

/** Timeline. */
abstract class l0_2

/** AudioAttributes. */
class c_2 private constructor(@JvmField val usage: Int, @JvmField val contentType: Int) {
    /** AudioAttributes.Builder: c usage, b content type, a build. */
    class e_2 {
        private var usage = 1
        private var contentType = 0

        fun c(v: Int): e_2 = apply { usage = v }
        fun b(v: Int): e_2 = apply { contentType = v }
        fun a(): c_2 = c_2(usage, contentType)
    }
}

/** MediaItem. */
class w_2 private constructor(internal val uri: Uri) {
    companion object {
        /** fromUri. */
        @JvmStatic
        fun a(uri: Uri): w_2 = w_2(uri)
    }
}

/** Format: the sample mime type and, for a video track, its picture size and rotation. */
class s_2 internal constructor(
    internal val mime: String?,
    internal val width: Int = -1,
    internal val height: Int = -1,
    internal val rotation: Int = 0,
) {
    /** Format.Builder: k0 sample mime type, I build. */
    class b_2 {
        private var mime: String? = null

        fun k0(sampleMimeType: String?): b_2 = apply { mime = sampleMimeType }
        fun I(): s_2 = s_2(mime)
    }
}
