/*
 * Draws a set of line icons onto a canvas through Android's Drawable API, one shape per
 * CarbonGlyph value, from coordinates on a 24-unit square grid. The drawable keeps four Paint
 * objects and one reusable Path and RectF. Each draw call resets the colour, alpha and stroke
 * width on the two tinted paints, finds the largest centred square in the bounds, and maps grid
 * coordinates to pixels through a single scale factor. A when over the glyph then issues the
 * canvas calls for that icon. setAlpha records a value that the next draw folds into the tint's
 * own alpha, and setColorFilter passes the filter to the two tinted paints.
 */
package top.drarivan.carbonoffice.theme

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Renders one glyph in one tint, both fixed at construction, so showing another icon or colour
 * needs a new instance. intrinsicPx is used for both intrinsic width and height, while draw scales
 * the glyph to whatever bounds it is given.
 */
class CarbonVectorDrawable(
    private val glyph: CarbonGlyph,
    private val tintColor: Int,
    private val intrinsicPx: Int,
) : Drawable() {

    /**
     * Paint for outlines and lines. Draw sets its colour, alpha and width again at the start of
     * every call, and PLUS and SHEET_BARS widen it within their branch. Round caps and joins let
     * separate drawLine segments that share an endpoint meet without a visible notch, such as the
     * three strokes of BACK at (5.5, 12).
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = tintColor
    }

    /**
     * Paint for solid shapes and dots, in the same tint as strokePaint. SLIDE_ADD, SLIDE_DELETE
     * and SHEET_ADD switch its colour for a badge and set it back to tintColor before leaving
     * their branch.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = tintColor
    }

    /**
     * Used only by HEX_SETTINGS_FILLED, to draw a disc in CarbonColors.BACKGROUND over the filled
     * hexagon so the centre reads as a hole. Its colour is read once at construction, and draw
     * never changes it.
     */
    private val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = CarbonColors.BACKGROUND
    }

    /**
     * White stroke for marks drawn on top of a filled disc: the tick of CHECK_CIRCLE, and the plus
     * or cross on the coloured badges. Each branch sets its width just before use, and draw
     * changes nothing else on it.
     */
    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.WHITE
    }

    /**
     * Shared scratch objects for the branches that build paths or rectangles, so draw allocates
     * none of its own. Each path branch calls reset before moveTo; without it, segments from the
     * previous draw would be drawn again.
     */
    private val tmpPath = Path()
    private val tmpRect = RectF()

    /** The alpha last given to setAlpha; each draw applies it over the colours it sets. */
    private var drawAlpha = 255

    /**
     * Both intrinsic dimensions return intrinsicPx, so the natural size is always square.
     */
    override fun getIntrinsicWidth(): Int = intrinsicPx
    override fun getIntrinsicHeight(): Int = intrinsicPx

    /**
     * Draws the glyph in the largest square that fits in bounds, centred along the longer side.
     * Example: bounds 48 wide by 36 tall give size 36, left = bounds.left + 6, top = bounds.top,
     * and scale s = 36 / 24 = 1.5 pixels per grid unit.
     */
    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        val size = min(w, h)
        // Empty bounds, such as before any setBounds call, draw nothing. This also keeps s from
        // being zero or negative below.
        if (size <= 0f) return

        // Adding half of the spare space on the longer axis centres the square; on the shorter
        // axis the spare space is zero.
        val left = bounds.left + (w - size) * 0.5f
        val top = bounds.top + (h - size) * 0.5f
        // All glyph coordinates lie on a 24 by 24 grid, so s converts one grid unit into pixels.
        val s = size / 24f

        // Colours are set again on every draw because branches such as SLIDE_ADD change
        // fillPaint.color while drawing.
        strokePaint.color = tintColor
        fillPaint.color = tintColor
        // Setting the colour resets the alpha, so the drawable's alpha is applied again here.
        strokePaint.alpha = Color.alpha(tintColor) * drawAlpha / 255
        // fillPaint takes the same product as strokePaint. Example: a tint with alpha 200 and
        // drawAlpha 128 gives 200 * 128 / 255 = 100 after integer division, while an opaque tint
        // with drawAlpha 255 stays at 255.
        fillPaint.alpha = strokePaint.alpha
        // The stroke width scales with the icon but never drops below 1.5 px. At s = 1.5 it is
        // 2.85 px, while a 12 px icon (s = 0.5) would give 0.95 and is raised to 1.5. Setting it
        // here also undoes any wider stroke that PLUS or SHEET_BARS set in an earlier draw.
        strokePaint.strokeWidth = (1.9f * s).coerceAtLeast(1.5f)

        // Local helpers that map a grid coordinate to a pixel inside the centred square. With left
        // = 6 and s = 1.5, px(12f) = 24, the horizontal centre of 48 px bounds.
        fun px(v: Float) = left + v * s
        fun py(v: Float) = top + v * s

        // One branch runs per draw, chosen by the glyph fixed at construction. Several branches
        // pair an OUTLINE and a FILLED value that share the same geometry and differ only in the
        // paint they pick.
        when (glyph) {
            CarbonGlyph.BACK -> {
                // Arrow pointing left: a shaft and two head strokes that all end at the tip (5.5,
                // 12).
                canvas.drawLine(px(19f), py(12f), px(5.5f), py(12f), strokePaint)
                canvas.drawLine(px(11f), py(6.5f), px(5.5f), py(12f), strokePaint)
                canvas.drawLine(px(11f), py(17.5f), px(5.5f), py(12f), strokePaint)
            }
            CarbonGlyph.SEARCH -> {
                // Lens of radius 6.2 units centred at (10.5, 10.5). The handle starts at (15.2,
                // 15.2), just outside the rim along the diagonal (10.5 + 6.2 * 0.707 ≈ 14.9), and
                // runs to (20, 20).
                canvas.drawCircle(px(10.5f), py(10.5f), 6.2f * s, strokePaint)
                canvas.drawLine(px(15.2f), py(15.2f), px(20f), py(20f), strokePaint)
            }
            CarbonGlyph.CLOSE -> {
                // Two diagonals crossing at the grid centre (12, 12).
                canvas.drawLine(px(6f), py(6f), px(18f), py(18f), strokePaint)
                canvas.drawLine(px(18f), py(6f), px(6f), py(18f), strokePaint)
            }
            CarbonGlyph.REFRESH -> {
                // Arc on the circle of radius 7 around (12, 12). Canvas angles run clockwise from
                // three o'clock, so starting at -50 degrees and sweeping 290 ends at 240 degrees,
                // leaving a 70 degree gap near the top. useCenter = false draws only the curve,
                // not a wedge.
                tmpRect.set(px(5f), py(5f), px(19f), py(19f))
                canvas.drawArc(tmpRect, -50f, 290f, false, strokePaint)
                tmpPath.reset()
                // Arrowhead as an open two-segment path near the arc's start point at -50 degrees,
                // which lies at about (16.5, 6.6).
                tmpPath.moveTo(px(16.5f), py(4.5f))
                tmpPath.lineTo(px(19.5f), py(7.5f))
                tmpPath.lineTo(px(15.2f), py(8.5f))
                canvas.drawPath(tmpPath, strokePaint)
            }
            CarbonGlyph.BOOKMARK_OUTLINE, CarbonGlyph.BOOKMARK_FILLED -> {
                // Closed ribbon outline with a V notch whose apex (12, 15.8) sits 4 units above
                // the bottom corners. The same path is filled or stroked depending on which of the
                // two glyphs is set.
                tmpPath.reset()
                tmpPath.moveTo(px(6.5f), py(4.5f))
                tmpPath.lineTo(px(17.5f), py(4.5f))
                tmpPath.lineTo(px(17.5f), py(19.8f))
                tmpPath.lineTo(px(12f), py(15.8f))
                tmpPath.lineTo(px(6.5f), py(19.8f))
                tmpPath.close()
                val p = if (glyph == CarbonGlyph.BOOKMARK_FILLED) fillPaint else strokePaint
                canvas.drawPath(tmpPath, p)
            }
            CarbonGlyph.MULTI_SELECT -> {
                // Rounded square with a tick inside; the tick's two segments share the point (11,
                // 15).
                val r = 2.4f * s
                tmpRect.set(px(4.5f), py(4.5f), px(19.5f), py(19.5f))
                canvas.drawRoundRect(tmpRect, r, r, strokePaint)
                canvas.drawLine(px(8.2f), py(12.2f), px(11f), py(15f), strokePaint)
                canvas.drawLine(px(11f), py(15f), px(16.2f), py(9.2f), strokePaint)
            }
            CarbonGlyph.SHARE -> {
                // Three nodes of radius 2.3. Each connector ends about 2.5 units from a node
                // centre, just past the rim, so the lines meet the circles without crossing into
                // them.
                val r = 2.3f * s
                canvas.drawCircle(px(17.5f), py(5.5f), r, strokePaint)
                canvas.drawCircle(px(6.5f), py(12f), r, strokePaint)
                canvas.drawCircle(px(17.5f), py(18.5f), r, strokePaint)
                canvas.drawLine(px(8.6f), py(10.7f), px(15.3f), py(6.8f), strokePaint)
                canvas.drawLine(px(8.6f), py(13.3f), px(15.3f), py(17.2f), strokePaint)
            }
            CarbonGlyph.MORE_VERT -> {
                // Three solid dots spaced 6 units apart on the vertical centre line. They use
                // fillPaint, so the stroke width plays no part.
                val r = 1.5f * s
                canvas.drawCircle(px(12f), py(6f), r, fillPaint)
                canvas.drawCircle(px(12f), py(12f), r, fillPaint)
                canvas.drawCircle(px(12f), py(18f), r, fillPaint)
            }
            CarbonGlyph.FOLDER_OUTLINE, CarbonGlyph.FOLDER_FILLED -> {
                tmpPath.reset()
                // Closed outline with a tab: the top edge steps down from y 6.2 to y 8.6 between x
                // 9.6 and x 11.6.
                tmpPath.moveTo(px(3.5f), py(6.2f))
                tmpPath.lineTo(px(9.6f), py(6.2f))
                tmpPath.lineTo(px(11.6f), py(8.6f))
                tmpPath.lineTo(px(20.5f), py(8.6f))
                tmpPath.lineTo(px(20.5f), py(18.5f))
                tmpPath.lineTo(px(3.5f), py(18.5f))
                tmpPath.close()
                canvas.drawPath(tmpPath, if (glyph == CarbonGlyph.FOLDER_FILLED) fillPaint else strokePaint)
            }
            CarbonGlyph.FOLDER_SEARCH -> {
                // Three text lines of shrinking length, then a small lens of radius 3.2 at (15.2,
                // 13.5) with its handle running down and to the right.
                canvas.drawLine(px(5f), py(8f), px(12f), py(8f), strokePaint)
                canvas.drawLine(px(5f), py(12f), px(10.5f), py(12f), strokePaint)
                canvas.drawLine(px(5f), py(16f), px(9.5f), py(16f), strokePaint)
                canvas.drawCircle(px(15.2f), py(13.5f), 3.2f * s, strokePaint)
                canvas.drawLine(px(17.5f), py(15.8f), px(19.8f), py(18.2f), strokePaint)
            }
            CarbonGlyph.PLUS -> {
                strokePaint.strokeWidth = (2.5f * s).coerceAtLeast(2.2f)
                canvas.drawLine(px(12f), py(5.5f), px(12f), py(18.5f), strokePaint)
                canvas.drawLine(px(5.5f), py(12f), px(18.5f), py(12f), strokePaint)
            }
            CarbonGlyph.HEART_OUTLINE -> {
                tmpPath.reset()
                // Four cubic curves that start and end at the bottom tip (12, 19.5). The middle
                // two meet at (12, 7.6), which forms the notch between the lobes, and each half
                // mirrors the other around x = 12.
                tmpPath.moveTo(px(12f), py(19.5f))
                tmpPath.cubicTo(px(4.5f), py(14.2f), px(3.5f), py(8.2f), px(7.5f), py(5.8f))
                tmpPath.cubicTo(px(9.7f), py(4.5f), px(11.5f), py(6.2f), px(12f), py(7.6f))
                tmpPath.cubicTo(px(12.5f), py(6.2f), px(14.3f), py(4.5f), px(16.5f), py(5.8f))
                tmpPath.cubicTo(px(20.5f), py(8.2f), px(19.5f), py(14.2f), px(12f), py(19.5f))
                tmpPath.close()
                canvas.drawPath(tmpPath, strokePaint)
            }
            CarbonGlyph.TOOLS_GRID_OUTLINE, CarbonGlyph.TOOLS_GRID_FILLED -> {
                // Four rounded squares, each 6.3 units wide with a 3 unit gap between them. All
                // four use the one paint picked by the OUTLINE or FILLED value.
                val rr = 2f * s
                val p = if (glyph == CarbonGlyph.TOOLS_GRID_FILLED) fillPaint else strokePaint
                tmpRect.set(px(4.2f), py(4.2f), px(10.5f), py(10.5f)); canvas.drawRoundRect(tmpRect, rr, rr, p)
                tmpRect.set(px(13.5f), py(4.2f), px(19.8f), py(10.5f)); canvas.drawRoundRect(tmpRect, rr, rr, p)
                tmpRect.set(px(4.2f), py(13.5f), px(10.5f), py(19.8f)); canvas.drawRoundRect(tmpRect, rr, rr, p)
                tmpRect.set(px(13.5f), py(13.5f), px(19.8f), py(19.8f)); canvas.drawRoundRect(tmpRect, rr, rr, p)
            }
            CarbonGlyph.HEX_SETTINGS_OUTLINE, CarbonGlyph.HEX_SETTINGS_FILLED -> {
                tmpPath.reset()
                // Six vertices at -30, 30, 90, 150, 210 and 270 degrees on a circle of radius 8.2
                // around (12, 12). Vertex i = 0 is at about (19.1, 7.9). Canvas y grows downward,
                // so 90 and 270 degrees land at (12, 20.2) and (12, 3.8), giving points at top and
                // bottom and vertical sides.
                for (i in 0 until 6) {
                    val a = Math.toRadians((i * 60 - 30).toDouble())
                    val x = px(12f + cos(a).toFloat() * 8.2f)
                    val y = py(12f + sin(a).toFloat() * 8.2f)
                    // The first vertex starts the path and the rest append edges; close then adds
                    // the sixth edge back to the start.
                    if (i == 0) tmpPath.moveTo(x, y) else tmpPath.lineTo(x, y)
                }
                tmpPath.close()
                canvas.drawPath(tmpPath, if (glyph == CarbonGlyph.HEX_SETTINGS_FILLED) fillPaint else strokePaint)
                // The filled form shows its centre as a disc in the background colour, slightly
                // larger (3.3) than the ring drawn by the outline form (3.1).
                if (glyph == CarbonGlyph.HEX_SETTINGS_FILLED) {
                    canvas.drawCircle(px(12f), py(12f), 3.3f * s, holePaint)
                } else {
                    canvas.drawCircle(px(12f), py(12f), 3.1f * s, strokePaint)
                }
            }
            CarbonGlyph.STORAGE -> {
                // Rounded body with three short vertical marks, 3 units apart, near its top.
                tmpRect.set(px(5f), py(4f), px(19f), py(20f))
                canvas.drawRoundRect(tmpRect, 2.2f * s, 2.2f * s, strokePaint)
                canvas.drawLine(px(9f), py(8f), px(9f), py(11f), strokePaint)
                canvas.drawLine(px(12f), py(8f), px(12f), py(11f), strokePaint)
                canvas.drawLine(px(15f), py(8f), px(15f), py(11f), strokePaint)
            }
            CarbonGlyph.DOC_LINES -> {
                canvas.drawLine(px(5f), py(7f), px(19f), py(7f), strokePaint)
                canvas.drawLine(px(5f), py(11.5f), px(19f), py(11.5f), strokePaint)
                canvas.drawLine(px(5f), py(16f), px(15f), py(16f), strokePaint)
            }
            CarbonGlyph.SHEET_BARS -> {
                strokePaint.strokeWidth = (2.3f * s).coerceAtLeast(1.8f)
                canvas.drawLine(px(7f), py(18f), px(7f), py(12f), strokePaint)
                canvas.drawLine(px(12f), py(18f), px(12f), py(7f), strokePaint)
                canvas.drawLine(px(17f), py(18f), px(17f), py(10f), strokePaint)
                canvas.drawLine(px(4.5f), py(19f), px(19.5f), py(19f), strokePaint)
            }
            CarbonGlyph.SLIDE_PIE -> {
                // Circle of radius 5.5 with two radii, to twelve and three o'clock, marking off a
                // quarter, and a separate line below at y 19.5.
                canvas.drawCircle(px(12f), py(11f), 5.5f * s, strokePaint)
                canvas.drawLine(px(12f), py(11f), px(12f), py(5.5f), strokePaint)
                canvas.drawLine(px(12f), py(11f), px(17.5f), py(11f), strokePaint)
                canvas.drawLine(px(7.5f), py(19.5f), px(16.5f), py(19.5f), strokePaint)
            }
            CarbonGlyph.PDF_BADGE -> {
                // Page outline with three text lines, the last one shorter.
                tmpRect.set(px(5f), py(3.5f), px(19f), py(20.5f))
                canvas.drawRoundRect(tmpRect, 2f * s, 2f * s, strokePaint)
                canvas.drawLine(px(8.5f), py(9.5f), px(15.5f), py(9.5f), strokePaint)
                canvas.drawLine(px(8.5f), py(13.5f), px(15.5f), py(13.5f), strokePaint)
                canvas.drawLine(px(8.5f), py(17f), px(12.5f), py(17f), strokePaint)
            }
            CarbonGlyph.IMAGE_BADGE, CarbonGlyph.IMAGE_PDF -> {
                // Both values draw the same picture frame: a solid sun dot and an open zig-zag
                // path for hills. The path is not closed, so it is not joined back to its start.
                tmpRect.set(px(4f), py(5f), px(20f), py(19f))
                canvas.drawRoundRect(tmpRect, 2.2f * s, 2.2f * s, strokePaint)
                canvas.drawCircle(px(9f), py(9.5f), 1.4f * s, fillPaint)
                tmpPath.reset()
                tmpPath.moveTo(px(5.5f), py(17f))
                tmpPath.lineTo(px(10.5f), py(12.5f))
                tmpPath.lineTo(px(13.8f), py(15.2f))
                tmpPath.lineTo(px(16.5f), py(12f))
                tmpPath.lineTo(px(18.8f), py(17f))
                canvas.drawPath(tmpPath, strokePaint)
            }
            CarbonGlyph.SCANNER -> {
                // Four corner brackets, each made of two strokes 3 and 4 units long meeting at a
                // corner of the frame from x 4 to 20 and y 5 to 19. A scan line crosses the middle
                // at y 12.
                canvas.drawLine(px(4f), py(8f), px(4f), py(5f), strokePaint)
                canvas.drawLine(px(4f), py(5f), px(8f), py(5f), strokePaint)
                canvas.drawLine(px(16f), py(5f), px(20f), py(5f), strokePaint)
                canvas.drawLine(px(20f), py(5f), px(20f), py(8f), strokePaint)
                canvas.drawLine(px(4f), py(16f), px(4f), py(19f), strokePaint)
                canvas.drawLine(px(4f), py(19f), px(8f), py(19f), strokePaint)
                canvas.drawLine(px(16f), py(19f), px(20f), py(19f), strokePaint)
                canvas.drawLine(px(20f), py(19f), px(20f), py(16f), strokePaint)
                canvas.drawLine(px(5.5f), py(12f), px(18.5f), py(12f), strokePaint)
            }
            CarbonGlyph.MERGE_PDF -> {
                // Two strokes from the top corners meet at (12, 11). A stem runs down to (12,
                // 19.5), where two short strokes form an arrowhead.
                canvas.drawLine(px(7f), py(5f), px(12f), py(11f), strokePaint)
                canvas.drawLine(px(17f), py(5f), px(12f), py(11f), strokePaint)
                canvas.drawLine(px(12f), py(11f), px(12f), py(19.5f), strokePaint)
                canvas.drawLine(px(8.5f), py(16.5f), px(12f), py(19.5f), strokePaint)
                canvas.drawLine(px(15.5f), py(16.5f), px(12f), py(19.5f), strokePaint)
            }
            CarbonGlyph.SPLIT_PDF -> {
                // A stem rises from the bottom to (12, 12) and forks there to (7, 5.5) and (17,
                // 5.5). The strokes from (5.5, 9) and (18.5, 9) add a short barb at the end of
                // each branch.
                canvas.drawLine(px(12f), py(19.5f), px(12f), py(12f), strokePaint)
                canvas.drawLine(px(12f), py(12f), px(7f), py(5.5f), strokePaint)
                canvas.drawLine(px(12f), py(12f), px(17f), py(5.5f), strokePaint)
                canvas.drawLine(px(5.5f), py(9f), px(7f), py(5.5f), strokePaint)
                canvas.drawLine(px(18.5f), py(9f), px(17f), py(5.5f), strokePaint)
            }
            CarbonGlyph.COMPRESS_PDF -> {
                // Two arrows pointing at each other, the upper one down to y 10.2 and the lower
                // one up to y 13.8, with a divider line at y 12 between their tips.
                canvas.drawLine(px(12f), py(4f), px(12f), py(10f), strokePaint)
                canvas.drawLine(px(9f), py(7.5f), px(12f), py(10.2f), strokePaint)
                canvas.drawLine(px(15f), py(7.5f), px(12f), py(10.2f), strokePaint)
                canvas.drawLine(px(12f), py(20f), px(12f), py(14f), strokePaint)
                canvas.drawLine(px(9f), py(16.5f), px(12f), py(13.8f), strokePaint)
                canvas.drawLine(px(15f), py(16.5f), px(12f), py(13.8f), strokePaint)
                canvas.drawLine(px(5f), py(12f), px(19f), py(12f), strokePaint)
            }
            CarbonGlyph.EDIT_PEN -> {
                tmpPath.reset()
                // Closed pen body running diagonally, with the tip at the corner (5, 19).
                tmpPath.moveTo(px(5f), py(19f))
                tmpPath.lineTo(px(8.8f), py(18.2f))
                tmpPath.lineTo(px(18.5f), py(8.5f))
                tmpPath.lineTo(px(15.5f), py(5.5f))
                tmpPath.lineTo(px(5.8f), py(15.2f))
                tmpPath.close()
                canvas.drawPath(tmpPath, strokePaint)
            }
            CarbonGlyph.SUPPORT -> {
                tmpPath.reset()
                // Speech bubble: a rectangle from y 6 to y 16 whose bottom edge is broken by a
                // tail that dips to (5.5, 19.5).
                tmpPath.moveTo(px(4.5f), py(6f))
                tmpPath.lineTo(px(19.5f), py(6f))
                tmpPath.lineTo(px(19.5f), py(16f))
                tmpPath.lineTo(px(10f), py(16f))
                tmpPath.lineTo(px(5.5f), py(19.5f))
                tmpPath.lineTo(px(5.5f), py(16f))
                tmpPath.lineTo(px(4.5f), py(16f))
                tmpPath.close()
                canvas.drawPath(tmpPath, strokePaint)
            }
            CarbonGlyph.UPDATE -> {
                // Downward arrow whose head meets at (12, 15.8), just below the shaft end at 15.5,
                // over a base line at y 19.2.
                canvas.drawLine(px(12f), py(4.5f), px(12f), py(15.5f), strokePaint)
                canvas.drawLine(px(7.8f), py(11.5f), px(12f), py(15.8f), strokePaint)
                canvas.drawLine(px(16.2f), py(11.5f), px(12f), py(15.8f), strokePaint)
                canvas.drawLine(px(5.5f), py(19.2f), px(18.5f), py(19.2f), strokePaint)
            }
            CarbonGlyph.CHEVRON_RIGHT -> {
                // Two strokes meeting at the point (15, 12) on the horizontal centre line.
                canvas.drawLine(px(9.5f), py(6.5f), px(15f), py(12f), strokePaint)
                canvas.drawLine(px(15f), py(12f), px(9.5f), py(17.5f), strokePaint)
            }
            CarbonGlyph.EMPTY_BINOCULARS -> {
                // Two lenses centred 7 units apart; with radius 4.2 the two circles overlap by 1.4
                // units across the middle.
                val r = 4.2f * s
                canvas.drawCircle(px(8.5f), py(14f), r, strokePaint)
                canvas.drawCircle(px(15.5f), py(14f), r, strokePaint)
                // Bridge
                canvas.drawLine(px(7f), py(10f), px(9.2f), py(6.5f), strokePaint)
                canvas.drawLine(px(17f), py(10f), px(14.8f), py(6.5f), strokePaint)
                canvas.drawLine(px(11.2f), py(11.5f), px(12.8f), py(11.5f), strokePaint)
            }
            CarbonGlyph.CHECK_CIRCLE -> {
                // Filled circle with a white check mark
                canvas.drawCircle(px(12f), py(12f), 8.5f * s, fillPaint)
                // Every branch that uses checkPaint sets its width just before drawing, so no
                // branch depends on a width left by another. The tick's two strokes share the
                // point (11, 14.8).
                checkPaint.strokeWidth = (2.1f * s).coerceAtLeast(1.8f)
                canvas.drawLine(px(8.5f), py(12.2f), px(11f), py(14.8f), checkPaint)
                canvas.drawLine(px(11f), py(14.8f), px(16f), py(9.5f), checkPaint)
            }
            CarbonGlyph.SHIELD_OUTLINE -> {
                tmpPath.reset()
                // Closed shield outline: straight top edges from the peak (12, 3.5), straight
                // sides down to y 11.8, then two mirrored cubics meeting at the bottom point (12,
                // 20.6).
                tmpPath.moveTo(px(12f), py(3.5f))
                tmpPath.lineTo(px(19f), py(6.2f))
                tmpPath.lineTo(px(19f), py(11.8f))
                tmpPath.cubicTo(px(19f), py(16.2f), px(15.8f), py(19.2f), px(12f), py(20.6f))
                tmpPath.cubicTo(px(8.2f), py(19.2f), px(5f), py(16.2f), px(5f), py(11.8f))
                tmpPath.lineTo(px(5f), py(6.2f))
                tmpPath.close()
                canvas.drawPath(tmpPath, strokePaint)
            }
            CarbonGlyph.SAVE_FLOPPY -> {
                tmpPath.reset()
                // Body with one cut corner at the top right (x 16.5 to 19.5), then a shutter
                // rectangle on the top edge and a label rectangle on the bottom edge, all stroked.
                tmpPath.moveTo(px(5f), py(4.5f))
                tmpPath.lineTo(px(16.5f), py(4.5f))
                tmpPath.lineTo(px(19.5f), py(7.5f))
                tmpPath.lineTo(px(19.5f), py(19.5f))
                tmpPath.lineTo(px(4.5f), py(19.5f))
                tmpPath.lineTo(px(4.5f), py(4.5f))
                tmpPath.close()
                canvas.drawPath(tmpPath, strokePaint)
                tmpRect.set(px(8f), py(4.5f), px(15f), py(9.5f)); canvas.drawRect(tmpRect, strokePaint)
                tmpRect.set(px(7.5f), py(13.5f), px(16.5f), py(19.5f)); canvas.drawRect(tmpRect, strokePaint)
            }
            CarbonGlyph.UNDO -> {
                // Two separate open paths: the arrowhead with its tip at (4.5, 11.2), then the
                // shaft from (5, 11.2) curving round to end at (15.2, 19.2). The path is reset
                // between them so the head is not joined to the tail.
                tmpPath.reset(); tmpPath.moveTo(px(9f), py(7f)); tmpPath.lineTo(px(4.5f), py(11.2f)); tmpPath.lineTo(px(9f), py(15.4f)); canvas.drawPath(tmpPath, strokePaint)
                tmpPath.reset(); tmpPath.moveTo(px(5f), py(11.2f)); tmpPath.lineTo(px(14.2f), py(11.2f)); tmpPath.cubicTo(px(18f), py(11.2f), px(19.5f), py(13.2f), px(19.5f), py(15.8f)); tmpPath.cubicTo(px(19.5f), py(18f), px(17.8f), py(19.2f), px(15.2f), py(19.2f)); canvas.drawPath(tmpPath, strokePaint)
            }
            CarbonGlyph.REDO -> {
                // Mirror image of UNDO about x = 12: every x becomes 24 - x, so 4.5 becomes 19.5
                // and 14.2 becomes 9.8, while the y values stay the same.
                tmpPath.reset(); tmpPath.moveTo(px(15f), py(7f)); tmpPath.lineTo(px(19.5f), py(11.2f)); tmpPath.lineTo(px(15f), py(15.4f)); canvas.drawPath(tmpPath, strokePaint)
                tmpPath.reset(); tmpPath.moveTo(px(19f), py(11.2f)); tmpPath.lineTo(px(9.8f), py(11.2f)); tmpPath.cubicTo(px(6f), py(11.2f), px(4.5f), py(13.2f), px(4.5f), py(15.8f)); tmpPath.cubicTo(px(4.5f), py(18f), px(6.2f), py(19.2f), px(8.8f), py(19.2f)); canvas.drawPath(tmpPath, strokePaint)
            }
            CarbonGlyph.READ_BOOK -> {
                tmpPath.reset()
                // Open-book outline: the left page runs from the spine top (12, 6.8) outwards and
                // down, and the right page back up, with cubic curves for the top and bottom
                // edges. The extra line draws the spine.
                tmpPath.moveTo(px(12f), py(6.8f))
                tmpPath.cubicTo(px(9.6f), py(5.3f), px(6.5f), py(5.2f), px(3.8f), py(6.2f))
                tmpPath.lineTo(px(3.8f), py(18.2f))
                tmpPath.cubicTo(px(6.5f), py(17.2f), px(9.6f), py(17.3f), px(12f), py(18.8f))
                tmpPath.cubicTo(px(14.4f), py(17.3f), px(17.5f), py(17.2f), px(20.2f), py(18.2f))
                tmpPath.lineTo(px(20.2f), py(6.2f))
                tmpPath.cubicTo(px(17.5f), py(5.2f), px(14.4f), py(5.3f), px(12f), py(6.8f))
                tmpPath.close()
                canvas.drawPath(tmpPath, strokePaint)
                canvas.drawLine(px(12f), py(6.8f), px(12f), py(18.8f), strokePaint)
            }
            CarbonGlyph.PLAY_SLIDESHOW -> {
                tmpPath.reset()
                // Solid triangle pointing right, with its tip at (19, 12) on the centre line.
                tmpPath.moveTo(px(7.5f), py(5.2f))
                tmpPath.lineTo(px(19f), py(12f))
                tmpPath.lineTo(px(7.5f), py(18.8f))
                tmpPath.close()
                canvas.drawPath(tmpPath, fillPaint)
            }
            CarbonGlyph.LOCK_READONLY -> {
                // The body rectangle spans from y 10.5 downward. The shackle is an open path that
                // starts and ends on the body's top edge at x 8.2 and 15.8, with two cubics
                // forming an arch that peaks at y 4.2.
                tmpRect.set(px(5.5f), py(10.5f), px(18.5f), py(19.5f))
                canvas.drawRoundRect(tmpRect, 2.2f * s, 2.2f * s, strokePaint)
                tmpPath.reset()
                tmpPath.moveTo(px(8.2f), py(10.5f))
                tmpPath.lineTo(px(8.2f), py(8f))
                tmpPath.cubicTo(px(8.2f), py(5.4f), px(9.8f), py(4.2f), px(12f), py(4.2f))
                tmpPath.cubicTo(px(14.2f), py(4.2f), px(15.8f), py(5.4f), px(15.8f), py(8f))
                tmpPath.lineTo(px(15.8f), py(10.5f))
                canvas.drawPath(tmpPath, strokePaint)
            }
            CarbonGlyph.CLIPBOARD_PASTE -> {
                // Back board, a solid clip tab across its top edge, and an overlapping front sheet
                // with two lines. The front sheet is only stroked, so the board's edge shows
                // through it.
                tmpRect.set(px(5f), py(5f), px(16.5f), py(19.5f))
                canvas.drawRoundRect(tmpRect, 1.8f * s, 1.8f * s, strokePaint)
                tmpRect.set(px(8.2f), py(3.2f), px(13.3f), py(6.4f))
                canvas.drawRoundRect(tmpRect, 1f * s, 1f * s, fillPaint)
                tmpRect.set(px(11.5f), py(10.2f), px(19.5f), py(20.5f))
                canvas.drawRoundRect(tmpRect, 1.4f * s, 1.4f * s, strokePaint)
                canvas.drawLine(px(13.5f), py(13.8f), px(17.5f), py(13.8f), strokePaint)
                canvas.drawLine(px(13.5f), py(16.8f), px(17.5f), py(16.8f), strokePaint)
            }
            CarbonGlyph.SCISSORS_CUT -> {
                // Simplified scissors: two rings + crossing edges
                val r = 2.5f * s
                canvas.drawCircle(px(7.2f), py(17.2f), r, strokePaint)
                canvas.drawCircle(px(16.8f), py(17.2f), r, strokePaint)
                // Each blade starts near the top of a ring and ends at the x of the other ring's
                // centre (16.8 or 7.2), so the two blades cross above the rings.
                canvas.drawLine(px(8.8f), py(15.2f), px(16.8f), py(5f), strokePaint)
                canvas.drawLine(px(15.2f), py(15.2f), px(7.2f), py(5f), strokePaint)
            }
            CarbonGlyph.COPY_PAGES -> {
                // The front page is a rounded rectangle. The back page is an open three-sided path
                // that starts on the front page's top edge (y 7.5) and ends on its left edge (x
                // 8.5), so no back-page line crosses the front page.
                tmpRect.set(px(8.5f), py(7.5f), px(19f), py(20f))
                canvas.drawRoundRect(tmpRect, 1.6f * s, 1.6f * s, strokePaint)
                tmpPath.reset()
                tmpPath.moveTo(px(15.5f), py(7.5f))
                tmpPath.lineTo(px(15.5f), py(4.5f))
                tmpPath.lineTo(px(5.5f), py(4.5f))
                tmpPath.lineTo(px(5.5f), py(16.5f))
                tmpPath.lineTo(px(8.5f), py(16.5f))
                canvas.drawPath(tmpPath, strokePaint)
            }
            CarbonGlyph.SLIDE_ADD -> {
                // Slide outline with two text lines, then a badge disc at its lower right corner
                // that overlaps the outline.
                tmpRect.set(px(3.5f), py(5f), px(18.5f), py(16.5f))
                canvas.drawRoundRect(tmpRect, 1.8f * s, 1.8f * s, strokePaint)
                canvas.drawLine(px(6.5f), py(9f), px(14.5f), py(9f), strokePaint)
                canvas.drawLine(px(6.5f), py(12.5f), px(11.5f), py(12.5f), strokePaint)
                // The badge uses a fixed colour constant instead of the tint. The drawable alpha
                // goes to CarbonColors.withAlpha as a fraction, drawAlpha / 255f, about 0.5 for
                // 128.
                fillPaint.color = CarbonColors.withAlpha(0xFF16A34A.toInt(), drawAlpha / 255f)
                canvas.drawCircle(px(17.8f), py(16.8f), 4.2f * s, fillPaint)
                checkPaint.strokeWidth = (1.8f * s).coerceAtLeast(1.5f)
                // White plus centred on the badge at (17.8, 16.8). Each arm reaches 2.3 units from
                // the centre, inside the 4.2 radius.
                canvas.drawLine(px(17.8f), py(14.5f), px(17.8f), py(19.1f), checkPaint)
                canvas.drawLine(px(15.5f), py(16.8f), px(20.1f), py(16.8f), checkPaint)
                // Puts the tint back on fillPaint; the next draw sets its colour and alpha again
                // at the start in any case.
                fillPaint.color = tintColor
            }
            CarbonGlyph.SLIDE_DELETE -> {
                tmpRect.set(px(3.5f), py(5f), px(18.5f), py(16.5f))
                canvas.drawRoundRect(tmpRect, 1.8f * s, 1.8f * s, strokePaint)
                canvas.drawLine(px(6.5f), py(9f), px(14.5f), py(9f), strokePaint)
                canvas.drawLine(px(6.5f), py(12.5f), px(11.5f), py(12.5f), strokePaint)
                // Same slide and badge layout as SLIDE_ADD, with a different fixed colour constant
                // and a white cross in place of the plus.
                fillPaint.color = CarbonColors.withAlpha(0xFFDC2626.toInt(), drawAlpha / 255f)
                canvas.drawCircle(px(17.8f), py(16.8f), 4.2f * s, fillPaint)
                checkPaint.strokeWidth = (1.8f * s).coerceAtLeast(1.5f)
                // The cross arms run about 1.8 units out from the badge centre (17.8, 16.8) along
                // both diagonals.
                canvas.drawLine(px(16f), py(15f), px(19.6f), py(18.6f), checkPaint)
                canvas.drawLine(px(19.6f), py(15f), px(16f), py(18.6f), checkPaint)
                fillPaint.color = tintColor
            }
            CarbonGlyph.TEXT_BOX -> {
                // Frame with a letter-A shape inside: two strokes meeting at (12, 7.8) and a
                // crossbar at y 13.6.
                tmpRect.set(px(4f), py(4.5f), px(20f), py(19.5f))
                canvas.drawRoundRect(tmpRect, 1.8f * s, 1.8f * s, strokePaint)
                canvas.drawLine(px(8.5f), py(16.2f), px(12f), py(7.8f), strokePaint)
                canvas.drawLine(px(15.5f), py(16.2f), px(12f), py(7.8f), strokePaint)
                canvas.drawLine(px(9.7f), py(13.6f), px(14.3f), py(13.6f), strokePaint)
            }
            CarbonGlyph.ALIGN_LEFT -> {
                canvas.drawLine(px(4.5f), py(6.5f), px(19.5f), py(6.5f), strokePaint)
                canvas.drawLine(px(4.5f), py(10.5f), px(14.5f), py(10.5f), strokePaint)
                canvas.drawLine(px(4.5f), py(14.5f), px(19.5f), py(14.5f), strokePaint)
                canvas.drawLine(px(4.5f), py(18.5f), px(13.5f), py(18.5f), strokePaint)
            }
            CarbonGlyph.ALIGN_CENTER -> {
                canvas.drawLine(px(4.5f), py(6.5f), px(19.5f), py(6.5f), strokePaint)
                // The short lines are centred on x = 12: from 7 to 17 and from 7.5 to 16.5.
                canvas.drawLine(px(7f), py(10.5f), px(17f), py(10.5f), strokePaint)
                canvas.drawLine(px(4.5f), py(14.5f), px(19.5f), py(14.5f), strokePaint)
                canvas.drawLine(px(7.5f), py(18.5f), px(16.5f), py(18.5f), strokePaint)
            }
            CarbonGlyph.ALIGN_RIGHT -> {
                canvas.drawLine(px(4.5f), py(6.5f), px(19.5f), py(6.5f), strokePaint)
                // The short lines all end at x 19.5, the right edge of the full lines.
                canvas.drawLine(px(9.5f), py(10.5f), px(19.5f), py(10.5f), strokePaint)
                canvas.drawLine(px(4.5f), py(14.5f), px(19.5f), py(14.5f), strokePaint)
                canvas.drawLine(px(10.5f), py(18.5f), px(19.5f), py(18.5f), strokePaint)
            }
            CarbonGlyph.LIST_BULLET -> {
                // Three solid bullets at x 5.8, with lines starting at x 9.5 on the same rows, 5
                // units apart.
                val r = 1.3f * s
                canvas.drawCircle(px(5.8f), py(7f), r, fillPaint)
                canvas.drawCircle(px(5.8f), py(12f), r, fillPaint)
                canvas.drawCircle(px(5.8f), py(17f), r, fillPaint)
                canvas.drawLine(px(9.5f), py(7f), px(19.5f), py(7f), strokePaint)
                canvas.drawLine(px(9.5f), py(12f), px(19.5f), py(12f), strokePaint)
                canvas.drawLine(px(9.5f), py(17f), px(19.5f), py(17f), strokePaint)
            }
            CarbonGlyph.TABLE_GRID -> {
                // Frame divided by two horizontal and two vertical lines into a 3 by 3 grid of
                // roughly equal cells.
                tmpRect.set(px(4f), py(5f), px(20f), py(19f))
                canvas.drawRoundRect(tmpRect, 1.5f * s, 1.5f * s, strokePaint)
                canvas.drawLine(px(4f), py(10f), px(20f), py(10f), strokePaint)
                canvas.drawLine(px(4f), py(14.5f), px(20f), py(14.5f), strokePaint)
                canvas.drawLine(px(9.5f), py(5f), px(9.5f), py(19f), strokePaint)
                canvas.drawLine(px(14.8f), py(5f), px(14.8f), py(19f), strokePaint)
            }
            CarbonGlyph.PARA_ADD -> {
                // Three text lines of shrinking length, then a plus centred at (17.5, 16.5) with
                // arms 3 units long.
                canvas.drawLine(px(4.5f), py(7f), px(17.5f), py(7f), strokePaint)
                canvas.drawLine(px(4.5f), py(11.5f), px(14.5f), py(11.5f), strokePaint)
                canvas.drawLine(px(4.5f), py(16f), px(12f), py(16f), strokePaint)
                canvas.drawLine(px(17.5f), py(13.5f), px(17.5f), py(19.5f), strokePaint)
                canvas.drawLine(px(14.5f), py(16.5f), px(20.5f), py(16.5f), strokePaint)
            }
            CarbonGlyph.NOTES_DOC -> {
                // Page outline with three lines, the last one shorter; the frame matches the one
                // in EXPORT_PDF.
                tmpRect.set(px(5f), py(4f), px(19f), py(20f))
                canvas.drawRoundRect(tmpRect, 1.8f * s, 1.8f * s, strokePaint)
                canvas.drawLine(px(8f), py(9f), px(16f), py(9f), strokePaint)
                canvas.drawLine(px(8f), py(12.8f), px(16f), py(12.8f), strokePaint)
                canvas.drawLine(px(8f), py(16.5f), px(13f), py(16.5f), strokePaint)
            }
            CarbonGlyph.MOBILE_VIEW -> {
                // Phone body 10 units wide and 17 tall, with a short line near its bottom edge.
                tmpRect.set(px(7f), py(3.5f), px(17f), py(20.5f))
                canvas.drawRoundRect(tmpRect, 2f * s, 2f * s, strokePaint)
                canvas.drawLine(px(10.5f), py(17.8f), px(13.5f), py(17.8f), strokePaint)
            }
            CarbonGlyph.PEN_DRAW -> {
                tmpPath.reset()
                // Closed pen shape like EDIT_PEN with slightly different points. The extra line
                // from (13.4, 7.2) to (16.8, 10.6) runs parallel to the short end at (15.6,
                // 5)-(19, 8.4).
                tmpPath.moveTo(px(4.5f), py(19.5f))
                tmpPath.lineTo(px(9f), py(18.4f))
                tmpPath.lineTo(px(19f), py(8.4f))
                tmpPath.lineTo(px(15.6f), py(5f))
                tmpPath.lineTo(px(5.6f), py(15f))
                tmpPath.close()
                canvas.drawPath(tmpPath, strokePaint)
                canvas.drawLine(px(13.4f), py(7.2f), px(16.8f), py(10.6f), strokePaint)
            }
            CarbonGlyph.HIGHLIGHTER -> {
                tmpPath.reset()
                // Closed, tilted rectangle for the marker, with a base line at y 19.5 beneath it.
                tmpPath.moveTo(px(14.5f), py(4.5f))
                tmpPath.lineTo(px(19.5f), py(9.5f))
                tmpPath.lineTo(px(11f), py(18f))
                tmpPath.lineTo(px(6f), py(13f))
                tmpPath.close()
                canvas.drawPath(tmpPath, strokePaint)
                canvas.drawLine(px(4.5f), py(19.5f), px(18.5f), py(19.5f), strokePaint)
            }
            CarbonGlyph.ERASER -> {
                tmpPath.reset()
                // Five-sided closed eraser body, a stroke across it at 45 degrees, and a floor
                // line at y 19.5.
                tmpPath.moveTo(px(14f), py(5f))
                tmpPath.lineTo(px(19.5f), py(10.5f))
                tmpPath.lineTo(px(11.5f), py(18.5f))
                tmpPath.lineTo(px(7f), py(18.5f))
                tmpPath.lineTo(px(4.5f), py(16f))
                tmpPath.close()
                canvas.drawPath(tmpPath, strokePaint)
                canvas.drawLine(px(9.5f), py(10f), px(14.5f), py(15f), strokePaint)
                canvas.drawLine(px(6.5f), py(19.5f), px(19.5f), py(19.5f), strokePaint)
            }
            CarbonGlyph.FORMULA_SIGMA -> {
                tmpPath.reset()
                // Open path, not closed: the top bar is drawn right to left, the diagonals go in
                // to (13, 12) and back out, and the bottom bar finishes it.
                tmpPath.moveTo(px(17.5f), py(5.5f))
                tmpPath.lineTo(px(6.5f), py(5.5f))
                tmpPath.lineTo(px(13f), py(12f))
                tmpPath.lineTo(px(6.5f), py(18.5f))
                tmpPath.lineTo(px(17.5f), py(18.5f))
                canvas.drawPath(tmpPath, strokePaint)
            }
            CarbonGlyph.SHEET_ADD -> {
                // Sheet with a header-row line and a column line, then a fixed-colour badge disc
                // at the lower right with a white plus on it. The tint is put back on fillPaint
                // afterwards, as in SLIDE_ADD.
                tmpRect.set(px(4f), py(4.5f), px(17.5f), py(18.5f))
                canvas.drawRoundRect(tmpRect, 1.8f * s, 1.8f * s, strokePaint)
                canvas.drawLine(px(4f), py(9.5f), px(17.5f), py(9.5f), strokePaint)
                canvas.drawLine(px(10.5f), py(4.5f), px(10.5f), py(18.5f), strokePaint)
                fillPaint.color = CarbonColors.withAlpha(0xFF16A34A.toInt(), drawAlpha / 255f)
                canvas.drawCircle(px(17.8f), py(17.2f), 4f * s, fillPaint)
                checkPaint.strokeWidth = (1.8f * s).coerceAtLeast(1.5f)
                canvas.drawLine(px(17.8f), py(15f), px(17.8f), py(19.4f), checkPaint)
                canvas.drawLine(px(15.6f), py(17.2f), px(20f), py(17.2f), checkPaint)
                fillPaint.color = tintColor
            }
            CarbonGlyph.KEYBOARD_123 -> {
                // Keyboard outline with three solid keys in a row at y 10 and a space-bar line at
                // y 14.5.
                tmpRect.set(px(3.5f), py(6f), px(20.5f), py(18f))
                canvas.drawRoundRect(tmpRect, 1.8f * s, 1.8f * s, strokePaint)
                val r = 1f * s
                canvas.drawCircle(px(7.5f), py(10f), r, fillPaint)
                canvas.drawCircle(px(12f), py(10f), r, fillPaint)
                canvas.drawCircle(px(16.5f), py(10f), r, fillPaint)
                canvas.drawLine(px(8f), py(14.5f), px(16f), py(14.5f), strokePaint)
            }
            CarbonGlyph.TRASH_CLEAR -> {
                // A lid line and handle, then an open path for the can whose sides taper from x
                // 6.8–17.2 at the top to x 8–16 at the bottom, and two inner ribs.
                canvas.drawLine(px(5f), py(7f), px(19f), py(7f), strokePaint)
                canvas.drawLine(px(9.5f), py(4.5f), px(14.5f), py(4.5f), strokePaint)
                tmpPath.reset(); tmpPath.moveTo(px(6.8f), py(7f)); tmpPath.lineTo(px(8f), py(19.2f)); tmpPath.lineTo(px(16f), py(19.2f)); tmpPath.lineTo(px(17.2f), py(7f)); canvas.drawPath(tmpPath, strokePaint)
                canvas.drawLine(px(10.5f), py(10.5f), px(10.5f), py(16f), strokePaint)
                canvas.drawLine(px(13.5f), py(10.5f), px(13.5f), py(16f), strokePaint)
            }
            CarbonGlyph.EXPORT_PDF -> {
                // Page outline with a downward arrow inside; the head meets at (12, 15.8), just
                // below the shaft end at 15.5.
                tmpRect.set(px(5f), py(4f), px(19f), py(20f))
                canvas.drawRoundRect(tmpRect, 1.8f * s, 1.8f * s, strokePaint)
                canvas.drawLine(px(12f), py(8.5f), px(12f), py(15.5f), strokePaint)
                canvas.drawLine(px(9f), py(12.8f), px(12f), py(15.8f), strokePaint)
                canvas.drawLine(px(15f), py(12.8f), px(12f), py(15.8f), strokePaint)
            }
            CarbonGlyph.REPORT_BUG -> {
                // Closed warning triangle with an exclamation mark: a stroke from y 9.5 to y 13.8
                // and a solid dot of radius 1.1 at y 16.6.
                tmpPath.reset(); tmpPath.moveTo(px(12f), py(4f)); tmpPath.lineTo(px(20.2f), py(19f)); tmpPath.lineTo(px(3.8f), py(19f)); tmpPath.close(); canvas.drawPath(tmpPath, strokePaint)
                canvas.drawLine(px(12f), py(9.5f), px(12f), py(13.8f), strokePaint)
                canvas.drawCircle(px(12f), py(16.6f), 1.1f * s, fillPaint)
            }
        }
    }

    /**
     * Records the alpha for the next draw, which multiplies it with the tint's own alpha when it
     * sets the paint colours. The values written to the paints here are replaced at that point.
     * Drawable callers pass values from 0 to 255.
     */
    override fun setAlpha(alpha: Int) {
        drawAlpha = alpha
        strokePaint.alpha = alpha
        fillPaint.alpha = alpha
    }

    /**
     * Passes the filter to the two tinted paints; shapes drawn with holePaint or checkPaint do not
     * receive it.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        strokePaint.colorFilter = colorFilter
        fillPaint.colorFilter = colorFilter
    }

    /**
     * Reports TRANSLUCENT, since the glyph covers only part of its bounds and has anti-aliased
     * edges.
     */
    @Deprecated("Deprecated in Android View API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
