/*
 * Models the closed set of row kinds a home list can show, each carrying only its own display
 * data, so a when over HomeRow can be checked as exhaustive.
 */
package top.drarivan.carbonoffice.ui

import top.drarivan.carbonoffice.model.CarbonFileEntry

internal sealed interface HomeRow {
    data class TabsHeader(
        val bookmarksSelected: Boolean,
        val multiSelectActive: Boolean,
    ) : HomeRow
    data class CategoryGrid(
        val counts: CategoryCounts,
        val isScanning: Boolean,
    ) : HomeRow
    data class DirectoryRow(
        val key: String,
        val displayName: String,
        val relativePath: String,
        val count: Int,
    ) : HomeRow
    data class FileRow(
        val entry: CarbonFileEntry,
        val multiSelect: Boolean,
        val selected: Boolean,
    ) : HomeRow
    data class EmptyState(
        val label: String,
        val showGrantButton: Boolean = false,
    ) : HomeRow
    /**
     * A data object has one shared instance and no fields, so every loading row compares equal.
     */
    data object LoadingBanner : HomeRow
}
