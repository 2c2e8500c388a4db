/*
 * Orders file entries by last-modified time, oldest first; equal timestamps return 0 and stay
 * tied.
 */
package top.drarivan.carbonoffice.ui

import kotlin.comparisons.compareValues
import top.drarivan.carbonoffice.model.CarbonFileEntry

internal class SortEntriesModifiedAscending : Comparator<CarbonFileEntry> {
    override fun compare(a: CarbonFileEntry, b: CarbonFileEntry): Int =
        compareValues(a.lastModifiedMs, b.lastModifiedMs)
}
