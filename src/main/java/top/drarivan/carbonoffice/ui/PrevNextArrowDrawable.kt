/*
 * Draws one filled triangle, pointing right when next is true and left otherwise. It is centred in
 * a square fitted to the bounds and laid out on a 24-unit grid. A single paint carries the colour,
 * alpha and colour filter.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** 戻る / 進む用の塗り三角矢印ドロワブル。向き: 次=右向き、前=左向き。 */
internal class PrevNextArrowDrawable(
    color: Int,
    private val intrinsicPx: Int,
    private val next: Boolean,
) : Drawable() {
    private val fillP =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            this.color = color
        }
    private val path = Path()

    override fun getIntrinsicWidth(): Int = intrinsicPx

    override fun getIntrinsicHeight(): Int = intrinsicPx

    override fun draw(canvas: Canvas) {
        val b = bounds
        val s = minOf(b.width(), b.height()).toFloat()
        if (s <= 0f) return
        val x0 = b.left + (b.width() - s) * 0.5f
        val y0 = b.top + (b.height() - s) * 0.5f
        val u = s / 24f
        // The path field is reused across draws, so it is reset before each rebuild or earlier
        // triangles would remain in it.
        path.reset()
        // The two branches mirror each other around x 12. Right has its base at 8 and tip at 17.5,
        // left has its base at 16 and tip at 6.5, and both span y 6 to 18 with the tip at 12.
        if (next) {
            path.moveTo(x0 + 8f * u, y0 + 6f * u)
            path.lineTo(x0 + 17.5f * u, y0 + 12f * u)
            path.lineTo(x0 + 8f * u, y0 + 18f * u)
        } else {
            path.moveTo(x0 + 16f * u, y0 + 6f * u)
            path.lineTo(x0 + 6.5f * u, y0 + 12f * u)
            path.lineTo(x0 + 16f * u, y0 + 18f * u)
        }
        path.close()
        canvas.drawPath(path, fillP)
    }

    override fun setAlpha(alpha: Int) {
        fillP.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillP.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Android View API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
