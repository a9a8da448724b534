/*
 * Lists the ways a download can fail, each with the text saved as the item's reason.
 */
package app.download

/** The failure kinds the download engine raises; [reason] is what the item's reason column stores. */
internal enum class DownloadErrorKind(val reason: String) {
    NETWORK("network"),
    UNMOUNTED("unmounted"),
    HTTP("http"),
    DISK("disk"),
}
