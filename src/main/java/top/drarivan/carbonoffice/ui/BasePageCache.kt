/*
 * Keeps at most eight Int-keyed bitmaps and evicts the least recently used one.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Bitmap
import android.util.LruCache

internal class BasePageCache : LruCache<Int, Bitmap>(8)
