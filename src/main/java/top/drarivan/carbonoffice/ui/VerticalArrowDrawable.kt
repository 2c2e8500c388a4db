/*
 * Draws an up or down arrow in the caller's colour as three stroked lines: a shaft and two head
 * strokes that meet at the tip. The geometry comes from a 24-unit grid scaled into the largest
 * square centred in the current bounds, and it is recomputed on every draw. The two directions are
 * vertical mirror images about y = 12.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * 上下矢印（線画）。色は呼び出し側から指定する。
 */
class VerticalArrowDrawable internal constructor(
    color: Int,
    private val intrinsicPx: Int,
    private val up: Boolean,
) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        this.color = color
    }

    override fun getIntrinsicWidth(): Int = intrinsicPx

    override fun getIntrinsicHeight(): Int = intrinsicPx

    override fun draw(canvas: Canvas) {
        val b = bounds
        val size = minOf(b.width(), b.height()).toFloat()
        if (size <= 0f) return
        val ox = b.left + (b.width() - size) * 0.5f
        val oy = b.top + (b.height() - size) * 0.5f
        // For a 16px square u is about 0.67, so 1.95u gives about 1.3px and the stroke is raised
        // to the 1.6px floor.
        val u = size / 24f
        p.strokeWidth = (1.95f * u).coerceAtLeast(1.6f)
        if (up) {
            // All three lines end at the tip point, so their rounded caps overlap there and form
            // one joined point.
            canvas.drawLine(ox + 12f * u, oy + 19f * u, ox + 12f * u, oy + 5.5f * u, p)
            canvas.drawLine(ox + 6.5f * u, oy + 11f * u, ox + 12f * u, oy + 5.5f * u, p)
            canvas.drawLine(ox + 17.5f * u, oy + 11f * u, ox + 12f * u, oy + 5.5f * u, p)
        } else {
            canvas.drawLine(ox + 12f * u, oy + 5f * u, ox + 12f * u, oy + 18.5f * u, p)
            canvas.drawLine(ox + 6.5f * u, oy + 13f * u, ox + 12f * u, oy + 18.5f * u, p)
            canvas.drawLine(ox + 17.5f * u, oy + 13f * u, ox + 12f * u, oy + 18.5f * u, p)
        }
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
