/*
 * Draws an outline icon of a rounded square overlapping a circle, both stroked with one paint.
 * They sit on a 24-unit grid in the square centred in the bounds.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.ranges.coerceAtLeast

/** 図形リボン用アイコン（角丸矩形と円の輪郭線）。 */
internal class ShapesRibbonDrawable(
    color: Int,
    private val intrinsicPx: Int,
) : Drawable() {
    private val p =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            this.color = color
        }
    private val rect = RectF()

    override fun getIntrinsicWidth(): Int = intrinsicPx

    override fun getIntrinsicHeight(): Int = intrinsicPx

    override fun draw(canvas: Canvas) {
        val b = bounds
        val s = minOf(b.width(), b.height()).toFloat()
        if (s <= 0f) return
        val x0 = b.left + (b.width() - s) * 0.5f
        val y0 = b.top + (b.height() - s) * 0.5f
        val u = s / 24f
        // At 48 px bounds u is 2 and the width is 3.8 px. The 1.5 px floor applies once u drops
        // below about 0.79.
        p.strokeWidth = (u * 1.9f).coerceAtLeast(1.5f)
        // The square spans x 3.5 to 14.5 and y 4.5 to 15.5. The circle at (15.5, 15.5) with radius
        // 5 reaches left and up to 10.5, so the two outlines overlap around the square's
        // lower-right corner.
        rect.set(x0 + u * 3.5f, y0 + u * 4.5f, x0 + u * 14.5f, y0 + u * 15.5f)
        canvas.drawRoundRect(rect, u * 2.4f, u * 2.4f, p)
        canvas.drawCircle(x0 + u * 15.5f, y0 + u * 15.5f, u * 5f, p)
    }

    override fun setAlpha(alpha: Int) {
        p.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        p.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Android View API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
