package top.drarivan.carbonoffice.ui

import android.graphics.Bitmap
import android.util.LruCache

/**
 * At most 3 Int-keyed bitmaps, evicting the least recently used first.
 */
private class HiResPageCache : LruCache<Int, Bitmap>(3)
