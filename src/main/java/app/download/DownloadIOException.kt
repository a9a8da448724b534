/*
 * IOException that also carries a DownloadErrorKind and a byte offset, default zero.
 */
package app.download

import java.io.IOException

internal class DownloadIOException(
    val kind: DownloadErrorKind,
    message: String,
    val byteOffset: Long = 0L,
) : IOException(message)
