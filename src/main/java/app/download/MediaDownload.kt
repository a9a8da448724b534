package app.download

/**
 * Mutable record for one download. Fields default to empty, zero or false, except type, state and
 * extension.
 */
class MediaDownload {
    var _id: Long = 0
    var title: String = ""
    var subtitle: String = ""
    var type: String = "movie"
    var referer: String = ""
    var userAgent: String = ""
    var thumbnailUrl: String = ""
    var posterUrl: String = ""
    var quality: String = ""
    var sourceHost: String = ""
    var estimatedSize: Long = 0
    var actualSize: Long = 0
    var createdAt: Long = 0
    var startedAt: Long = 0
    var finishedAt: Long = 0
    var errorCode: Int = 0
    var errorMessage: String = ""
    var resumeOffset: Long = 0
    var connections: Int = 0
    var speed: Long = 0
    var isEnabled: Boolean = false
    var isResumable: Boolean = false

    var resumePosition: Long = 0
    var duration: Long = 0
    var episodeTitle: String = ""
    var seriesTitle: String = ""
    var expiresAt: Long = 0
    var isNotified: Boolean = false

    var isCompleted: Boolean = false

    var sequence: Int = 0

    var duration_: Int = 0
    var fileName: String = ""
    var destination: String = ""
    var threadCount: Int = 0
    var message: String = ""
    /**
     * Stored without a dot. fullFileName adds it, so "name" with "mp4" gives "name.mp4", and
     * partFileName gives "name.mp4.mvpart".
     */
    var extension: String = "mp4"

    var audioLanguage: String = ""
    var subtitleLanguage: String = ""
    var comment: String = ""

    var maxRetries: Int = 0
    var state: String = "queued"
    var status: String = ""
    var priority: Int = 0
    var downloadedBytes: Long = 0
    var timeoutMs: Long = 0
    var urlExpires: Long = 0
    var category: String = ""
    var genre: String = ""
    /** File name with its extension */
    val fullFileName: String get() = "$fileName.$extension"
    /** File name of the partial download */
    val partFileName: String get() = "$fileName.$extension.mvpart"
    /** Best known size: actual if set, estimated otherwise */
    val bestSize: Long get() = if (actualSize > 0) actualSize else estimatedSize
}
