/*
 * Bridges runtime permission checks and requests from a Flutter method channel to the activity.
 * The handler registered by install answers check at once from checkSelfPermission. For request,
 * it stores the names and the waiting reply under a fresh request code, then asks the activity.
 * The activity must pass its permission results to onResult, which removes that entry and sends
 * the reply. The pending map is the only state the two share.
 */
package permissions

import android.app.Activity
import android.content.pm.PackageManager
import c3.j_2
import c3.k_2
import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the permissions method channel `org.calrofen.androidtv/permissions`:
 *   check {names} -> {name: granted}
 *   request {names} -> {name: granted}, sent when the activity's result arrives
 */
object PermissionHelper {
    /**
     * Request codes start at 4200 and rise by one per request, so every pending entry gets its own
     * key.
     */
    private var nextCode = 4200
    /** Request code -> the names asked for and the reply waiting for them. */
    private val pending = HashMap<Int, Pair<List<String>, k_2.d_2>>()

    fun install(flutterEngine: FlutterEngine, activity: Activity) {
        k_2(flutterEngine.k().j(), "org.calrofen.androidtv/permissions").e(object : k_2.c_2 {
            override fun b(call: j_2, result: k_2.d_2) {
                try {
                    // A non-string element throws here, and the catch below turns that into
                    // permission_error.
                    val names = (call.a("names") as List<*>?)?.map { it as String }
                    when {
                        // Only check and request are handled; any other method gets result.c()
                        // before its arguments are looked at.
                        call.a != "check" && call.a != "request" -> result.c()
                        // A missing or empty names list is rejected before any permission is
                        // queried or requested.
                        names.isNullOrEmpty() -> result.b("bad_args", "names is required", null)
                        call.a == "check" -> result.a(names.associateWith {
                            activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
                        })
                        else -> {
                            // No reply is sent here; result stays in pending until onResult
                            // answers it.
                            val code = nextCode++
                            pending[code] = names to result
                            activity.requestPermissions(names.toTypedArray(), code)
                        }
                    }
                } catch (t: Throwable) {
                    result.b("permission_error", t.message ?: t.javaClass.simpleName, null)
                }
            }
        })
    }

    /** Answers the request made with [requestCode]; false when it is not one of ours. */
    internal fun onResult(requestCode: Int, grantResults: IntArray): Boolean {
        // Removing the entry means each reply is sent at most once; a code not in pending returns
        // false and nothing is answered.
        val (names, result) = pending.remove(requestCode) ?: return false
        // A cancelled request gives no results, so every name reads as denied.
        result.a(names.withIndex().associate { (i, name) ->
            name to (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED)
        })
        return true
    }
}
