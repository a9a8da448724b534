package app.download

import java.io.FileNotFoundException

/**
 * A download failure with a specific reason; the message is the reason prefixed with "mvdl:".
 */
class DownloadException(val reason: String) : FileNotFoundException("mvdl:$reason")
