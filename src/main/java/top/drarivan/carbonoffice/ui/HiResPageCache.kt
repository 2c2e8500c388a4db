package top.drarivan.carbonoffice.ui

import android.util.LruCache

/** 高清页面位图缓存 */
internal class HiResPageCache : LruCache<Int, CarbonDocViewerActivity.HiResPage>(3)
