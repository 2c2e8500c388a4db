/*
 * Draws a laser-pointer icon as three concentric filled circles centred in the bounds, using one
 * paint whose colour is switched before each circle. Sizes scale directly from the shorter side
 * instead of a 24-unit grid, and every colour set in draw carries the alpha from setAlpha.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import top.drarivan.carbonoffice.theme.CarbonColors

/**
 * レーザーポインタアイコン。
 *
 * 外側の薄いグローリング・[tint] で塗った輪・中心の白いドットで描く。
 */
internal class LaserPointerIconDrawable(
    private val intrinsicPx: Int,
    private val tint: Int,
) : Drawable() {
    private val fillP =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }

    /** The alpha last given to setAlpha; each recolouring of fillP applies it again. */
    private var drawAlpha = 255

    override fun getIntrinsicWidth(): Int = intrinsicPx

    override fun getIntrinsicHeight(): Int = intrinsicPx

    override fun draw(canvas: Canvas) {
        val b = bounds
        val s = minOf(b.width(), b.height()).toFloat()
        if (s <= 0f) return
        val cx = b.exactCenterX()
        val cy = b.exactCenterY()
        // The outer radius is 44% of the shorter side. For 50 px bounds that is 22 px, which gives
        // a ring of 12.76 px and a dot of 5.5 px.
        val u = s * 0.44f
        // 薄いグローリング → 塗りの輪 → 白いドット。
        fillP.color = CarbonColors.withAlpha(tint, 0.30f * drawAlpha / 255f)
        canvas.drawCircle(cx, cy, u, fillP)
        fillP.color = CarbonColors.withAlpha(tint, drawAlpha / 255f)
        // Larger circles go first, so each smaller one paints over the centre of the one before
        // it.
        canvas.drawCircle(cx, cy, u * 0.58f, fillP)
        fillP.color = CarbonColors.withAlpha(Color.WHITE, drawAlpha / 255f)
        canvas.drawCircle(cx, cy, u * 0.25f, fillP)
    }

    override fun setAlpha(alpha: Int) {
        drawAlpha = alpha
        fillP.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillP.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Android View API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
