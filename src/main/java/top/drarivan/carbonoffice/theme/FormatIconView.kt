/*
 * Draws a square file-type tile centred in whatever box the view gets. onDraw takes the colour and
 * glyph from the format's category unless the custom values override them, fills a rounded square,
 * then draws a vector glyph inside it. Every property setter invalidates, so changing any of them
 * redraws the view.
 */
package top.drarivan.carbonoffice.theme

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import top.drarivan.carbonoffice.model.CarbonCategory
import top.drarivan.carbonoffice.model.CarbonFormat

/**
 * Rounded tile with the glyph of a file's kind. Solid style fills the tile with the kind's colour
 * and draws the glyph in white; otherwise the tile is a faint tint and the glyph takes the colour.
 * customColor and customGlyph, when set, take the place of the format's.
 */
class FormatIconView(context: Context) : View(context) {
    var solidStyle: Boolean = false
        set(value) { field = value; invalidate() }
    var customColor: Int? = null
        set(value) { field = value; invalidate() }
    var customGlyph: CarbonGlyph? = null
        set(value) { field = value; invalidate() }
    var format: CarbonFormat = CarbonFormat.UNKNOWN
        set(value) { field = value; invalidate() }

    private val tilePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        // The tile uses the shorter side, so a 120×80 view gets an 80 px square centred
        // horizontally, 20 px from each side.
        val size = minOf(width, height).toFloat()
        if (size <= 0f) return
        val color = customColor ?: colorOf(format.category)
        rect.set((width - size) / 2f, (height - size) / 2f, (width + size) / 2f, (height + size) / 2f)
        tilePaint.color = if (solidStyle) color else CarbonColors.withAlpha(color, 0.16f)
        // The corner radius is 26% of the side; for an 80 px tile that is 20.8 px.
        canvas.drawRoundRect(rect, size * 0.26f, size * 0.26f, tilePaint)
        // The glyph is sized to 60% of the tile. A new vector drawable with the chosen tint is
        // built on every draw.
        val glyphPx = (size * 0.6f).toInt()
        val drawable = CarbonVectorDrawable(customGlyph ?: glyphOf(format.category), if (solidStyle) Color.WHITE else color, glyphPx)
        val left = (width - glyphPx) / 2
        val top = (height - glyphPx) / 2
        drawable.setBounds(left, top, left + glyphPx, top + glyphPx)
        drawable.draw(canvas)
    }

    private fun colorOf(category: CarbonCategory): Int = when (category) {
        CarbonCategory.PDF -> 0xFFE5484D.toInt()
        CarbonCategory.WORD -> 0xFF2F6FEB.toInt()
        CarbonCategory.EXCEL -> 0xFF1E9E5A.toInt()
        CarbonCategory.PPT -> 0xFFE8772E.toInt()
        CarbonCategory.IMAGE -> 0xFF8E5CE6.toInt()
        CarbonCategory.TXT, CarbonCategory.ALL -> 0xFF6B7A90.toInt()
    }

    /**
     * WORD, TXT and ALL share the lines glyph. Only WORD's blue tile sets it apart from the other
     * two, which are both grey.
     */
    private fun glyphOf(category: CarbonCategory): CarbonGlyph = when (category) {
        CarbonCategory.PDF -> CarbonGlyph.PDF_BADGE
        CarbonCategory.EXCEL -> CarbonGlyph.SHEET_BARS
        CarbonCategory.PPT -> CarbonGlyph.SLIDE_PIE
        CarbonCategory.IMAGE -> CarbonGlyph.IMAGE_BADGE
        CarbonCategory.WORD, CarbonCategory.TXT, CarbonCategory.ALL -> CarbonGlyph.DOC_LINES
    }
}
