/*
 * Applies pinch zoom to the PDF canvas, keeping userScale between 1.0 and 5.0 and the content
 * under the pinch focus fixed. onScaleBegin stops competing motion and records the focus. onScale
 * converts the previous focus into content coordinates and rebuilds the scroll offsets from it.
 * onScaleEnd stamps lastScaleEndTimeMs, which the gesture listener uses to ignore scroll and fling
 * right after a pinch.
 */
package top.drarivan.carbonoffice.ui

import android.os.SystemClock
import android.view.ScaleGestureDetector
import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.PdfPageCanvasView
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

class PdfPageCanvasScaleListener(
    private val canvasView: PdfPageCanvasView,
    private val activity: CarbonPdfViewerActivity
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        canvasView.stopFling()
        canvasView.stopZoomAnimation()
        activity.cancelHiResDebounce()
        canvasView.scaleLastFocusX = detector.focusX
        canvasView.scaleLastFocusY = detector.focusY
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val factor = detector.scaleFactor
        // A non-finite or nonpositive factor is ignored so that the scale and offsets cannot
        // become NaN or flip sign.
        if (!factor.isFinite() || factor <= 0f) return false
        val oldScale = canvasView.userScale
        val newScale = (oldScale * factor).coerceIn(1.0f, 5.0f)
        val focusX = detector.focusX
        val focusY = detector.focusY
        // For example, focus 100, scroll 300 and scale 2 give content point 200. At scale 3 with
        // the focus moved to 120, the new scroll is 600−120=480, which keeps that point under the
        // fingers and also pans with them.
        val contentX = (canvasView.scaleLastFocusX + canvasView.scrollOffsetX) / oldScale
        val contentY = (canvasView.scaleLastFocusY + canvasView.scrollOffsetY) / oldScale
        canvasView.userScale = newScale
        // At base zoom, vertical mode pins x to 0 and horizontal mode pins y to 0, matching
        // onScroll.
        canvasView.scrollOffsetX = if (canvasView.horizontalPageMode || newScale > 1.001f) {
            contentX * newScale - focusX
        } else {
            0f
        }
        canvasView.scrollOffsetY = if (canvasView.horizontalPageMode && newScale <= 1.001f) {
            0f
        } else {
            contentY * newScale - focusY
        }
        canvasView.scaleLastFocusX = focusX
        canvasView.scaleLastFocusY = focusY
        canvasView.twoFingerLastMidX = focusX
        canvasView.twoFingerLastMidY = focusY
        canvasView.clampScroll()
        canvasView.updateCurrentPageFromScroll()
        canvasView.showFastScrollThumb(false)
        activity.repositionSelectionActionBar()
        canvasView.invalidate()
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        canvasView.lastScaleEndTimeMs = SystemClock.uptimeMillis()
        // Horizontal mode back at base zoom snaps to the current page, and any other case settles
        // the scroll instead.
        if (canvasView.horizontalPageMode &&
            canvasView.userScale <= 1.02f &&
            canvasView.totalPages > 0 &&
            canvasView.width > 0
        ) {
            canvasView.smoothSnapToHorizontalPage(
                activity.currentPage.coerceIn(0, canvasView.totalPages - 1)
            )
        } else {
            canvasView.onScrollSettled()
        }
        // The zoom buttons get the scale as a percentage, so 1.5 becomes 150, but only in annotate
        // mode on the "Ver" tab.
        if (activity.annotateMode && activity.activeRibbonTab == "Ver") {
            activity.updateZoomButtonsState((canvasView.userScale * 100).roundToInt())
        }
    }
}
