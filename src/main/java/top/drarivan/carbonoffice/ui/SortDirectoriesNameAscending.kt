/*
 * Orders directory rows A to Z by display name lowercased in the default locale, so names
 * differing only in case tie.
 */
package top.drarivan.carbonoffice.ui

import java.util.Locale
import kotlin.comparisons.compareValues

internal class SortDirectoriesNameAscending : Comparator<HomeRow.DirectoryRow> {
    override fun compare(a: HomeRow.DirectoryRow, b: HomeRow.DirectoryRow): Int =
        compareValues(a.displayName.lowercase(Locale.getDefault()), b.displayName.lowercase(Locale.getDefault()))
}
