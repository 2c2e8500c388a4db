/*
 * Wraps another directory comparator and breaks its ties by display name, lowercased and
 * ascending.
 */
package top.drarivan.carbonoffice.ui

import java.util.Locale
import kotlin.comparisons.compareValues

internal class SortDirectoriesThenName(
    private val previous: Comparator<HomeRow.DirectoryRow>,
) : Comparator<HomeRow.DirectoryRow> {
    override fun compare(a: HomeRow.DirectoryRow, b: HomeRow.DirectoryRow): Int {
        val p = previous.compare(a, b)
        // Any nonzero result from previous stands unchanged; the name is consulted only when
        // previous returns 0.
        if (p != 0) return p
        return compareValues(a.displayName.lowercase(Locale.getDefault()), b.displayName.lowercase(Locale.getDefault()))
    }
}
