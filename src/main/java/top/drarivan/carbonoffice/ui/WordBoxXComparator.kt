/*
 * Orders word boxes by ascending x, and equal x values compare as zero.
 */
package top.drarivan.carbonoffice.ui

import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.PdfWordBox
import kotlin.comparisons.compareValues

internal class WordBoxXComparator : Comparator<PdfWordBox> {
    override fun compare(a: PdfWordBox, b: PdfWordBox): Int =
        compareValues(a.x, b.x)
}
