package top.drarivan.carbonoffice.ui

import java.util.Locale
import kotlin.comparisons.compareValues
import top.drarivan.carbonoffice.model.CarbonFileEntry

internal class SortEntriesThenName2(
    private val previous: Comparator<CarbonFileEntry>,
) : Comparator<CarbonFileEntry> {
    /**
     * Names equal apart from case still return 0, so such entries remain tied after this
     * comparator.
     */
    override fun compare(a: CarbonFileEntry, b: CarbonFileEntry): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        return compareValues(a.displayName.lowercase(Locale.getDefault()), b.displayName.lowercase(Locale.getDefault()))
    }
}
