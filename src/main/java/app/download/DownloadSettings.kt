/*
 * Keeps download options, credentials and server limits in the private "mv_downloads" preferences,
 * and reads each value again on every property access. updateSettings writes the credentials and
 * server limits, and applyOverrides writes the user's download options. The derived values
 * getThreadCount, getConcurrency and effectiveMaxFiles take the smaller of each user choice and
 * server limit. toMap gives back options and limits but no credentials.
 */
package app.download

import android.content.Context
import android.content.SharedPreferences

class DownloadSettings(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("mv_downloads", Context.MODE_PRIVATE)

    /**
     * Only account and aapiBase are checked, so empty keys or user fields still count as
     * configured.
     */
    val isConfigured: Boolean get() = account.isNotEmpty() && aapiBase.isNotEmpty()

    val aapiBase: String get() = prefs.getString("aapi_base", "") ?: ""
    val apiKey: String get() = prefs.getString("api_key", "") ?: ""
    val userId: String get() = prefs.getString("user_id", "") ?: ""
    val userKey: String get() = prefs.getString("user_key", "") ?: ""
    val account: String get() = prefs.getString("account", "") ?: ""
    val devOrigin: String get() = prefs.getString("dev_origin", "") ?: ""
    val userAgent: String get() = prefs.getString("user_agent", DEFAULT_UA) ?: DEFAULT_UA
    val forceStore: String get() = prefs.getString("force_store", "") ?: ""

    fun getThreadCount(hasPartFile: Boolean): Int {
        if (hasPartFile) return 1
        // A pending part file always forces a single stream. Example: with connections 8,
        // serverMaxConn 8 and effectiveMaxFiles 3, byConn is 8 and 8/3 gives 2, so the result is
        // 2. With one file the result is 8.
        val byConn = minOf(connections, serverMaxConn).coerceIn(1, 8)
        // Keeps the total number of streams across parallel files bounded by maxTotal.
        val maxTotal = 8
        val fileBound = minOf(byConn, (maxTotal / effectiveMaxFiles).coerceAtLeast(2))
        return fileBound.coerceAtLeast(1)
    }
    val maxFiles: Int get() = prefs.getInt("max_files", 1).coerceIn(1, 4)  // 1..4
    /**
     * Any stored value of 8 or more reads as 8, and every other value reads as 4. For example, 6
     * reads as 4.
     */
    val connections: Int get() = if (prefs.getInt("connections", 4) >= 8) 8 else 4  // only 4 or 8
    // Server limits, stored by updateSettings.
    val serverMaxFiles: Int get() = prefs.getInt("srv_max_files", 1).coerceIn(1, 4)
    val serverMaxConn: Int get() = prefs.getInt("srv_max_conn", 4).coerceIn(1, 8)
    // Effective limit: min(user, server).
    val effectiveMaxFiles: Int get() = minOf(maxFiles, serverMaxFiles).coerceIn(1, 4)
    val autoStart: Boolean get() = prefs.getBoolean("auto_start", true)
    val doneAlert: Boolean get() = prefs.getBoolean("done_alert", true)
    val volumeId: String get() = prefs.getString("volume_id", "") ?: ""
    val storageAsked: Boolean get() = prefs.getBoolean("storage_asked", false)
    fun setStorageAsked() { prefs.edit().putBoolean("storage_asked", true).apply() }

    /**
     * Replaces scheme and host of [url] with devOrigin, keeping the path.
     */
    fun rewriteUrl(url: String): String {
        val origin = devOrigin
        if (origin.isEmpty() || url.isEmpty()) return url
        val match = Regex("^https?://[^/]+").find(url) ?: return url
        return origin + url.substring(match.range.last + 1)
    }

    fun getConcurrency(foreground: Boolean): Int =
        if (foreground) 1 else minOf(connections, serverMaxConn).coerceIn(1, 8)

    /** Updates the credentials; reports back whether the account changed. */
    fun updateSettings(m: Map<*, *>): Boolean {
        val oldAccount = account
        val e = prefs.edit()
        // A missing or non-string value stores "" and clears the key. forceStore and the server
        // limits below are left as they are when absent.
        e.putString("aapi_base", m["aapiBase"] as? String ?: "")
        e.putString("api_key", m["apiKey"] as? String ?: "")
        e.putString("user_id", m["userId"] as? String ?: "")
        e.putString("user_key", m["userKey"] as? String ?: "")
        e.putString("account", m["account"] as? String ?: "")
        e.putString("dev_origin", m["devOrigin"] as? String ?: "")
        e.putString("user_agent", m["userAgent"] as? String ?: DEFAULT_UA)
        (m["forceStore"] as? String)?.let { e.putString("force_store", it) }
        (m["serverMaxFiles"] as? Number)?.let { e.putInt("srv_max_files", it.toInt()) }
        (m["serverMaxConn"] as? Number)?.let { e.putInt("srv_max_conn", it.toInt()) }
        e.apply()
        // apply updates the in-memory values at once, so account already reads the new value here.
        return oldAccount != account
    }

    /** Download options only (no credentials). */
    fun applyOverrides(m: Map<*, *>) {
        // Only keys that are present and of the right type are written. maxFiles and connections
        // are clamped as they are stored.
        val e = prefs.edit()
        (m["autoStart"] as? Boolean)?.let { e.putBoolean("auto_start", it) }
        (m["maxFiles"] as? Number)?.let { e.putInt("max_files", it.toInt().coerceIn(1, 4)) }
        (m["connections"] as? Number)?.let { e.putInt("connections", if (it.toInt() >= 8) 8 else 4) }
        (m["doneAlert"] as? Boolean)?.let { e.putBoolean("done_alert", it) }
        (m["volumeId"] as? String)?.let { e.putString("volume_id", it) }
        e.apply()
    }

    fun toMap(): Map<String, Any> = mapOf(
        "autoStart" to autoStart,
        "maxFiles" to maxFiles,
        "connections" to connections,
        "doneAlert" to doneAlert,
        "volumeId" to volumeId,
        "serverMaxFiles" to serverMaxFiles,
        "serverMaxConn" to serverMaxConn
    )

    companion object { const val DEFAULT_UA = "CalroFenTV" }
}
