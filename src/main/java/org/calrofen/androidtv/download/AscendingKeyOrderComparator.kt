/*
 * Sorts untyped objects by Segment firstByte ascending; any non-Segment argument throws
 * ClassCastException.
 */
package org.calrofen.androidtv.download

import app.download.Segment

internal class AscendingKeyOrderComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as Segment).firstByte, (b as Segment).firstByte)
}
