package org.calrofen.androidtv.download

import app.download.Segment

/**
 * Orders segments by first byte, ascending.
 */
internal class AscendingKeyComparator : Comparator<Segment> {
    /**
     * Smaller first bytes come first; equal ones compare as 0.
     */
    override fun compare(a: Segment, b: Segment): Int =
        compareValues(a.firstByte, b.firstByte)
}
