/*
 * Wraps another search-hit comparator and compares rows only when that comparator reports a tie.
 * Null hits or rows sort first.
 */
package top.drarivan.carbonoffice.ui

import top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit

class SearchHitThenRow(private val comparator: Comparator<SheetSearchHit>) : Comparator<SheetSearchHit> {
    override fun compare(a: SheetSearchHit?, b: SheetSearchHit?): Int {
        val previous = comparator.compare(a, b)
        if (previous != 0) return previous
        return compareValues(a?.row, b?.row)
    }
}
