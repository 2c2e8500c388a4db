package top.drarivan.carbonoffice.ui

import java.util.Locale
import kotlin.comparisons.compareValues
import top.drarivan.carbonoffice.model.CarbonFileEntry

internal class SortEntriesThenName(
    private val previous: Comparator<CarbonFileEntry>,
) : Comparator<CarbonFileEntry> {
    /**
     * previous decides first; only on a tie does the case-folded display name, ascending, decide.
     */
    override fun compare(a: CarbonFileEntry, b: CarbonFileEntry): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        return compareValues(a.displayName.lowercase(Locale.getDefault()), b.displayName.lowercase(Locale.getDefault()))
    }
}
