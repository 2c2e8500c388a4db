/*
 * Orders groups of word boxes by their smallest y value. Each group must be non-empty, because
 * minOf throws on an empty list.
 */
package top.drarivan.carbonoffice.ui

import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.PdfWordBox
import kotlin.comparisons.compareValues

internal class LineGroupTopComparator : Comparator<List<PdfWordBox>> {
    override fun compare(a: List<PdfWordBox>, b: List<PdfWordBox>): Int =
        compareValues(a.minOf { it.y }, b.minOf { it.y })
}
