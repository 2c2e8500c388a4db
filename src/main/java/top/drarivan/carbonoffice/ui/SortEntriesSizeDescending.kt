/*
 * Orders file entries by size in bytes, largest first, by comparing b's size before a's.
 */
package top.drarivan.carbonoffice.ui

import kotlin.comparisons.compareValues
import top.drarivan.carbonoffice.model.CarbonFileEntry

internal class SortEntriesSizeDescending : Comparator<CarbonFileEntry> {
    override fun compare(a: CarbonFileEntry, b: CarbonFileEntry): Int =
        compareValues(b.sizeBytes, a.sizeBytes)
}
