// Stands in for Media3's datasource package (minified d0): DataSource, DataSpec, the default, HTTP and resolving
// data sources and their factories, the transfer listener and the data source exceptions.
package d0

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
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

/** DefaultDataSource: file URIs (file:// or a plain path) are read here, others go to the wrapped factory. */
object k_2 {
    class a_2(context: Context, private val baseDataSourceFactory: f_2.a_2) : f_2.a_2 {
        override fun a(): f_2 = DefaultSource(baseDataSourceFactory)
    }

    private class DefaultSource(private val upstream: f_2.a_2) : f_2 {
        private var current: f_2? = null

        override fun m(dataSpec: j_2): Long {
            val scheme = dataSpec.a.scheme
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

    private class FileSource : b_2(false) {
        private var file: RandomAccessFile? = null
        private var uri: Uri? = null
        private var remaining = 0L

        override fun m(dataSpec: j_2): Long {
            uri = dataSpec.a
            r(dataSpec)
            val path = if (dataSpec.a.scheme == "file") dataSpec.a.path else dataSpec.a.toString()
            val f = RandomAccessFile(File(path ?: throw FileNotFoundException("no path")), "r")
            file = f
            if (dataSpec.g > f.length()) throw g_2(2008)
            f.seek(dataSpec.g)
            remaining = f.length() - dataSpec.g
            if (dataSpec.h != -1L) remaining = minOf(remaining, dataSpec.h)
            s(dataSpec)
            return remaining
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            if (remaining == 0L) return -1
            val n = (file ?: throw IOException("not open")).read(buffer, offset, minOf(length.toLong(), remaining).toInt())
            if (n > 0) {
                remaining -= n
                p(n)
            }
            return n
        }

        override fun j(): Uri? = uri

        override fun close() {
            val f = file
            file = null
            uri = null
            try {
                f?.close()
            } finally {
                if (f != null) q()
            }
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

    private class HttpSource(
        private val userAgent: String?,
        private val connectTimeoutMs: Int,
        private val readTimeoutMs: Int,
        private val crossProtocolRedirects: Boolean,
    ) : d0.b_2(true) {
        private var connection: HttpURLConnection? = null
        private var stream: InputStream? = null
        private var uri: Uri? = null
        private var remaining = -1L

        override fun m(dataSpec: j_2): Long {
            uri = dataSpec.a
            r(dataSpec)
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
                if (code !in 200..299) {
                    c.disconnect()
                    connection = null
                    throw s_2(code)
                }
                val input = c.inputStream
                stream = input
                // A server that ignores Range answers 200 from the start: skip to the position.
                if (code == 200 && dataSpec.g > 0) {
                    var skip = dataSpec.g
                    while (skip > 0) {
                        val n = input.skip(skip)
                        if (n <= 0) throw g_2(2008)
                        skip -= n
                    }
                }
                val contentLength = c.getHeaderFieldLong("Content-Length", -1L)
                remaining = when {
                    dataSpec.h != -1L -> dataSpec.h
                    contentLength < 0 -> -1L
                    code == 200 -> contentLength - dataSpec.g
                    else -> contentLength
                }
                s(dataSpec)
                return remaining
            }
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
            val c = connection
            stream = null
            connection = null
            uri = null
            try {
                input?.close()
            } finally {
                c?.disconnect()
                if (input != null) q()
            }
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
