// Stands in for Flutter's EventChannel (minified c3.d_2) with its StreamHandler and EventSink.
package c3

class d_2(private val messenger: Messenger, private val name: String) {
    /** setStreamHandler: registers (replacing) or, with null, removes the handler. */
    fun d(handler: d_3?) = messenger.setStreamHandler(name, handler)

    /** StreamHandler: I onListen, D onCancel. */
    interface d_3 {
        fun I(arguments: Any?, events: b_2?)
        fun D(arguments: Any?)
    }

    /** EventSink: a event, b endOfStream. */
    interface b_2 {
        fun a(event: Any?)
        fun b()
    }
}
