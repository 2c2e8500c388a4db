package top.drarivan.carbonoffice.ui

import android.util.LruCache
import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.PdfLinkBox

/**
 * Holds up to 32 Int-keyed lists, evicting the least recently used when full.
 */
private class PageLinksCache : LruCache<Int, List<PdfLinkBox>>(32)
