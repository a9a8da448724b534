// Stands in for Media3's exoplayer.upstream (minified p0): DefaultAllocator and the load-error handling policy.
package p0

import d0.g_2
import java.io.FileNotFoundException
import java.io.IOException

/** DefaultAllocator: c is the number of bytes the player currently holds buffered. */
class e_2(trimOnReset: Boolean, individualAllocationSize: Int) {
    @Volatile
    internal var allocated = 0

    /**
     * The constructor arguments are ignored; Media3 counts allocations times
     * individualAllocationSize.
     */
    fun c(): Int = allocated
}

/** LoadErrorHandlingPolicy: b minimum retry count, c retry delay (-9223372036854775807: fail). */
interface j_2 {
    fun b(dataType: Int): Int
    fun c(loadErrorInfo: a_2): Long

    /** LoadErrorInfo: c the error, d the error count (1 for the first). */
    class a_2(@JvmField val c: IOException, @JvmField val d: Int)
}

/** DefaultLoadErrorHandlingPolicy: a delay growing by a second per error (at most 5 s); a missing file or a
 *  position past the end is not retried. */
open class h_2(private val minimumLoadableRetryCount: Int) : j_2 {
    override fun b(dataType: Int): Int = minimumLoadableRetryCount

    override fun c(loadErrorInfo: j_2.a_2): Long {
        var cause: Throwable? = loadErrorInfo.c
        while (cause != null) {
            // Media3 also refuses retries for ParserException and cleartext-not-permitted errors;
            // this stub does not.
            if (cause is FileNotFoundException || (cause is g_2 && cause.a == 2008)) return -9223372036854775807L
            cause = cause.cause
        }
        return minOf((loadErrorInfo.d - 1) * 1000L, 5000L)
    }
}
