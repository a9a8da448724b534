// Stands in for Flutter's MethodChannel (minified c3.k_2) with its MethodCallHandler and Result.
package c3

class k_2(private val messenger: Messenger, private val name: String) {
    /** setMethodCallHandler: registers (replacing) or, with null, removes the handler. */
    fun e(handler: c_2?) = messenger.setMethodHandler(name, handler)

    /** MethodCallHandler. */
    interface c_2 {
        fun b(call: j_2, result: d_2)
    }

    /** Result: a success, b error, c notImplemented. */
    interface d_2 {
        fun a(result: Any?)
        fun b(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun c()
    }
}
