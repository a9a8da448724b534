// Stands in for Media3's datasource package (minified d0): DataSource, DataSpec, the default, HTTP and resolving
// data sources and their factories, the transfer listener and the data source exceptions.
package d0

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** DataSource: m open, read, j uri, close. */
interface f_2 {
    fun m(dataSpec: j_2): Long
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
    fun j(): Uri?
    fun close()

    /** DataSource.Factory: a creates a data source. */
    interface a_2 {
        fun a(): f_2
    }
}

/** TransferListener: a initializing, e start, g bytes transferred, f end. */
interface z_2 {
    fun a(source: f_2, dataSpec: j_2, isNetwork: Boolean)
    fun e(source: f_2, dataSpec: j_2, isNetwork: Boolean)
    fun g(source: f_2, dataSpec: j_2, isNetwork: Boolean, bytesTransferred: Int)
    fun f(source: f_2, dataSpec: j_2, isNetwork: Boolean)
}

/** BaseDataSource: keeps the transfer listeners; r/s/p/q tell them of a transfer. */
abstract class b_2(private val isNetwork: Boolean) : f_2 {
    private val listeners = ArrayList<z_2>(1)
    private var openSpec: j_2? = null

    /** addTransferListener. */
    fun c(listener: z_2) {
        listeners.add(listener)
    }

    protected fun r(dataSpec: j_2) = listeners.forEach { it.a(this, dataSpec, isNetwork) }

    protected fun s(dataSpec: j_2) {
        openSpec = dataSpec
        listeners.forEach { it.e(this, dataSpec, isNetwork) }
    }

    protected fun p(bytesTransferred: Int) {
        val spec = openSpec ?: return
        listeners.forEach { it.g(this, spec, isNetwork, bytesTransferred) }
    }

    protected fun q() {
        val spec = openSpec ?: return
        openSpec = null
        listeners.forEach { it.f(this, spec, isNetwork) }
    }
}

/** DataSpec: a uri, g position, h length (-1 to the end). */
class j_2(@JvmField val a: Uri, @JvmField val g: Long = 0L, @JvmField val h: Long = -1L) {
    /** withUri. */
    fun e(uri: Uri): j_2 = j_2(uri, g, h)

    /** DataSpec.Builder: h uri, b flags (gzip is never requested here), a build. */
    class b_2 {
        private var uri: Uri? = null

        fun h(uri: Uri): b_2 = apply { this.uri = uri }
        // The flags are dropped and never reach the built spec, unlike Media3's
        // DataSpec.Builder.setFlags, which stores them on the DataSpec.
        fun b(flags: Int): b_2 = this
        fun a(): j_2 = j_2(checkNotNull(uri) { "uri not set" })
    }
}

/** DataSourceException with its reason code (2008: position out of range). */
open class g_2(@JvmField val a: Int, message: String? = null) : IOException(message ?: "data source error $a")

/** InvalidResponseCodeException: an HTTP answer outside 2xx, h the response code. */
class s_2(@JvmField val h: Int) : g_2(2004, "Response code: $h")

/** DataSourceUtil. */
object i_2 {
    /** closeQuietly. */
    @JvmStatic
    fun a(dataSource: f_2?) {
        try {
            dataSource?.close()
        } catch (_: IOException) {
        }
    }
}

/** A data source over an InputStream that [open] gives, counting the bytes left (-1: unknown). */
private abstract class StreamSource(isNetwork: Boolean) : b_2(isNetwork) {
    private var stream: InputStream? = null
    private var uri: Uri? = null
    private var remaining = -1L

    /** Opens the stream at the spec's position; gives it with the number of bytes from there (-1: unknown). */
    protected abstract fun open(dataSpec: j_2): Pair<InputStream, Long>

    protected open fun disconnect() {}

    override fun m(dataSpec: j_2): Long {
        uri = dataSpec.a
        r(dataSpec)
        val (input, available) = open(dataSpec)
        stream = input
        remaining = if (dataSpec.h != -1L) dataSpec.h else available
        s(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return -1
        val max = if (remaining < 0) length else minOf(length.toLong(), remaining).toInt()
        val n = (stream ?: throw IOException("not open")).read(buffer, offset, max)
        if (n > 0) {
            if (remaining > 0) remaining -= n
            p(n)
        }
        return n
    }

    override fun j(): Uri? = uri

    override fun close() {
        val input = stream
        stream = null
        uri = null
        try {
            input?.close()
        } finally {
            disconnect()
            if (input != null) q()
        }
    }
}

/** DefaultDataSource: file URIs (file:// or a plain path) are read here, others go to the wrapped factory. */
object k_2 {
    class a_2(context: Context, private val baseDataSourceFactory: f_2.a_2) : f_2.a_2 {
        override fun a(): f_2 = DefaultSource(baseDataSourceFactory)
    }

    private class DefaultSource(private val upstream: f_2.a_2) : f_2 {
        private var current: f_2? = null

        override fun m(dataSpec: j_2): Long {
            val scheme = dataSpec.a.scheme
            // Only an empty scheme or file is read locally and the context is never used; Media3's
            // DefaultDataSource also serves schemes such as asset, content, data and
            // android.resource itself, while here every such URI goes to the wrapped factory.
            val source = if (scheme.isNullOrEmpty() || scheme == "file") FileSource() else upstream.a()
            current = source
            return source.m(dataSpec)
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int) =
            current?.read(buffer, offset, length) ?: throw IOException("not open")

