/*
 * Orders file entries by last-modified time, newest first, by comparing b's timestamp before a's.
 */
package top.drarivan.carbonoffice.ui

import kotlin.comparisons.compareValues
import top.drarivan.carbonoffice.model.CarbonFileEntry

internal class SortEntriesModifiedDescending : Comparator<CarbonFileEntry> {
    override fun compare(a: CarbonFileEntry, b: CarbonFileEntry): Int =
        compareValues(b.lastModifiedMs, a.lastModifiedMs)
}
