package app.download

/** Snapshot of a download's state and progress. */
class DownloadSnapshot(
    val itemId: Long,
    val ranges: LongArray,
    val totalBytes: Long,
    val bytesDone: Long,
    val state: String,
    val reason: String,
    val error: String,
    val isResumable: Boolean,
    val isPrealloc: Boolean,
    val retryAt: Long,
    val sizeHint: Long,
)
