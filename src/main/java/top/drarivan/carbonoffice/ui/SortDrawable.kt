/*
 * Draws a sort icon as three left-aligned, round-capped lines that shrink in length, centered in a
 * square fitted to the bounds. One paint, built with the given color, is shared by every draw;
 * setAlpha and setColorFilter change that paint so later draws use them, and draw recomputes scale
 * and stroke width from the current bounds each time.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.ranges.coerceAtLeast

/** Sort glyph: three horizontal lines, each shorter than the one above it. */
internal class SortDrawable(private val color: Int, private val intrinsicPx: Int) : Drawable() {
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = this@SortDrawable.color
    }

    override fun getIntrinsicWidth(): Int = intrinsicPx
    override fun getIntrinsicHeight(): Int = intrinsicPx

    override fun draw(canvas: Canvas) {
        val r: Rect = bounds
        // The shorter side sets the square, and left and top center it along the longer side;
        // empty bounds draw nothing.
        val size = minOf(r.width(), r.height()).toFloat()
        if (size <= 0f) return
        val left = r.left + 0.5f * (r.width() - size)
        val top = r.top + 0.5f * (r.height() - size)
        // Geometry is laid out on a 24-unit grid.
        val u = size / 24f
        // The stroke is 2 grid units but never under 1.6 px: a 24 px square gives 2 px, and a 12
        // px square gives 1.6 px.
        strokePaint.strokeWidth = (2f * u).coerceAtLeast(1.6f)
        canvas.drawLine(left + 4f * u, top + 7f * u, left + 20f * u, top + 7f * u, strokePaint)
        canvas.drawLine(left + 4f * u, top + 12f * u, left + 15.5f * u, top + 12f * u, strokePaint)
        canvas.drawLine(left + 4f * u, top + 17f * u, left + 11f * u, top + 17f * u, strokePaint)
    }

    override fun setAlpha(alpha: Int) {
        strokePaint.alpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        strokePaint.colorFilter = cf
    }

    @Deprecated("Deprecated in Android View API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
