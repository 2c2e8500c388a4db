/*
 * Maps drags, flings and double taps on the zoomable bitmap view onto its pan offsets, scroller
 * and applyScaleAt.
 */
package top.drarivan.carbonoffice.ui

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.roundToInt

class ZoomableBitmapGestureListener(
    private val view: CarbonSheetViewerActivity.ZoomableBitmapView
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean {
        if (!view.scroller.isFinished) view.scroller.forceFinished(true)
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        // Toggles zoom at the tap point: above 1.25 the scale returns to 1, otherwise it goes to
        // 2.35.
        val target = if (view.userScale > 1.25f) 1f else 2.35f
        view.applyScaleAt(target, e.x, e.y)
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
        // Subtracting the distance makes the image follow the finger.
        view.panX -= dx
        view.panY -= dy
        view.clampPan()
        view.invalidate()
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
        val maxX = view.computeMaxPanX().roundToInt()
        val maxY = view.computeMaxPanY().roundToInt()
        // With no room to pan on either axis the fling is refused; otherwise it runs within −max
        // to +max on each axis.
        if (maxX <= 0 && maxY <= 0) return false
        view.scroller.fling(
            view.panX.roundToInt(),
            view.panY.roundToInt(),
            vx.roundToInt(),
            vy.roundToInt(),
            -maxX, maxX, -maxY, maxY
        )
        view.postInvalidateOnAnimation()
        return true
    }
}
