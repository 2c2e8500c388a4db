/*
 * Draws a colour-wheel icon made of six equal pie slices in fixed colours, a white centre dot and
 * a dark outline ring. It is centred in a square fitted to the bounds on a 24-unit grid. Slice and
 * dot colours are rebuilt on every draw from drawAlpha, while the outline paint keeps its fixed
 * colour and only has its alpha set.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.ranges.coerceAtLeast
import top.drarivan.carbonoffice.theme.CarbonColors

/** カスタム色用の色ホイールドロワブル。 */
internal class CustomColorWheelDrawable(private val intrinsicPx: Int) : Drawable() {
    private val fillP =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
    private val strokeP =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = 0xFF334155.toInt()
        }
    private val rect = RectF()

    /** The alpha last given to setAlpha; each recolouring of fillP applies it again. */
    private var drawAlpha = 255
    /**
     * Slices run clockwise from twelve o'clock in this order. The array size sets each slice's
     * sweep, so six entries give 60 degrees each.
     */
    private val sliceColors = intArrayOf(
        0xFFEF4444.toInt(), // 赤
        0xFFF59E0B.toInt(), // 黄
        0xFF10B981.toInt(), // 緑
        0xFF3B82F6.toInt(), // 青
        0xFF8B5CF6.toInt(), // 紫
        0xFFEC4899.toInt(), // ピンク
    )

    override fun getIntrinsicWidth(): Int = intrinsicPx

    override fun getIntrinsicHeight(): Int = intrinsicPx

    override fun draw(canvas: Canvas) {
        val b = bounds
        val s = minOf(b.width(), b.height()).toFloat()
        if (s <= 0f) return
        val x0 = b.left + (b.width() - s) * 0.5f
        val y0 = b.top + (b.height() - s) * 0.5f
        val u = s / 24f

        rect.set(x0 + u * 3.5f, y0 + u * 3.5f, x0 + u * 20.5f, y0 + u * 20.5f)
        val sweep = 360f / sliceColors.size
        for (i in sliceColors.indices) {
            // Assigning color replaces the paint's whole ARGB value, including the alpha set in
            // setAlpha, which is why the alpha is folded in here on every slice.
            fillP.color = CarbonColors.withAlpha(sliceColors[i], drawAlpha / 255f)
            // Each slice sweeps one degree past its share and overlaps the next one. Slice 1, for
            // example, starts at -90 + 60 = -30 and ends at 31.
            canvas.drawArc(rect, -90f + i * sweep, sweep + 1f, true, fillP)
        }

        // 中央の白い点。
        fillP.color = CarbonColors.withAlpha(Color.WHITE, drawAlpha / 255f)
        canvas.drawCircle(x0 + u * 12f, y0 + u * 12f, u * 3.2f, fillP)

        // 外輪の輪郭線。
        strokeP.strokeWidth = (u * 1.1f).coerceAtLeast(1f)
        // A radius of 8.5 units is half the 17-unit slice rect, so the ring traces the rim of the
        // wheel.
        canvas.drawCircle(x0 + u * 12f, y0 + u * 12f, u * 8.5f, strokeP)
    }

    override fun setAlpha(alpha: Int) {
        drawAlpha = alpha
        fillP.alpha = alpha
        strokeP.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillP.colorFilter = colorFilter
        strokeP.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Android View API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
