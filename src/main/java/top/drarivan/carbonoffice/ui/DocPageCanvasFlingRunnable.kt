/*
 * Advances one fling frame by copying the scroller's position into the canvas offsets, clamping,
 * updating the page and viewport, and reposting until the scroller finishes. When it finishes, or
 * if no fling was running, it schedules the thumb fade-out and a high-resolution render.
 */
package top.drarivan.carbonoffice.ui

internal class DocPageCanvasFlingRunnable(
    private val canvas: CarbonDocViewerActivity.DocPageCanvasView
) : Runnable {
    override fun run() {
        if (canvas.scroller.computeScrollOffset()) {
            canvas.scrollOffsetX = canvas.scroller.currX.toFloat()
            canvas.scrollOffsetY = canvas.scroller.currY.toFloat()
            canvas.clampScroll()
            canvas.updateCurrentPageFromScroll()
            canvas.onViewportChanged.invoke()
            canvas.invalidate()
            if (!canvas.scroller.isFinished) {
                canvas.postOnAnimation(this)
            } else {
                canvas.scheduleThumbFadeOut()
                canvas.scheduleHiResRenderIfNeeded()
            }
        } else {
            canvas.scheduleThumbFadeOut()
            canvas.scheduleHiResRenderIfNeeded()
        }
    }
}
