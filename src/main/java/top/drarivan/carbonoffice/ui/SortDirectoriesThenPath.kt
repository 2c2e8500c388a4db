package top.drarivan.carbonoffice.ui

import java.util.Locale
import kotlin.comparisons.compareValues

internal class SortDirectoriesThenPath(
    private val previous: Comparator<HomeRow.DirectoryRow>,
) : Comparator<HomeRow.DirectoryRow> {
    /**
     * Case-folded relative path decides only when previous ties; otherwise previous's result
     * stands. The path is ascending; case-only differences still tie.
     */
    override fun compare(a: HomeRow.DirectoryRow, b: HomeRow.DirectoryRow): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        return compareValues(a.relativePath.lowercase(Locale.getDefault()), b.relativePath.lowercase(Locale.getDefault()))
    }
}
