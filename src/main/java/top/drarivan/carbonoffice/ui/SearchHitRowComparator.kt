package top.drarivan.carbonoffice.ui

/**
 * Orders hits by row alone. A null hit or row sorts first.
 */
class SearchHitRowComparator : java.util.Comparator<top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit> {
    override fun compare(a: top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit?, b: top.drarivan.carbonoffice.engine.RustOfficeEngine.SheetSearchHit?) = kotlin.comparisons.compareValues(a?.row, b?.row)
}
