package app.download

/** Length, resumability and validators (ETag, Last-Modified) of a remote file. */
internal class ResponseHeaders(
    val totalLength: Long,
    val isResumable: Boolean,
    val etag: String,
    val lastModified: String,
)
