/*
 * Draws a small vector icon for a slide animation effect, picked by exact match on the effect
 * string: "none", "fade", "wipe", "flyIn", "bounce", "zoom", or a five-pointed star for any other
 * value. Shapes are placed in grid units scaled into the largest square centred in the bounds, so
 * non-square bounds keep the icon's proportions. All branches share one tinted stroke paint and
 * one tinted fill paint. setAlpha and setColorFilter update both paints.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.min

import kotlin.math.sin
import top.drarivan.carbonoffice.theme.CarbonColors

/** 描画オブジェクト */
internal class AnimationIconDrawable(
    private val tint: Int,
    private val intrinsicPx: Int,
    private val effect: String,
) : Drawable() {
    private val strokeP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = tint
    }
    /**
     * Fade and wipe recolour fillP and restore it to tint afterwards, at the drawable's alpha,
     * because bounce, zoom and the star draw with fillP unchanged.
     */
    private val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = tint
    }

    /** The alpha last given to setAlpha; each recolouring of fillP applies it again. */
    private var drawAlpha = 255
    /**
     * Reused by the bounce and star branches; each resets it before building a new outline.
     */
    private val path = Path()

    override fun getIntrinsicWidth(): Int = intrinsicPx
    override fun getIntrinsicHeight(): Int = intrinsicPx

    override fun draw(canvas: Canvas) {
        // Example: bounds 48x32 at the origin give s = 32, ox = 8, oy = 0 and unit ≈ 1.33, so the
        // icon fills a centred 32x32 square.
        val b = bounds
        val w = b.width().toFloat()
        val h = b.height().toFloat()
        val s = min(w, h)
        // Empty or collapsed bounds draw nothing, which also avoids a zero unit.
        if (s <= 0f) return
        val ox = b.left + (w - s) * 0.5f
        val oy = b.top + (h - s) * 0.5f
        // Icons are laid out on a 24x24 grid
        val unit = s / 24f

        fun gx(x: Float) = ox + x * unit
        fun gy(y: Float) = oy + y * unit
        // With unit ≈ 1.33 the stroke is about 2.47 px; with s = 12 the unit is 0.5, so 0.925 is
        // raised to the 1.4 px floor.
        strokeP.strokeWidth = (1.85f * unit).coerceAtLeast(1.4f)

        when (effect) {
            "none" -> {
                canvas.drawCircle(gx(12f), gy(12f), 7.5f * unit, strokeP)
                canvas.drawLine(gx(6.8f), gy(17.2f), gx(17.2f), gy(6.8f), strokeP)
            }
            "fade" -> {
                // Setting a Paint's colour also replaces its alpha, so each colour here is built
                // from drawAlpha to keep the setAlpha value.
                fillP.color = CarbonColors.withAlpha(tint, 0.25f * drawAlpha / 255f)
                canvas.drawCircle(gx(7f), gy(12f), 3.2f * unit, fillP)
                fillP.color = CarbonColors.withAlpha(tint, 0.55f * drawAlpha / 255f)
                canvas.drawCircle(gx(12f), gy(12f), 3.8f * unit, fillP)
                fillP.color = CarbonColors.withAlpha(tint, drawAlpha / 255f)
                canvas.drawCircle(gx(17.2f), gy(12f), 4.2f * unit, fillP)
            }
            "wipe" -> {
                fillP.color = CarbonColors.withAlpha(tint, 0.35f * drawAlpha / 255f)
                // The translucent block ends at x = 13.5, where a full-height stroke marks its
                // edge.
                canvas.drawRect(gx(4.5f), gy(6f), gx(13.5f), gy(18f), fillP)
                canvas.drawLine(gx(13.5f), gy(5f), gx(13.5f), gy(19f), strokeP)
                canvas.drawLine(gx(15.5f), gy(12f), gx(20f), gy(12f), strokeP)
                fillP.color = CarbonColors.withAlpha(tint, drawAlpha / 255f)
            }
            "flyIn" -> {
                canvas.drawLine(gx(12f), gy(19.5f), gx(12f), gy(6f), strokeP)
                canvas.drawLine(gx(7.5f), gy(10.5f), gx(12f), gy(6f), strokeP)
                canvas.drawLine(gx(16.5f), gy(10.5f), gx(12f), gy(6f), strokeP)
                canvas.drawLine(gx(6f), gy(20f), gx(18f), gy(20f), strokeP)
            }
            "bounce" -> {
                path.reset()
                path.moveTo(gx(4f), gy(17.5f))
                path.quadTo(gx(9f), gy(4.5f), gx(13.5f), gy(17.5f))
                path.quadTo(gx(16.8f), gy(10f), gx(20f), gy(17.5f))
                canvas.drawPath(path, strokeP)
                // The dot sits 3 grid units above the right end of the second arch.
                canvas.drawCircle(gx(20f), gy(14.5f), 1.8f * unit, fillP)
            }
            "zoom" -> {
                canvas.drawCircle(gx(12f), gy(12f), 3.6f * unit, fillP)
                canvas.drawCircle(gx(12f), gy(12f), 8.2f * unit, strokeP)
            }
            else -> {
                val cx = gx(12f)
                val cy = gy(12f)
                val r = 8.5f * unit
                val inner = 3.8f * unit
                path.reset()
                // Even steps use the outer radius and odd steps the inner one, 36° apart from -90°
                // (straight up). Step 0 is the top outer tip and step 1 is an inner corner at
                // -54°, giving five tips.
                for (i in 0 until 10) {
                    val rr = if (i % 2 == 0) r else inner
                    val ang = Math.toRadians((-90.0 + i * 36.0))
                    val x = cx + (rr * cos(ang)).toFloat()
                    val y = cy + (rr * sin(ang)).toFloat()
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close()
                canvas.drawPath(path, fillP)
            }
        }
    }

    /**
     * drawAlpha is kept in addition to the paint alphas because fade and wipe overwrite fillP's
     * colour, and with it its alpha, on every draw.
     */
    override fun setAlpha(alpha: Int) {
        drawAlpha = alpha
        strokeP.alpha = alpha
        fillP.alpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        strokeP.colorFilter = cf
        fillP.colorFilter = cf
    }

    @Deprecated("Deprecated in Android View API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
