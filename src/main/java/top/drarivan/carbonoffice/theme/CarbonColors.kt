/*
 * Pixel conversion and drawable builders shared by the theme's views. Callers pass a Context so
 * that sizes given in dp follow the screen density, and each call builds a new drawable.
 */
package top.drarivan.carbonoffice.theme

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable

/** Shared colour and shape helpers of the dark theme built in code. */
object CarbonColors {
    const val BACKGROUND = 0xFF161B24.toInt()
    private const val RIPPLE = 0x33FFFFFF

    /**
     * Adds 0.5 before truncating, so the result rounds to nearest: 10 dp at density 2.625 gives
     * 26.25 + 0.5 = 26.75, which becomes 26.
     */
    fun dp(context: Context, value: Float): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /** [color] with its alpha replaced by [alpha] (0..1). */
    fun withAlpha(color: Int, alpha: Float): Int =
        Color.argb((alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt(), Color.red(color), Color.green(color), Color.blue(color))

    fun roundedBg(context: Context, color: Int, radiusDp: Float, strokeColor: Int = 0, strokeDp: Float = 0f): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(context, radiusDp).toFloat()
            // The stroke is added only for a positive width, so the default of 0 draws a
            // borderless fill.
            if (strokeDp > 0f) setStroke(dp(context, strokeDp), strokeColor)
        }

    fun circleBg(context: Context, color: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }

    /** Transparent row background that ripples when pressed. */
    fun rippleRowBg(context: Context, radiusDp: Float = 0f): Drawable =
        RippleDrawable(ColorStateList.valueOf(RIPPLE), null, roundedBg(context, Color.WHITE, radiusDp))
}
