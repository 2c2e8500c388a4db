/*
 * Draws a small filled preview of the shape named by the preset string, in one colour, centred in
 * a square fitted to the bounds on a 24-unit grid. Matching is on exact, case-sensitive strings,
 * and any other value falls back to a rounded rectangle. The rect and path fields are reused on
 * every draw, so each branch that builds a path resets it first.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.sin

/**
 * プリセット種別でプレビュー形状を切り替える単色ドロワブル。「枠内を埋める」形状（ellipse / rect /
 * rightArrow / star5 / wedgeRoundRectCallout）を小さく描画する。
 */
internal class ShapePresetPreviewDrawable(
    color: Int,
    private val intrinsicPx: Int,
    private val preset: String,
) : Drawable() {
    private val fillPaint =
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
        when (preset) {
            "ellipse" -> {
                // The ellipse is 17 units wide and 15 tall, so it reads as slightly wider than
                // high.
                rect.set(x0 + u * 3.5f, y0 + u * 4.5f, x0 + u * 20.5f, y0 + u * 19.5f)
                canvas.drawOval(rect, fillPaint)
            }
            "rect" -> {
                // The plain rectangle uses the same 18×13-unit frame as the fallback, which
                // differs only in its rounded corners.
                rect.set(x0 + u * 3f, y0 + u * 5.5f, x0 + u * 21f, y0 + u * 18.5f)
                canvas.drawRect(rect, fillPaint)
            }
            "rightArrow" -> {
                path.reset()
                // The arrow outline runs clockwise from the top-left of the shaft. The shaft spans
                // x 3 to 13.5 between y 8.5 and 15.5, and the head widens to y 4.5 and 19.5 before
                // meeting at the tip at x 21.
                path.moveTo(x0 + u * 3f, y0 + u * 8.5f)
                path.lineTo(x0 + u * 13.5f, y0 + u * 8.5f)
                path.lineTo(x0 + u * 13.5f, y0 + u * 4.5f)
                path.lineTo(x0 + u * 21f, y0 + u * 12f)
                path.lineTo(x0 + u * 13.5f, y0 + u * 19.5f)
                path.lineTo(x0 + u * 13.5f, y0 + u * 15.5f)
                path.lineTo(x0 + u * 3f, y0 + u * 15.5f)
                path.close()
                canvas.drawPath(path, fillPaint)
            }
            "star5" -> {
                path.reset()
                val cx = x0 + u * 12f
                val cy = y0 + u * 12.2f
                val outer = u * 9.2f
                val inner = u * 4.1f
                // Ten vertices alternate between the outer and inner radius every 36 degrees,
                // starting at -90 so the first point is straight up. Vertex 1 lies on the inner
                // radius at -54 degrees.
                for (i in 0 until 10) {
                    val rr = if (i % 2 == 0) outer else inner
                    val a = Math.toRadians((-90.0 + i * 36.0))
                    val px = cx + (rr * cos(a)).toFloat()
                    val py = cy + (rr * sin(a)).toFloat()
                    // Only the first vertex opens the path with moveTo, and the other nine connect
                    // to it with lineTo.
                    if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                }
                path.close()
                canvas.drawPath(path, fillPaint)
            }
            "wedgeRoundRectCallout" -> {
                rect.set(x0 + u * 3f, y0 + u * 4f, x0 + u * 21f, y0 + u * 15.5f)
                canvas.drawRoundRect(rect, u * 3f, u * 3f, fillPaint)
                path.reset()
                // The tail starts at y 15, half a unit above the box's bottom edge at 15.5, so it
                // overlaps the filled box. It points down and left to (6, 20.5).
                path.moveTo(x0 + u * 7.5f, y0 + u * 15f)
                path.lineTo(x0 + u * 6f, y0 + u * 20.5f)
                path.lineTo(x0 + u * 12.5f, y0 + u * 15f)
                path.close()
                canvas.drawPath(path, fillPaint)
            }
            else -> {
                // 不明ならデフォルトで角丸矩形にフォールバック。
                rect.set(x0 + u * 3f, y0 + u * 5.5f, x0 + u * 21f, y0 + u * 18.5f)
                // The corner radius is 3.6 units, for example 5.4 px at u = 1.5.
                canvas.drawRoundRect(rect, u * 3.6f, u * 3.6f, fillPaint)
            }
        }
    }

    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Android View API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
