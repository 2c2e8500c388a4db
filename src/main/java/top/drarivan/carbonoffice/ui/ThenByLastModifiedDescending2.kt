package top.drarivan.carbonoffice.ui

import top.drarivan.carbonoffice.model.CarbonFileEntry

class ThenByLastModifiedDescending2(
    private val previous: java.util.Comparator<CarbonFileEntry>,
) : Comparator<CarbonFileEntry> {
    override fun compare(a: CarbonFileEntry, b: CarbonFileEntry): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        // Same tie-break as the first variant: the previous order wins, and equal entries then go
        // newest first by lastModifiedMs.
        return compareValues(b.lastModifiedMs, a.lastModifiedMs)
    }
}
