package top.drarivan.carbonoffice.ui

/**
 * Row breaks ties left by the wrapped comparator. Over SearchHitSheetIndexComparator this orders
 * by sheet, then row.
 */
class SearchHitThenRow(private val comparator: java.util.Comparator<top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit>) : java.util.Comparator<top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit> {
    override fun compare(a: top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit?, b: top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit?): Int {
        val previous = comparator.compare(a, b)
        if (previous != 0) return previous
        return kotlin.comparisons.compareValues(a?.row, b?.row)
    }
}
