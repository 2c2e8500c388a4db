package top.drarivan.carbonoffice.ui

/**
 * Column breaks ties. Over SearchHitThenRow(SearchHitSheetIndexComparator()) this orders by sheet,
 * then row, then column.
 */
class SearchHitThenColumnLater(private val comparator: java.util.Comparator<top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit>) : java.util.Comparator<top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit> {
    override fun compare(a: top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit?, b: top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit?): Int {
        val previous = comparator.compare(a, b)
        if (previous != 0) return previous
        return kotlin.comparisons.compareValues(a?.col, b?.col)
    }
}
