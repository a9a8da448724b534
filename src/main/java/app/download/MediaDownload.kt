/*
 * Holds one download's metadata as mutable properties with defaults, and has no checks or locking.
 * Only the three computed getters at the end derive values. They join fileName with extension into
 * the final and partial file names, and they pick bestSize from totalBytes or sizeHint.
 */
package app.download

class MediaDownload {
    var _id: Long = 0
    var account: String = ""
    var videosId: String = ""
    var type: String = "movie"
    var lid: String = ""
    var title: String = ""
    var poster: String = ""
    var bucket: String = ""
    var dirPath: String = ""
    var saveName: String = ""
    /**
     * This is the fallback size: bestSize returns it only when totalBytes is zero or negative.
     */
    var sizeHint: Long = 0
    /**
     * When this is positive, bestSize prefers it; for example, totalBytes 0 with sizeHint 500
     * gives 500.
     */
    var totalBytes: Long = 0
    var id: Long = 0
    var retryAt: Long = 0
    var lastRestartAt: Long = 0
    var format: Int = 0
    var errorMessage: String = ""
    var createdAt: Long = 0
    var episode: Int = 0
    var finishedAt: Long = 0
    var isResumable: Boolean = false
    var isPrealloc: Boolean = false

    var resumePosition: Long = 0
    var duration: Long = 0
    var batchLabel: String = ""
    var lastUrl: String = ""
    var updatedAt: Long = 0
    var isAdult: Boolean = false

    var isCompleted: Boolean = false

    var autoRestarts: Int = 0

    var duration_: Int = 0
    /**
     * This is joined with extension: fileName "a" gives "a.mp4" and "a.mp4.mvpart" under the
     * default extension.
     */
    var fileName: String = ""
    var volumeId: String = ""
    var subsState: Int = 0
    var storeKind: String = ""
    var extension: String = "mp4"

    var folderName: String = ""
    var etag: String = ""
    var lastModified: String = ""

    var group: Int = 0
    var state: String = "queued"
    var quality: String = ""
    var season: Int = 0
    var priority: Long = 0
    var bytesDone: Long = 0
    var urlExpires: Long = 0
    var reason: String = ""
    var lastUrlAlt: String = ""
    /** File name with its extension */
    val fullFileName: String get() = "$fileName.$extension"
    /** File name of the partial download */
    val partFileName: String get() = "$fileName.$extension.mvpart"
    /** Best known size: actual if set, estimated otherwise */
    val bestSize: Long get() = if (totalBytes > 0) totalBytes else sizeHint
}
