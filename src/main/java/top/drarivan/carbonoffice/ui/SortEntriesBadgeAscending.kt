/*
 * Orders file entries by their format's badge value in natural ascending order; equal badges tie.
 */
package top.drarivan.carbonoffice.ui

import kotlin.comparisons.compareValues
import top.drarivan.carbonoffice.model.CarbonFileEntry

internal class SortEntriesBadgeAscending : Comparator<CarbonFileEntry> {
    override fun compare(a: CarbonFileEntry, b: CarbonFileEntry): Int =
        compareValues(a.format.badge, b.format.badge)
}
