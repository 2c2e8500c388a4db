/*
 * Orders directory rows Z to A by lowercased display name; passing b before a reverses the
 * ascending order.
 */
package top.drarivan.carbonoffice.ui

import java.util.Locale
import kotlin.comparisons.compareValues

internal class SortDirectoriesNameDescending : Comparator<HomeRow.DirectoryRow> {
    override fun compare(a: HomeRow.DirectoryRow, b: HomeRow.DirectoryRow): Int =
        compareValues(b.displayName.lowercase(Locale.getDefault()), a.displayName.lowercase(Locale.getDefault()))
}
