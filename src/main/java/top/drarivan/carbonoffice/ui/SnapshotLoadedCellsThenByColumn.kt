package top.drarivan.carbonoffice.ui

/**
 * Column decides only when the wrapped comparator reports a tie. Null columns sort first.
 */
class SnapshotLoadedCellsThenByColumn(private val comparator: java.util.Comparator<CarbonSheetViewerActivity.RichCellData>) : java.util.Comparator<CarbonSheetViewerActivity.RichCellData> {
    override fun compare(a: CarbonSheetViewerActivity.RichCellData?, b: CarbonSheetViewerActivity.RichCellData?): Int {
        val previous = comparator.compare(a, b)
        if (previous != 0) return previous
        return kotlin.comparisons.compareValues(a?.col, b?.col)
    }
}
