/*
 * Draws a slide-with-play-button icon: a stroked rounded rectangle as the slide, a stroked base
 * line under it and a filled triangle inside. The shapes sit on a 24-unit grid in the square
 * centred in the bounds. Both paints share one colour, alpha and colour filter.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.ranges.coerceAtLeast

/** 「現在スライドから再生」アイコン（スライド＋再生三角の小）。 */
internal class PlayFromCurrentDrawable(
    color: Int,
    private val intrinsicPx: Int,
) : Drawable() {
    private val strokeP =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // Round caps and joins soften the ends of the base line and the corners of the slide
            // outline.
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            this.color = color
        }
    private val fillP =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            this.color = color
        }
    private val rect = RectF()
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
        // At 24 px bounds u is 1 and the width is 1.85 px. The 1.4 px floor applies once u drops
        // below about 0.76.
        strokeP.strokeWidth = (u * 1.85f).coerceAtLeast(1.4f)

        rect.set(x0 + u * 3.5f, y0 + u * 5f, x0 + u * 20.5f, y0 + u * 17.5f)
        canvas.drawRoundRect(rect, u * 2f, u * 2f, strokeP)
        // The base line sits at y 20.5, three units below the slide's bottom edge at 17.5. It
        // spans x 8.5 to 15.5, symmetric around the centre at 12.
        canvas.drawLine(x0 + u * 8.5f, y0 + u * 20.5f, x0 + u * 15.5f, y0 + u * 20.5f, strokeP)

        // The path is a reused field, so it must be emptied here or triangles from earlier draws
        // would build up in it.
        path.reset()
        // The triangle points right, with its base at x 10 and its tip at x 15.8. It stays inside
        // the slide's vertical range of 5 to 17.5.
        path.moveTo(x0 + u * 10f, y0 + u * 8.2f)
        path.lineTo(x0 + u * 15.8f, y0 + u * 11.2f)
        path.lineTo(x0 + u * 10f, y0 + u * 14.3f)
        path.close()
        canvas.drawPath(path, fillP)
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
