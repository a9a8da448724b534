// Stands in for a minified Kotlin stdlib ranges helper (z3.d_2): coerceAtMost and coerceIn.
package z3

object d_2 {
    @JvmStatic
    fun c(value: Int, max: Int): Int = value.coerceAtMost(max)

    @JvmStatic
    fun f(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)
}
