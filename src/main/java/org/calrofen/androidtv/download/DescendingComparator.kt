package org.calrofen.androidtv.download

/**
 * Sorts download tasks by priority, largest first (the last in queue order first).
 */
internal class DescendingComparator : Comparator<DownloadTask> {
    /**
     * Comparing b before a gives descending order, e.g. priority 5 sorts before 2.
     */
    override fun compare(a: DownloadTask, b: DownloadTask): Int =
        compareValues(b.item.priority, a.item.priority)
}
