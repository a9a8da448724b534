/*
 * Gives the download engine the application context rather than the given one, then starts it,
 * before any Flutter code runs.
 */
package startup

import android.content.Context
import org.calrofen.androidtv.download.DownloadEngine

/** Makes ready what must exist before the Flutter side starts. */
object AppInitializer {
    /** Starts the download engine (it requeues items a killed process left running); the engine starts once. */
    fun initialize(context: Context) {
        DownloadEngine.get(context.applicationContext).start()
    }
}
