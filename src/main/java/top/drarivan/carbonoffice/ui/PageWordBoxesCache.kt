package top.drarivan.carbonoffice.ui

import android.util.LruCache

/** 页内 WORD 文本框缓存 */
internal class PageWordBoxesCache : LruCache<Int, List<CarbonDocViewerActivity.WordPageBox>>(12)
