/*
 * True when createdAt is over 3,600,000 before threshold, e.g. 5,000,000 vs 1,000,000.
 */
package org.calrofen.androidtv.download

internal class LongAgePredicate(private val threshold: Long) : (Long) -> Boolean {
    override fun invoke(createdAt: Long): Boolean {
        return threshold - createdAt > 3_600_000L
    }
}
