package top.drarivan.carbonoffice.ui

import java.util.Locale
import kotlin.comparisons.compareValues
import top.drarivan.carbonoffice.model.CarbonFileEntry

internal class SortEntriesThenName(
    private val previous: Comparator<CarbonFileEntry>,
) : Comparator<CarbonFileEntry> {
    /**
     * previous decides first; only on a tie does the case-folded display name, ascending, decide.
     * The name tie-break is always ascending, even when previous orders its own key descending.
     * Names equal apart from case still return 0, so such entries remain tied after this
     * comparator.
     */
    override fun compare(a: CarbonFileEntry, b: CarbonFileEntry): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        return compareValues(a.displayName.lowercase(Locale.getDefault()), b.displayName.lowercase(Locale.getDefault()))
    }
}
