package top.drarivan.carbonoffice.ui

import android.util.LruCache
import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.PdfWordBox

// ────────────────────────────────────────────────────────────────────────────
// PageWordBoxesCache  —  LRU de palabras extraídas por página
// ────────────────────────────────────────────────────────────────────────────

private class PageWordBoxesCache : LruCache<Int, List<PdfWordBox>>(12)
