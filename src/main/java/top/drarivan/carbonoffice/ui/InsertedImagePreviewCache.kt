package top.drarivan.carbonoffice.ui

import android.graphics.Bitmap
import android.util.LruCache

/** 插入图片小预览缓存。 */
internal class InsertedImagePreviewCache : LruCache<String, Bitmap>(12)
