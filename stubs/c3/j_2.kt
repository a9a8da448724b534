// Stands in for Flutter's MethodCall (minified c3.j_2): `a` is the method name, a(key) reads an argument.
package c3

/**
 * a(key) gives null for arguments that are no map, unlike Flutter's MethodCall.argument, which
 * reads a JSONObject and throws ClassCastException for other types.
 */
class j_2(@JvmField val a: String, private val arguments: Any?) {
    /** The argument [key] of a map of arguments; null when missing or the arguments are no map. */
    fun a(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}
