/*
 * Orders cell data by row only; a null cell or null row sorts first.
 */
package top.drarivan.carbonoffice.ui

class SnapshotLoadedCellsRowComparator : Comparator<CarbonSheetViewerActivity.RichCellData> {
    override fun compare(a: CarbonSheetViewerActivity.RichCellData?, b: CarbonSheetViewerActivity.RichCellData?) = compareValues(a?.row, b?.row)
}
