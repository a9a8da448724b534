// Part of the console that stands for the Flutter (Dart) side: starts MainActivity under Robolectric and
// talks to the app through the engine's channels. Usable from a Robolectric JUnit test as well.
package console

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import c3.Messenger
import c3.d_2
import c3.k_2
import java.time.Duration
import org.calrofen.androidtv.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Starts [MainActivity] (create, start, resume) and plays the Dart side. Every reply and event goes
 * to [emit] as one JSON line. Call it on the main (test) thread.
 */
class DartSide(private val emit: (String) -> Unit) {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
    val activity: MainActivity = controller.get()
    val messenger: Messenger = activity.flutterEngine.k().j()
    private val app = activity.application
    private val services = HashMap<Class<*>, RunningService>()
    private var netId = 1
    private var answered: ShadowActivity.PermissionsRequest? = null

    private class RunningService(val controller: ServiceController<out Service>, var starts: Int = 0)

    init {
        idle()
    }

    private fun print(map: Map<String, Any?>) {
        val line = Json.write(map)
        synchronized(this) { emit(line) }
    }

    /** Calls [method] on [channel]; the reply is printed whenever it comes. */
    fun call(channel: String, method: String, arguments: Any?) {
        messenger.invoke(channel, method, arguments, object : k_2.d_2 {
            override fun a(result: Any?) = print(mapOf("call" to method, "ok" to result))

            // Error details are dropped here, while Flutter's Dart side hands them to the caller
            // as PlatformException.details.
            override fun b(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                print(mapOf("call" to method, "error" to errorCode, "message" to errorMessage))

            // A notImplemented reply is printed as a line here, while Flutter's Dart MethodChannel
            // turns it into a MissingPluginException.
            override fun c() = print(mapOf("call" to method, "notImplemented" to true))
        })
        idle()
    }

    /** Listens on [channel]: each event and the end of the stream are printed. */
    fun listen(channel: String) {
        val listening = messenger.listen(channel, object : d_2.b_2 {
            override fun a(event: Any?) = print(mapOf("event" to channel, "data" to event))

            override fun b() = print(mapOf("event" to channel, "end" to true))
        })
        if (!listening) print(mapOf("event" to channel, "notImplemented" to true))
        idle()
    }

    /** Cancels the stream of [channel]. */
    fun cancel(channel: String) {
        messenger.cancel(channel)
        idle()
    }

    /** Lets [ms] pass in 10 ms slices, in real time and on the main looper's clock. */
    fun waitFor(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(10L, left)
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            pumpServices()
            left -= slice
        }
        idle()
    }

    /** The device loses or regains its network. */
    fun network(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(cm)
        if (on) {
            netId++
            shadow.setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    NetworkInfo.State.CONNECTED,
                )
            )
        } else {
            shadow.setActiveNetworkInfo(null)
        }
        shadow.setDefaultNetworkActive(on)
        val network = ShadowNetwork.newInstance(netId)
        for (callback in shadow.networkCallbacks.toList()) {
            if (on) callback.onAvailable(network) else callback.onLost(network)
        }
        @Suppress("DEPRECATION")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    /** The user answers the pending permission request; false when there is none. */
    fun permission(grant: Boolean): Boolean {
        val request = shadowOf(activity).lastRequestedPermission
        if (request == null || request === answered) {
            print(mapOf("permission" to "none"))
            return false
        }
        answered = request
        val permissions = request.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // As on Android, the answer comes as the activity's result, which ends the request in flight.
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data,
        )
        idle()
        return true
    }

    /** Destroys the activity, so the engine's lifecycle listeners run. */
    fun quit() {
        controller.pause().stop().destroy()
        idle()
    }

    /** Runs the main thread's work that is due and does the service starts the app made. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        pumpServices()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Creates and starts each service the app started; destroys those that stopped themselves. */
    @Suppress("UNCHECKED_CAST")
    private fun pumpServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val cls = intent.component?.let { Class.forName(it.className, true, app.classLoader) } ?: continue
            if (!Service::class.java.isAssignableFrom(cls)) continue
            val running = services.getOrPut(cls) {
                RunningService(Robolectric.buildService(cls as Class<Service>, intent).create())
            }
            running.controller.withIntent(intent).startCommand(0, ++running.starts)
        }
        val stopped = services.filterValues { shadowOf(it.controller.get()).isStoppedBySelf }
        for ((cls, running) in stopped) {
            running.controller.destroy()
            services.remove(cls)
        }
    }

    /** Runs one console line; false for `quit`. */
    fun command(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"), limit = 4)
        try {
            when (words[0]) {
                "" -> {}
                "call" -> call(words[1], words[2], words.getOrNull(3)?.let { Json.parse(it) })
                "listen" -> listen(words[1])
                "cancel" -> cancel(words[1])
                "wait" -> waitFor(words[1].toLong())
                "network" -> network(words[1] == "on")
                "permission" -> permission(words[1] == "grant")
                "quit" -> return false
                else -> throw IllegalArgumentException("unknown command")
            }
        } catch (e: RuntimeException) {
            print(mapOf("bad" to line, "message" to e.toString()))
        }
        return true
    }
}
