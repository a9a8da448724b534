package app.download

/** Snapshot of a download's state and progress. */
class DownloadSnapshot(
    val length: Long,
    val ranges: LongArray,
    val bytesPerSecond: Long,
    val bytesDone: Long,
    val state: String,
    val reason: String,
    val error: String,
    val completed: Boolean,
    val far: Boolean,
    val playhead: Long,
    val size: Long,
)
