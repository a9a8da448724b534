// Stands in for Media3's exoplayer.source (minified m0): MediaSource, MediaPeriodId and ProgressiveMediaSource.
package m0

import android.net.Uri
import d0.f_2
import p0.h_2
import p0.j_2
import s0.y_2

/** MediaSource. */
interface p_2 {
    /** MediaPeriodId. */
    class b_2
}

/** What the player loads: the item's uri read through [dataSourceFactory] and parsed by [extractorsFactory]. */
internal class ProgressiveSource(
    val uri: Uri,
    val dataSourceFactory: f_2.a_2,
    val extractorsFactory: y_2,
    val policy: j_2,
) : p_2

/** ProgressiveMediaSource. */
object c0_2 {
    /** ProgressiveMediaSource.Factory: d load-error policy, b create a media source. */
    class b_2(private val dataSourceFactory: f_2.a_2, private val extractorsFactory: y_2) {
        private var policy: j_2 = h_2(3)

        fun d(loadErrorHandlingPolicy: j_2): b_2 = apply { policy = loadErrorHandlingPolicy }

        /**
         * Only records the pieces; Media3's factory returns a source that loads and extracts the
         * media itself.
         */
        fun b(mediaItem: y.w_2): p_2 = ProgressiveSource(mediaItem.uri, dataSourceFactory, extractorsFactory, policy)
    }
}
