package top.drarivan.carbonoffice.ui

import java.util.Locale
import kotlin.comparisons.compareValues
import top.drarivan.carbonoffice.model.CarbonFileEntry

internal class SortEntriesThenName3(
    private val previous: Comparator<CarbonFileEntry>,
) : Comparator<CarbonFileEntry> {
    /**
     * The name tie-break is always ascending, even when previous orders its own key descending.
     */
    override fun compare(a: CarbonFileEntry, b: CarbonFileEntry): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        return compareValues(a.displayName.lowercase(Locale.getDefault()), b.displayName.lowercase(Locale.getDefault()))
    }
}
