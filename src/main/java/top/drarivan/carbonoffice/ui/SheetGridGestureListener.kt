/*
 * Turns taps, long presses, double taps, drags and flings on the sheet grid into selection, zoom
 * and scroll changes. It reads and writes the grid's zoom and scroll fields directly and calls
 * clampScroll after each change. The zoom paths take a focal point in logical coordinates at 100%
 * zoom, keep it fixed on screen, and treat frozen rows and columns as a special case. Drags and
 * flings feed the grid's scroller and scroll positions.
 */
package top.drarivan.carbonoffice.ui

import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import kotlin.math.roundToInt

class SheetGridGestureListener(
    private val grid: CarbonSheetViewerActivity.SheetGridView,
    private val activity: CarbonSheetViewerActivity
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean {
        // Stops any fling still running so the grid holds still under a new touch; returning true
        // lets the detector deliver the rest of the gesture.
        if (!grid.scroller.isFinished) grid.scroller.forceFinished(true)
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return grid.handleCellTap(e.x, e.y, false)
    }

    override fun onLongPress(e: MotionEvent) {
        // Long press selects only in editable mode and only when the point hits a cell;
        // screenToCell writes the visual row and column into tmpCellCoords.
        if (activity.isEditMode && !activity.isLockedReadOnly && grid.screenToCell(e.x, e.y, grid.tmpCellCoords)) {
            // A negative result means the visual row has no data row behind it, so nothing is
            // selected.
            val realRow = grid.dataRowForVisual(grid.tmpCellCoords[0])
            if (realRow >= 0) {
                val col = grid.tmpCellCoords[1]
                
                // セル選択時: 結合セルの左上に補正
                val (startRow, startCol) = if (grid.viewRowMap == null) {
                    // With no view row map, a cell inside a merged range is moved to the range's
                    // top-left corner; otherwise the visual-aware lookup is used.
                    val merge = grid.findMergeContaining(realRow, col)
                    if (merge != null) merge[0] to merge[1] else realRow to col
                } else {
                    val merge = grid.findSafeMergeForVisual(realRow, col)
                    if (merge != null) merge[0] to merge[1] else realRow to col
                }
                
                activity.setSingleSelection(startRow, startCol)
                activity.hasUserSelectedCell = true
                // Marks the selection as started by a long press, so a later drag can extend it as
                // a range.
                grid.isDraggingRangeFromLongPress = true
                
                // バイブ
                grid.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                
                // スクロールを親ビューに流さないようにする
                grid.parent?.requestDisallowInterceptTouchEvent(true)
                // The formula bar is refreshed from the new selection before the redraw.
                activity.updateFormulaBarFromSelection()
                grid.invalidate()
            }
        }
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        // In editable mode a double tap is handled as a tap with the double-tap flag set, so it
        // never zooms.
        if (activity.isEditMode && !activity.isLockedReadOnly) return grid.handleCellTap(e.x, e.y, true)

        // In read mode a double tap on the column header band, right of the row header, is handled
        // as a single tap instead of a zoom.
        if (e.y <= grid.colHeaderH() && e.x > grid.rowHeaderW()) {
            return grid.handleCellTap(e.x, e.y, false)
        }

        val oldZoom = grid.zoom
        // Toggles between the fitted zoom and an enlarged one. Example: with fittedReadZoom 1.0
        // and zoom 1.0, 1.0 is not above 1.18, so the target is max(1.65, 1.35) = 1.65; a second
        // double tap sees 1.65 > 1.18 and goes back to 1.0.
        val baseZoom = if (grid.zoom > grid.fittedReadZoom + 0.18f) grid.fittedReadZoom else (grid.fittedReadZoom * 1.65f).coerceAtLeast(1.35f)
        val targetZoom = baseZoom.coerceIn(0.45f, 3.0f)

        val headerW = grid.rowHeaderW()
        val headerH = grid.colHeaderH()
        val viewW = (grid.width - headerW).coerceAtLeast(1f)
        val viewH = (grid.height - headerH).coerceAtLeast(1f)
        // Refreshes effFreezeColsCache and effFreezeRowsCache for the current viewport before they
        // are used below.
        grid.computeEffectiveFreeze(viewW, viewH)

        val frozenColsWidth = if (grid.effFreezeColsCache > 0) grid.colLeftPx(grid.effFreezeColsCache) else 0f
        val frozenLeftX = frozenColsWidth + headerW
        val frozenRowsHeight = if (grid.effFreezeRowsCache > 0) grid.rowTopPx(grid.effFreezeRowsCache) else 0f
        val frozenTopY = frozenRowsHeight + headerH

        // 論理座標（ズーム100%のピクセル）として計算
        val logX = (e.x - headerW + grid.scrollXPos) / oldZoom
        // Example: headerW 40, e.x 140, scrollXPos 0, oldZoom 1 give logX 100; at zoom 2 the new
        // scrollXPos is 200 − 100 = 100, so logical x 100 stays under the finger.
        val logY = (e.y - headerH + grid.scrollYPos) / oldZoom

        // 新しいズームレベルで表示を行うための補正（固定領域であればスクロール位置をズーム率に合わせて拡大・縮小）
        val scaleChange = targetZoom / oldZoom
        grid.zoom = targetZoom

        // A tap inside the frozen columns only scales the scroll offset, because frozen content
        // does not move with scrollXPos.
        grid.scrollXPos = if (grid.effFreezeColsCache > 0 && e.x < frozenLeftX) {
            grid.scrollXPos * scaleChange
        } else {
            (logX * grid.zoom) - (e.x - headerW)
        }

        grid.scrollYPos = if (grid.effFreezeRowsCache > 0 && e.y < frozenTopY) {
            grid.scrollYPos * scaleChange
        } else {
            (logY * grid.zoom) - (e.y - headerH)
        }
        
        // The new offsets can fall outside the scrollable range at the new zoom, so they are
        // clamped before redrawing.
        grid.clampScroll()
        grid.invalidate()
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
        // The detector's distances are previous minus current position, so adding them moves the
        // content with the finger.
        grid.scrollXPos += dx; grid.scrollYPos += dy; grid.clampScroll()
        grid.invalidate()
        // Scrolling can bring cells into view that are not loaded yet, so the grid is asked to
        // fetch more.
        grid.maybeFetchMoreCells()
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
        // Velocities are negated because scroll offsets grow opposite to finger motion; the fling
        // is bounded to 0 through the current maximum scroll on each axis.
        grid.scroller.fling(grid.scrollXPos.roundToInt(), grid.scrollYPos.roundToInt(), (-vx).roundToInt(), (-vy).roundToInt(), 0, grid.maxScrollX().roundToInt(), 0, grid.maxScrollY().roundToInt())
        grid.postInvalidateOnAnimation()
        return true
    }
}
