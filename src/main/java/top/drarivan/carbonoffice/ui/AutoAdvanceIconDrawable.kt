/*
 * Draws a fixed auto-advance icon: an open circular arc with two short lines meeting near one end
 * of it, and a filled play triangle in the centre. Shapes are scaled from a 24-unit grid into the
 * largest square centred in the bounds.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.min

/** 描画オブジェクト */
internal class AutoAdvanceIconDrawable(
    color: Int,
    private val intrinsicPx: Int,
) : Drawable() {
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        this.color = color
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        this.color = color
    }
    private val arcRect = RectF()
    private val playPath = Path()

    override fun getIntrinsicWidth(): Int = intrinsicPx
    override fun getIntrinsicHeight(): Int = intrinsicPx

    override fun draw(canvas: Canvas) {
        val b = bounds
        val w = b.width().toFloat()
        val h = b.height().toFloat()
        val s = min(w, h)
        if (s <= 0f) return
        val ox = b.left + (w - s) * 0.5f
        val oy = b.top + (h - s) * 0.5f
        // Icon is laid out on a 24x24 grid
        val unit = s / 24f

        fun gx(x: Float) = ox + x * unit
        fun gy(y: Float) = oy + y * unit
        // The 1.5 px floor takes over when the unit drops below 0.75. Example: s = 12 gives unit
        // 0.5 and 1.0 px, which is raised to 1.5.
        strokePaint.strokeWidth = (2.0f * unit).coerceAtLeast(1.5f)

        arcRect.set(gx(3.5f), gy(3.5f), gx(20.5f), gy(20.5f))
        // Android measures angles clockwise from three o'clock. The arc runs from -70° through
        // 300° to -130°, leaving a 60° gap across the top.
        canvas.drawArc(arcRect, -70f, 300f, false, strokePaint)
        canvas.drawLine(gx(15.2f), gy(2.8f), gx(17.8f), gy(5.8f), strokePaint)
        canvas.drawLine(gx(14f), gy(6.8f), gx(17.8f), gy(5.8f), strokePaint)

        // The path is reused across draws, so it must be reset before the triangle is rebuilt.
        playPath.reset()
        playPath.moveTo(gx(10.2f), gy(8.6f))
        playPath.lineTo(gx(15.8f), gy(12f))
        playPath.lineTo(gx(10.2f), gy(15.4f))
        playPath.close()
        canvas.drawPath(playPath, fillPaint)
    }

    /**
     * Neither paint's colour is changed after construction, so the alpha set here persists.
     */
    override fun setAlpha(alpha: Int) {
        strokePaint.alpha = alpha
        fillPaint.alpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        strokePaint.colorFilter = cf
        fillPaint.colorFilter = cf
    }

    @Deprecated("Deprecated in Android View API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
