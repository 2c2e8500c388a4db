package top.drarivan.carbonoffice.ui

import android.util.LruCache

/** 页内 WORD 链接缓存 */
internal class PageLinksCache : LruCache<Int, List<CarbonDocViewerActivity.WordPageLink>>(16)
