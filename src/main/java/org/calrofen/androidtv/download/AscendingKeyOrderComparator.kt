package org.calrofen.androidtv.download

import app.download.Segment

internal class AscendingKeyOrderComparator<T> : Comparator<Any> {
    /**
     * Both arguments are cast to Segment; any other type throws ClassCastException.
     */
    override fun compare(a: Any, b: Any): Int = compareValues((a as Segment).key, (b as Segment).key)
}
