/*
 * Adds a tie-breaker to another entry comparator: only entries it ranks as equal are ordered by
 * lastModifiedMs, newest first.
 */
package top.drarivan.carbonoffice.ui

import top.drarivan.carbonoffice.model.CarbonFileEntry

class ThenByLastModifiedDescending(
    private val previous: Comparator<CarbonFileEntry>,
) : Comparator<CarbonFileEntry> {
    override fun compare(a: CarbonFileEntry, b: CarbonFileEntry): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        // Swapping the arguments makes the order descending.
        return compareValues(b.lastModifiedMs, a.lastModifiedMs)
    }
}
