/*
 * Draws a stroked chevron pointing up or down, scaled from a 24-unit design grid into the current
 * bounds. The intrinsic size is only a preferred square size. Each draw recomputes the geometry
 * from the real bounds and reuses one Path and one Paint. Alpha and colour filter are applied
 * straight to that Paint.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** 折りたたみ／展開の目印（chevron-down / chevron-up 相当）。 */
class ChevronDrawable internal constructor(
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

    private val path = Path()

    override fun getIntrinsicWidth(): Int = intrinsicPx

    override fun getIntrinsicHeight(): Int = intrinsicPx

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Uses the shorter side so the icon stays square and centred; empty or inverted bounds
        // draw nothing.
        val size = minOf(b.width(), b.height()).toFloat()
        if (size <= 0f) return
        val ox = b.left + (b.width() - size) * 0.5f
        val oy = b.top + (b.height() - size) * 0.5f
        // For 24x32 bounds, size is 24, oy moves down by 4, u is 1 and the stroke is 2.1px; the
        // stroke never gets thinner than 1.8px.
        val u = size / 24f
        p.strokeWidth = (2.1f * u).coerceAtLeast(1.8f)
        path.reset()
        // The up points are the down points mirrored about y = 12, so both chevrons sit at the
        // same vertical centre.
        if (up) {
            path.moveTo(ox + 6f * u, oy + 15f * u)
            path.lineTo(ox + 12f * u, oy + 9f * u)
            path.lineTo(ox + 18f * u, oy + 15f * u)
        } else {
            path.moveTo(ox + 6f * u, oy + 9f * u)
            path.lineTo(ox + 12f * u, oy + 15f * u)
            path.lineTo(ox + 18f * u, oy + 9f * u)
        }
        canvas.drawPath(path, p)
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
