package org.calrofen.androidtv.download

import app.download.Segment

/**
 * Orders segments by key, ascending.
 */
internal class AscendingKeyComparator<T> : Comparator<Segment> {
    /**
     * Smaller keys come first; equal keys compare as 0.
     */
    override fun compare(a: Segment, b: Segment): Int =
        compareValues(a.key, b.key)
}
