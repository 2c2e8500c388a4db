/*
 * Applies pinch zoom to the page canvas, keeping the document point under the pinch focus fixed
 * while the scale stays between 1 and 4. onScaleEnd records lastScaleEndTimeMs, which the gesture
 * listener uses to ignore drags and flings just after a pinch.
 */
package top.drarivan.carbonoffice.ui

import android.os.SystemClock
import android.view.ScaleGestureDetector
import kotlin.math.abs

internal class DocPageCanvasScaleListener(
    private val canvas: CarbonDocViewerActivity.DocPageCanvasView
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        canvas.stopFling()
        canvas.stopZoomAnim()
        canvas.cancelPendingHiResRender()
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val factor = detector.scaleFactor
        // NaN, infinite or non-positive factors are rejected.
        if (!factor.isFinite() || factor <= 0f) return false
        val oldScale = canvas.userScale
        val newScale = (oldScale * factor).coerceIn(1f, 4f)
        if (abs(newScale - oldScale) <= 0.0001f) return true
        val focusX = detector.focusX
        val focusY = detector.focusY
        // With scroll 200, focus 100 and scale 2, the anchor is 150. At scale 3 the new offset is
        // 350, so 150 stays under the focus.
        val anchorDocX = (canvas.scrollOffsetX + focusX) / oldScale
        val anchorDocY = (canvas.scrollOffsetY + focusY) / oldScale
        canvas.userScale = newScale
        canvas.scrollOffsetX = if (newScale <= 1.001f) 0f else (anchorDocX * newScale - focusX)
        canvas.scrollOffsetY = (anchorDocY * newScale - focusY)
        canvas.clampScroll()
        canvas.updateCurrentPageFromScroll()
        canvas.updateZoomBadge()
        canvas.onViewportChanged.invoke()
        canvas.invalidate()
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        canvas.lastScaleEndTimeMs = SystemClock.uptimeMillis()
        canvas.scheduleHiResRenderIfNeeded()
        if (canvas.canVerticalScroll()) canvas.scheduleThumbFadeOut()
    }
}
