/*
 * Turns taps, double taps, drags and flings on the slide canvas into activity actions, reading the
 * activity's mode flags and the canvas's userScale, panX and panY on each event. Each zoom or pan
 * change is followed by clampPan, invalidate and onCanvasTransformChanged, in that order. Flings
 * change slides only near unzoomed scale, so a drag while zoomed pans instead.
 */
package top.drarivan.carbonoffice.ui

import android.view.GestureDetector
import android.view.MotionEvent

class SlideCanvasGestureListener(
    private val activity: CarbonRustViewerActivity,
    private val canvasView: CarbonRustViewerActivity.SlideCanvasView,
) : GestureDetector.SimpleOnGestureListener() {

    /**
     * GestureDetector reports later events of a gesture only if onDown returns true.
     */
    override fun onDown(e: MotionEvent) = true

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        if (activity.isPresentationMode &&
            activity.slideshowTool == CarbonRustViewerActivity.SlideshowTool.NAVIGATE
        ) {
            // The width is floored at 1 so the zones are defined even before layout. Example:
            // width 1000 steps back below x = 220 and forward above 780.
            val w = canvasView.width.coerceAtLeast(1).toFloat()
            when {
                e.x < w * 0.22f -> activity.stepSlideshowBackward()
                e.x > w * 0.78f -> activity.stepSlideshowForward()
                else -> {
                    val link = activity.findTappedSlideLink(e.x, e.y)
                    if (link != null) {
                        activity.stopSlideshowAutoAdvance()
                        activity.openSlideExternalLink(link)
                    } else {
                        activity.toggleSlideshowHud()
                    }
                }
            }
            return true
        }
        // In plain viewing, a tap on a link opens it; any other tap falls through.
        if (!activity.isEditMode && !activity.isPresentationMode) {
            val link = activity.findTappedSlideLink(e.x, e.y)
            if (link != null) {
                activity.openSlideExternalLink(link)
                return true
            }
        }
        // An editable pptx consumes every edit-mode tap here, so the editor sheet below is reached
        // only when it is not editable.
        if (activity.isEditMode && !activity.readOnly && activity.isPptxEditable()) {
            activity.slideOverlayView.clearSelection()
            return true
        }
        if (activity.isEditMode && !activity.readOnly &&
            canvasView.userScale <= 1.05f &&
            canvasView.baseRect.contains(e.x, e.y)
        ) {
            activity.showSlideEditorSheet()
            return true
        }
        return false
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (activity.isPresentationMode) {
            return false
        }
        // Example: a tap at x = 700 on a 1000 px canvas sets panX = (500 - 700) × 1.1 = -220
        // before clamping.
        if (canvasView.userScale > 1.15f) {
            canvasView.userScale = 1f
            canvasView.panX = 0f
            canvasView.panY = 0f
        } else {
            val target = 2.25f
            canvasView.userScale = target
            canvasView.panX = (canvasView.width * 0.5f - e.x) * 1.1f
            canvasView.panY = (canvasView.height * 0.5f - e.y) * 1.1f
            canvasView.clampPan()
        }
        canvasView.invalidate()
        activity.onCanvasTransformChanged()
        return true
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float,
    ): Boolean {
        // The distances are the previous position minus the current one, so subtracting them moves
        // the content with the finger.
        if (canvasView.userScale > 1.02f) {
            canvasView.panX -= distanceX
            canvasView.panY -= distanceY
            canvasView.clampPan()
            canvasView.invalidate()
            activity.onCanvasTransformChanged()
            return true
        }
        return false
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float,
    ): Boolean {
        if (canvasView.userScale > 1.05f) return false
        val start = e1 ?: return false
        val dx = e2.x - start.x
        val dy = e2.y - start.y
        // Swipes must be mostly horizontal. Example: dx = 100 and dy = 80 give 100 ≤ 100, so the
        // fling is rejected.
        if (Math.abs(dx) <= Math.abs(dy) * 1.25f) return false
        // A leftward swipe (dx < 0) moves forward.
        if (Math.abs(dx) > activity.dp(48f).toInt() || Math.abs(velocityX) > 700f) {
            if (activity.isPresentationMode) {
                if (dx < 0) activity.stepSlideshowForward() else activity.stepSlideshowBackward()
            } else {
                val cur = activity.currentSlide
                activity.goToSlide(if (dx < 0) cur + 1 else cur - 1)
            }
            return true
        }
        return false
    }
}