        override fun j(): Uri? = current?.j()

        override fun close() {
            val source = current
            current = null
            source?.close()
        }
    }

    private class FileSource : StreamSource(false) {
        override fun open(dataSpec: j_2): Pair<InputStream, Long> {
            val file = File((if (dataSpec.a.scheme == "file") dataSpec.a.path else null) ?: dataSpec.a.toString())
            // A missing file throws the plain FileNotFoundException from FileInputStream, whereas
            // Media3's FileDataSource wraps it in a FileDataSourceException with
            // ERROR_CODE_IO_FILE_NOT_FOUND.
            val input = FileInputStream(file)
            if (dataSpec.g > file.length()) {
                input.close()
                throw g_2(2008)
            }
            input.skip(dataSpec.g)
            return input to file.length() - dataSpec.g
        }
    }
}

/** DefaultHttpDataSource: reads over HttpURLConnection. */
object l_2 {
    /** DefaultHttpDataSource.Factory: g user agent, d connect timeout, e read timeout, c cross-protocol redirects, f listener. */
    class b_2 : f_2.a_2 {
        private var userAgent: String? = null
        private var connectTimeoutMs = 8000
        private var readTimeoutMs = 8000
        private var crossProtocolRedirects = false
        private var listener: z_2? = null

        fun g(userAgent: String?): b_2 = apply { this.userAgent = userAgent }
        fun d(connectTimeoutMs: Int): b_2 = apply { this.connectTimeoutMs = connectTimeoutMs }
        fun e(readTimeoutMs: Int): b_2 = apply { this.readTimeoutMs = readTimeoutMs }
        fun c(allowCrossProtocolRedirects: Boolean): b_2 = apply { crossProtocolRedirects = allowCrossProtocolRedirects }
        fun f(transferListener: z_2?): b_2 = apply { listener = transferListener }
        override fun a(): f_2 = HttpSource(userAgent, connectTimeoutMs, readTimeoutMs, crossProtocolRedirects)
            .also { source -> listener?.let { source.c(it) } }
    }

    /** Asks for the spec's range and follows redirects itself (across protocols only if allowed). */
    private class HttpSource(
        private val userAgent: String?,
        private val connectTimeoutMs: Int,
        private val readTimeoutMs: Int,
        private val crossProtocolRedirects: Boolean,
    ) : StreamSource(true) {
        private var connection: HttpURLConnection? = null

        override fun open(dataSpec: j_2): Pair<InputStream, Long> {
            var url = URL(dataSpec.a.toString())
            var redirects = 0
            while (true) {
                val c = url.openConnection() as HttpURLConnection
                connection = c
                c.connectTimeout = connectTimeoutMs
                c.readTimeout = readTimeoutMs
                c.instanceFollowRedirects = false
                if (userAgent != null) c.setRequestProperty("User-Agent", userAgent)
                if (dataSpec.g != 0L || dataSpec.h != -1L) {
                    val end = if (dataSpec.h != -1L) (dataSpec.g + dataSpec.h - 1).toString() else ""
                    c.setRequestProperty("Range", "bytes=${dataSpec.g}-$end")
                }
                val code = c.responseCode
                val location = c.getHeaderField("Location")
                if (code in 300..399 && location != null && ++redirects <= 20) {
                    val next = URL(url, location)
                    if (next.protocol != url.protocol && !crossProtocolRedirects) {
                        throw IOException("cross-protocol redirect to ${next.protocol}")
                    }
                    c.disconnect()
                    url = next
                    continue
                }
                // A non-2xx answer throws without the response headers or the error body, which
                // Media3's InvalidResponseCodeException carries along with the code.
                if (code !in 200..299) throw s_2(code)
                val input = c.inputStream
                // A server that ignores Range answers 200 from the start: skip to the position.
                var skip = if (code == 200) dataSpec.g else 0L
                while (skip > 0) {
                    val n = input.skip(skip)
                    if (n <= 0) throw g_2(2008)
                    skip -= n
                }
                val contentLength = c.getHeaderFieldLong("Content-Length", -1L)
                val available = if (contentLength < 0) -1L else if (code == 200) contentLength - dataSpec.g else contentLength
                return input to available
            }
        }

        override fun disconnect() {
            connection?.disconnect()
            connection = null
        }
    }
}

/** ResolvingDataSource: the resolver rewrites each DataSpec before the upstream source opens it. */
object w_2 {
    fun interface Resolver {
        fun x(dataSpec: j_2): j_2
    }

    class a_2(private val upstreamFactory: f_2.a_2, private val resolver: Resolver) : f_2.a_2 {
        override fun a(): f_2 {
            val upstream = upstreamFactory.a()
            return object : f_2 {
                override fun m(dataSpec: j_2) = upstream.m(resolver.x(dataSpec))
                override fun read(buffer: ByteArray, offset: Int, length: Int) = upstream.read(buffer, offset, length)
                override fun j(): Uri? = upstream.j()
                override fun close() = upstream.close()
            }
        }
    }
}
