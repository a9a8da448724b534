package startup

import android.content.Context
import org.calrofen.androidtv.download.DownloadEngine

/** Makes ready what must exist before the Flutter side starts. */
object AppInitializer {
    private var initialized = false

    /** Starts the download engine (it requeues items a killed process left running); later calls do nothing. */
    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        initialized = true
        DownloadEngine.get(context.applicationContext).start()
    }
}
