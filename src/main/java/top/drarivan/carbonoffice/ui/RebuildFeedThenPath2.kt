package top.drarivan.carbonoffice.ui

import java.util.Locale
import kotlin.comparisons.compareValues

internal class RebuildFeedThenPath2(
    private val previous: Comparator<HomeRow.DirectoryRow>,
) : Comparator<HomeRow.DirectoryRow> {
    /**
     * Ascending case-folded relative path, used only when previous returns 0; case-only
     * differences still tie.
     */
    override fun compare(a: HomeRow.DirectoryRow, b: HomeRow.DirectoryRow): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        return compareValues(a.relativePath.lowercase(Locale.getDefault()), b.relativePath.lowercase(Locale.getDefault()))
    }
}
