package org.calrofen.androidtv.download

/**
 * Sorts download tasks by downloaded bytes, largest first.
 */
internal class DescendingComparator<T> : Comparator<DownloadTask> {
    /**
     * Comparing b before a gives descending order, e.g. 500 bytes sorts before 200.
     */
    override fun compare(a: DownloadTask, b: DownloadTask): Int =
        compareValues(b.item.downloadedBytes, a.item.downloadedBytes)
}
