package top.drarivan.carbonoffice.ui

import top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit

/**
 * Column is compared only when the wrapped comparator reports a tie. Null columns sort first.
 * Over SearchHitThenRow(SearchHitSheetIndexComparator()) this orders by sheet,
 * then row, then column.
 */
class SearchHitThenColumn(private val comparator: Comparator<SheetSearchHit>) : Comparator<SheetSearchHit> {
    override fun compare(a: SheetSearchHit?, b: SheetSearchHit?): Int {
        val previous = comparator.compare(a, b)
        if (previous != 0) return previous
        return compareValues(a?.col, b?.col)
    }
}
