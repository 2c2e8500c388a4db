/*
 * Wraps another directory comparator and breaks its ties by lowercased relative path, in
 * descending order.
 */
package top.drarivan.carbonoffice.ui

import java.util.Locale
import kotlin.comparisons.compareValues

internal class SortDirectoriesThenPathDescending(
    private val previous: Comparator<HomeRow.DirectoryRow>,
) : Comparator<HomeRow.DirectoryRow> {
    override fun compare(a: HomeRow.DirectoryRow, b: HomeRow.DirectoryRow): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        // Passing b before a makes the path order descending, so "b/x" sorts ahead of "a/y".
        return compareValues(b.relativePath.lowercase(Locale.getDefault()), a.relativePath.lowercase(Locale.getDefault()))
    }
}
