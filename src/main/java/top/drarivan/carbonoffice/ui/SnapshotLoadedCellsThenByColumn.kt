/*
 * Wraps a cell-data comparator and compares columns only on a tie. Wrapping
 * SnapshotLoadedCellsRowComparator orders by row, then column.
 */
package top.drarivan.carbonoffice.ui

class SnapshotLoadedCellsThenByColumn(private val comparator: Comparator<CarbonSheetViewerActivity.RichCellData>) : Comparator<CarbonSheetViewerActivity.RichCellData> {
    override fun compare(a: CarbonSheetViewerActivity.RichCellData?, b: CarbonSheetViewerActivity.RichCellData?): Int {
        val previous = comparator.compare(a, b)
        if (previous != 0) return previous
        return compareValues(a?.col, b?.col)
    }
}
