package top.drarivan.carbonoffice.ui

/**
 * Orders hits by sheet index. A null hit or index sorts first.
 */
class SearchHitSheetIndexComparator : java.util.Comparator<top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit> {
    override fun compare(a: top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit?, b: top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit?) = kotlin.comparisons.compareValues(a?.sheetIndex, b?.sheetIndex)
}
