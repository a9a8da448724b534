// Stands in for Flutter's BinaryMessenger: holds the handlers the app registers, by channel name.
package c3

import java.util.concurrent.ConcurrentHashMap

/** The messenger of one engine; the console (the Dart side) calls and listens through it. */
class Messenger {
    private val methodHandlers = ConcurrentHashMap<String, k_2.c_2>()
    private val streamHandlers = ConcurrentHashMap<String, d_2.d_3>()

    internal fun setMethodHandler(name: String, handler: k_2.c_2?) {
        if (handler == null) methodHandlers.remove(name) else methodHandlers[name] = handler
    }

    internal fun setStreamHandler(name: String, handler: d_2.d_3?) {
        if (handler == null) streamHandlers.remove(name) else streamHandlers[name] = handler
    }

    /** Calls [method] on [channel] on this thread; an unknown channel answers notImplemented. */
    fun invoke(channel: String, method: String, arguments: Any?, result: k_2.d_2) {
        val handler = methodHandlers[channel] ?: return result.c()
        handler.b(j_2(method, arguments), result)
    }

    /** Starts listening on an event channel; false when no stream handler is registered there. */
    fun listen(channel: String, sink: d_2.b_2): Boolean {
        val handler = streamHandlers[channel] ?: return false
        // onListen always gets null arguments in this stub, unlike Flutter, where it gets the
        // arguments the Dart side passed when it started listening.
        handler.I(null, sink)
        return true
    }

    /** Cancels the stream of an event channel. */
    fun cancel(channel: String) {
        streamHandlers[channel]?.D(null)
    }

    fun methodChannels(): List<String> = methodHandlers.keys.sorted()
}
