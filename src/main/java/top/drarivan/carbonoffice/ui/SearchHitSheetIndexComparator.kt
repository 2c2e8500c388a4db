/*
 * Orders search hits by sheet index only; a null hit or null index sorts first.
 */
package top.drarivan.carbonoffice.ui

import top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit

class SearchHitSheetIndexComparator : Comparator<SheetSearchHit> {
    override fun compare(a: SheetSearchHit?, b: SheetSearchHit?) = compareValues(a?.sheetIndex, b?.sheetIndex)
}
