/*
 * Orders search hits by row only; a null hit or null row sorts first.
 */
package top.drarivan.carbonoffice.ui

import top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit

class SearchHitRowComparator : Comparator<SheetSearchHit> {
    override fun compare(a: SheetSearchHit?, b: SheetSearchHit?) = compareValues(a?.row, b?.row)
}
