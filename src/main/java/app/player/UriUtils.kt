package app.player

import android.net.Uri
import java.io.File

/** URL-or-local-path to Uri: absolute paths are files. */
fun toUri(value: String): Uri = if (value.startsWith("/")) Uri.fromFile(File(value)) else Uri.parse(value)

/** Uses [hint] when given, otherwise guesses from the URL path (query stripped). */
fun guessMime(url: String, hint: String?): String {
    if (!hint.isNullOrEmpty()) return hint
    val path = url.substringBefore('?').lowercase()
    return if (path.endsWith(".srt")) "application/x-subrip" else ""
}
