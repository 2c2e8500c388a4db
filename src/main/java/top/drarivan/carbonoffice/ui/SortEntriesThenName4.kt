package top.drarivan.carbonoffice.ui

import java.util.Locale
import kotlin.comparisons.compareValues
import top.drarivan.carbonoffice.model.CarbonFileEntry

internal class SortEntriesThenName4(
    private val previous: Comparator<CarbonFileEntry>,
) : Comparator<CarbonFileEntry> {
    /**
     * A nonzero result from previous is returned unchanged; zero falls through to default-locale
     * lowercase names.
     */
    override fun compare(a: CarbonFileEntry, b: CarbonFileEntry): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        return compareValues(a.displayName.lowercase(Locale.getDefault()), b.displayName.lowercase(Locale.getDefault()))
    }
}
