/*
 * Draws a square icon centred in its bounds: a circle outline over a filled right half-disc, both
 * in one colour. The shapes sit on a 24-unit grid scaled to the shorter side of the bounds, and
 * alpha and colour filter go to both paints alike.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.ranges.coerceAtLeast

/**
 * ブラックアウトカーテンアイコン。
 *
 * 円の輪郭線と、右半分を塗りつぶした半円で描く。
 */
internal class BlackoutCurtainIconDrawable(
    color: Int,
    private val intrinsicPx: Int,
) : Drawable() {
    private val strokeP =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            this.color = color
        }
    private val fillP =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            this.color = color
        }
    private val rect = RectF()

    override fun getIntrinsicWidth(): Int = intrinsicPx

    override fun getIntrinsicHeight(): Int = intrinsicPx

    override fun draw(canvas: Canvas) {
        val b = bounds
        // The shorter side keeps the icon square. For 48×36 bounds, s is 36, x0 is left + 6, y0 is
        // top and one grid unit u is 1.5 px. Empty bounds draw nothing.
        val s = minOf(b.width(), b.height()).toFloat()
        if (s <= 0f) return
        val x0 = b.left + (b.width() - s) * 0.5f
        val y0 = b.top + (b.height() - s) * 0.5f
        val u = s / 24f
        // The 1.4 px floor keeps the ring visible when small. At u = 0.5 the raw width of 0.9 is
        // raised to 1.4.
        strokeP.strokeWidth = (u * 1.8f).coerceAtLeast(1.4f)
        rect.set(x0 + u * 3.5f, y0 + u * 3.5f, x0 + u * 20.5f, y0 + u * 20.5f)
        // 半円＝右半分を塗りつぶし。
        canvas.drawArc(rect, -90f, 180f, true, fillP)
        // The outline is drawn after the fill so its stroke covers the straight and curved edges
        // of the half-disc.
        canvas.drawOval(rect, strokeP)
    }

    override fun setAlpha(alpha: Int) {
        strokeP.alpha = alpha
        fillP.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        strokeP.colorFilter = colorFilter
        fillP.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Android View API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
