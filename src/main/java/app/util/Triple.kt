/*
 * Bundles three values of possibly different types into one serializable data class.
 */
package app.util

import java.io.Serializable

/**
 * Simply carries three values.
 */
public data class Triple<out A, out B, out C>(
	public val first: A,
	public val second: B,
	public val third: C)
: Serializable {
	/**
	 * Prints only the values, so Triple(1, "x", true) becomes (1, x, true).
	 */
	override fun toString(): String = "($first, $second, $third)"
}
