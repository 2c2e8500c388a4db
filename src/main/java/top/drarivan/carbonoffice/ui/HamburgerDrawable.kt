/*
 * Draws three white horizontal strokes with rounded ends, scaled from a 24-unit grid into the
 * largest square centred in the current bounds. The intrinsic size is only a preference, because
 * draw recomputes all positions on every call. Alpha and colour filter act on the single line
 * paint, so a colour filter is the only way to tint the fixed white.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Vector hamburger icon (3 horizontal lines) that scales with drawable bounds.
 */
class HamburgerDrawable internal constructor(
    private val iconSizePx: Int,
) : Drawable() {
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = 0xFFFFFFFF.toInt()
    }

    override fun getIntrinsicWidth(): Int = iconSizePx

    override fun getIntrinsicHeight(): Int = iconSizePx

    override fun draw(canvas: Canvas) {
        val b = bounds
        val size = minOf(b.width(), b.height()).toFloat()
        if (size <= 0f) return
        val ox = b.left + (b.width() - size) * 0.5f
        val oy = b.top + (b.height() - size) * 0.5f
        // For a 24px square u is 1, so each line runs from x 4.2 to 19.8 at y 6.5, 12 and 17.5 and
        // is 2.05px wide.
        val u = size / 24f
        linePaint.strokeWidth = (2.05f * u).coerceAtLeast(1.8f)
        val xLeft = ox + 4.2f * u
        val xRight = ox + 19.8f * u
        canvas.drawLine(xLeft, oy + 6.5f * u, xRight, oy + 6.5f * u, linePaint)
        canvas.drawLine(xLeft, oy + 12f * u, xRight, oy + 12f * u, linePaint)
        canvas.drawLine(xLeft, oy + 17.5f * u, xRight, oy + 17.5f * u, linePaint)
    }

    override fun setAlpha(alpha: Int) {
        linePaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        linePaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Android View API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
