/*
 * Runs the double-tap zoom animation. Each frame eases userScale from zoomStartScale to
 * zoomTargetScale over zoomAnimDurationMs and recomputes the scroll so zoomDocX/Y stays under
 * zoomFocusX/Y.
 */
package top.drarivan.carbonoffice.ui

import android.os.SystemClock

internal class DocPageCanvasZoomAnimRunnable(
    private val canvas: CarbonDocViewerActivity.DocPageCanvasView
) : Runnable {
    override fun run() {
        if (!canvas.isZoomAnimating) return
        val elapsed = (SystemClock.uptimeMillis() - canvas.zoomAnimStartMs).coerceAtLeast(0L)
        val rawT = (elapsed.toFloat() / canvas.zoomAnimDurationMs.toFloat()).coerceIn(0f, 1f)
        // Cubic ease-out: at rawT 0.5 the eased value is 0.875, so most of the change happens
        // early.
        val eased = 1f - (1f - rawT).let { it * it * it }
        val nextScale =
            canvas.zoomStartScale + (canvas.zoomTargetScale - canvas.zoomStartScale) * eased
        canvas.userScale = nextScale
        canvas.scrollOffsetX =
            if (nextScale <= 1.001f) 0f else (canvas.zoomDocX * nextScale - canvas.zoomFocusX)
        canvas.scrollOffsetY = (canvas.zoomDocY * nextScale - canvas.zoomFocusY)
        canvas.clampScroll()
        canvas.updateCurrentPageFromScroll()
        canvas.updateZoomBadge()
        canvas.onViewportChanged.invoke()
        canvas.invalidate()
        if (rawT < 1f) {
            canvas.postOnAnimation(this)
        } else {
            // The last frame clears the flag, then requests the high-res render and, if the view
            // can scroll vertically, the thumb fade.
            canvas.isZoomAnimating = false
            canvas.scheduleHiResRenderIfNeeded()
            if (canvas.canVerticalScroll()) canvas.scheduleThumbFadeOut()
        }
    }
}
