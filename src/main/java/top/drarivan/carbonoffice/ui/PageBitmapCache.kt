package top.drarivan.carbonoffice.ui

import android.graphics.Bitmap
import android.util.LruCache

/** 整页位图缓存 */
internal class PageBitmapCache : LruCache<Int, Bitmap>(8)
