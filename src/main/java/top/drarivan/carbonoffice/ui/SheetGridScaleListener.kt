/*
 * Applies pinch zoom to the sheet grid within 0.45 to 3.0. It keeps the logical point under the
 * pinch focus fixed, and only scales the scroll offset when the focus lies over frozen rows or
 * columns.
 */
package top.drarivan.carbonoffice.ui

import android.view.ScaleGestureDetector

class SheetGridScaleListener(
    private val grid: CarbonSheetViewerActivity.SheetGridView
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val oldZoom = grid.zoom
        val targetZoom = (grid.zoom * detector.scaleFactor).coerceIn(0.45f, 3.0f)

        // Once zoom sits at a limit, further pinching in that direction changes nothing, so all
        // the work below is skipped.
        if (targetZoom == oldZoom) return true

        val headerW = grid.rowHeaderW()
        val headerH = grid.colHeaderH()
        val viewW = (grid.width - headerW).coerceAtLeast(1f)
        val viewH = (grid.height - headerH).coerceAtLeast(1f)
        // Frozen sizes depend on the viewport, so the caches are refreshed before frozenLeftX and
        // frozenTopY are derived from them.
        grid.computeEffectiveFreeze(viewW, viewH)

        val frozenColsWidth = if (grid.effFreezeColsCache > 0) grid.colLeftPx(grid.effFreezeColsCache) else 0f
        val frozenLeftX = frozenColsWidth + headerW
        val frozenRowsHeight = if (grid.effFreezeRowsCache > 0) grid.rowTopPx(grid.effFreezeRowsCache) else 0f
        val frozenTopY = frozenRowsHeight + headerH

        // 論理座標（ズーム100%のピクセル）として計算
        val logX = (detector.focusX - headerW + grid.scrollXPos) / oldZoom
        val logY = (detector.focusY - headerH + grid.scrollYPos) / oldZoom

        // 新しいズームレベルで表示を行うための補正（固定領域であればスクロール位置をズーム率に合わせて拡大・縮小）
        val scaleChange = targetZoom / oldZoom
        grid.zoom = targetZoom

        grid.scrollXPos = if (grid.effFreezeColsCache > 0 && detector.focusX < frozenLeftX) {
            grid.scrollXPos * scaleChange
        } else {
            (logX * grid.zoom) - (detector.focusX - headerW)
        }

        grid.scrollYPos = if (grid.effFreezeRowsCache > 0 && detector.focusY < frozenTopY) {
            grid.scrollYPos * scaleChange
        } else {
            (logY * grid.zoom) - (detector.focusY - headerH)
        }
        
        grid.clampScroll()
        grid.invalidate()
        // Zooming out can reveal cells that are not loaded, so more are requested after the
        // redraw.
        grid.maybeFetchMoreCells()
        return true
    }
}
