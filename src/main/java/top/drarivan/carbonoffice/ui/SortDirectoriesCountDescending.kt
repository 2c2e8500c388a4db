/*
 * Orders directory rows by count, largest first, by passing b's count before a's; equal counts
 * tie.
 */
package top.drarivan.carbonoffice.ui

import kotlin.comparisons.compareValues

internal class SortDirectoriesCountDescending : Comparator<HomeRow.DirectoryRow> {
    override fun compare(a: HomeRow.DirectoryRow, b: HomeRow.DirectoryRow): Int =
        compareValues(b.count, a.count)
}
