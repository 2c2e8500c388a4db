/*
 * Turns taps, long presses, double taps, drags and flings on the page canvas into canvas state
 * changes and callbacks. Every handler first returns when there are no pages or the view has no
 * size, and most also give way to an active pinch or thumb drag. Drag, fling and double tap cancel
 * any fling, zoom animation and pending high-res render before moving the viewport. Double tap
 * only fills the canvas zoom fields and posts zoomAnimRunnable, which does the actual zooming.
 */
package top.drarivan.carbonoffice.ui

import android.os.SystemClock
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.roundToInt

internal class DocPageCanvasGestureListener(
    private val canvas: CarbonDocViewerActivity.DocPageCanvasView
) : GestureDetector.SimpleOnGestureListener() {

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        if (canvas.totalPages <= 0 || canvas.width <= 0 || canvas.height <= 0) return false
        if (canvas.scaleDetector.isInProgress || canvas.isDraggingThumb) return false
        // mapScreenToPageNorm gives null off the pages; otherwise its three parts go to
        // onSingleTapPage.
        val hit = canvas.mapScreenToPageNorm(e.x, e.y)
        if (hit != null) {
            canvas.onSingleTapPage.invoke(hit.first, hit.second, hit.third)
            return true
        }
        canvas.onTapOutsidePages.invoke()
        return false
    }

    /**
     * Returning true on down lets GestureDetector go on to deliver scroll, fling and tap events.
     */
    override fun onDown(e: MotionEvent): Boolean = true

    override fun onLongPress(e: MotionEvent) {
        if (canvas.totalPages <= 0 || canvas.width <= 0 || canvas.height <= 0) return
        if (canvas.scaleDetector.isInProgress || canvas.isDraggingThumb || canvas.isZoomAnimating) return
        val hit = canvas.mapScreenToPageNorm(e.x, e.y)
        if (hit != null) {
            canvas.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            canvas.onLongPressPage.invoke(hit.first, hit.second, hit.third)
        }
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (canvas.totalPages <= 0 || canvas.width <= 0 || canvas.height <= 0) return false
        canvas.stopFling()
        canvas.stopZoomAnim()
        canvas.cancelPendingHiResRender()
        val oldScale = canvas.userScale
        // Toggle: above 1.15 the zoom goes back to 1, otherwise to 2.2.
        val targetScale = if (oldScale > 1.15f) 1f else 2.2f
        canvas.zoomStartScale = oldScale
        canvas.zoomTargetScale = targetScale
        canvas.zoomFocusX = e.x
        canvas.zoomFocusY = e.y
        // Document point under the finger at the old scale, which the animation keeps under the
        // focus. For example, x 100 with scroll 300 at scale 2 gives 200.
        canvas.zoomDocX = (e.x + canvas.scrollOffsetX) / oldScale
        canvas.zoomDocY = (e.y + canvas.scrollOffsetY) / oldScale
        canvas.zoomAnimStartMs = SystemClock.uptimeMillis()
        canvas.isZoomAnimating = true
        canvas.postOnAnimation(canvas.zoomAnimRunnable)
        return true
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        dx: Float,
        dy: Float
    ): Boolean {
        if (canvas.totalPages <= 0 || canvas.width <= 0 || canvas.height <= 0) return false
        if (canvas.scaleDetector.isInProgress || e2.pointerCount > 1 || canvas.isDraggingThumb) return false
        // Drags within 80 ms of a pinch ending are ignored, so fingers lifting after a pinch do
        // not jump the view.
        if (SystemClock.uptimeMillis() - canvas.lastScaleEndTimeMs < 80L) return false
        canvas.stopFling()
        canvas.stopZoomAnim()
        canvas.cancelPendingHiResRender()
        // At about 1x, horizontal scroll is pinned to 0.
        if (canvas.userScale > 1.02f) {
            canvas.scrollOffsetX += dx
        } else {
            canvas.scrollOffsetX = 0f
        }
        canvas.scrollOffsetY += dy
        canvas.clampScroll()
        canvas.updateCurrentPageFromScroll()
        if (abs(dy) > 0.5f && canvas.canVerticalScroll()) {
            canvas.showThumb(scheduleFade = false, immediateFade = false)
        }
        canvas.onViewportChanged.invoke()
        canvas.invalidate()
        return true
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        if (canvas.totalPages <= 0 || canvas.width <= 0 || canvas.height <= 0) return false
        if (canvas.scaleDetector.isInProgress || e2.pointerCount > 1 || canvas.isDraggingThumb) return false
        // Flings use a longer 140 ms window after a pinch ends.
        if (SystemClock.uptimeMillis() - canvas.lastScaleEndTimeMs < 140L) return false
        val (minSx, maxSx) = canvas.minScrollX().roundToInt() to canvas.maxScrollX().roundToInt()
        val (minSy, maxSy) = canvas.minScrollY().roundToInt() to canvas.maxScrollY().roundToInt()
        // Finger velocity is negated to give scroll-offset velocity, and the horizontal part is
        // kept only when zoomed in.
        val startVx = if (canvas.userScale > 1.02f) -velocityX.roundToInt() else 0
        val startVy = -velocityY.roundToInt()
        canvas.stopFling()
        canvas.stopZoomAnim()
        canvas.cancelPendingHiResRender()
        canvas.scroller.fling(
            canvas.scrollOffsetX.roundToInt(),
            canvas.scrollOffsetY.roundToInt(),
            startVx,
            startVy,
            minSx,
            maxSx,
            minSy,
            maxSy
        )
        // The scroller can be finished right after fling(), so the end-of-motion work then runs
        // immediately.
        if (!canvas.scroller.isFinished) {
            if (canvas.canVerticalScroll()) canvas.showThumb(scheduleFade = false, immediateFade = false)
            canvas.postOnAnimation(canvas.flingRunnable)
        } else {
            canvas.scheduleThumbFadeOut()
            canvas.scheduleHiResRenderIfNeeded()
        }
        return true
    }
}
