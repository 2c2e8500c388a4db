/*
 * Orders file entries A to Z by display name lowercased in the default locale, so names differing
 * only in case tie.
 */
package top.drarivan.carbonoffice.ui

import java.util.Locale
import kotlin.comparisons.compareValues
import top.drarivan.carbonoffice.model.CarbonFileEntry

internal class SortEntriesNameAscending : Comparator<CarbonFileEntry> {
    override fun compare(a: CarbonFileEntry, b: CarbonFileEntry): Int =
        compareValues(a.displayName.lowercase(Locale.getDefault()), b.displayName.lowercase(Locale.getDefault()))
}
