/*
 * Orders file entries Z to A by lowercased display name; passing b first reverses the order, and
 * case-only differences still tie.
 */
package top.drarivan.carbonoffice.ui

import java.util.Locale
import kotlin.comparisons.compareValues
import top.drarivan.carbonoffice.model.CarbonFileEntry

internal class SortEntriesNameDescending : Comparator<CarbonFileEntry> {
    override fun compare(a: CarbonFileEntry, b: CarbonFileEntry): Int =
        compareValues(b.displayName.lowercase(Locale.getDefault()), a.displayName.lowercase(Locale.getDefault()))
}
