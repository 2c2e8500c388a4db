/*
 * Handles touches on the thumbnail strip. A tap jumps the document to a page, and drags and flings
 * scroll the strip horizontally between 0 and maxScrollX. Tap hit-testing assumes that slots start
 * after sidePad and repeat every slotStep pixels.
 */
package top.drarivan.carbonoffice.ui

import android.view.GestureDetector
import android.view.MotionEvent
import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.PdfThumbnailStripView
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

class PdfThumbnailStripGestureListener(
    private val stripView: PdfThumbnailStripView,
    private val activity: CarbonPdfViewerActivity
) : GestureDetector.SimpleOnGestureListener() {

    override fun onDown(e: MotionEvent): Boolean {
        // A new touch stops any running fling, so the strip halts under the finger.
        if (!stripView.scroller.isFinished) stripView.scroller.forceFinished(true)
        return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        if (stripView.totalPages <= 0) return false
        // fx is the tap position measured from the first slot. For example, with slotStep 100,
        // slotW 80 and slotGap 20, fx 285 gives index 2 and mod 85, which is within 90 and
        // accepted. fx 295 gives mod 95 and is rejected.
        val fx = e.x + stripView.scrollOffsetX - stripView.sidePad
        if (fx < 0f) return false
        val index = (fx / stripView.slotStep).toInt()
        val mod = fx - index * stripView.slotStep
        if (index in 0 until stripView.totalPages && mod <= stripView.slotW + stripView.slotGap * 0.5f) {
            activity.scrollToPage(index)
            return true
        }
        return false
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        // There is no scrolling when the thumbnails fit, because maxScrollX is then zero or less.
        if (stripView.totalPages <= 0 || stripView.maxScrollX() <= 0f) return false
        stripView.scrollOffsetX = (stripView.scrollOffsetX + distanceX)
            .coerceIn(0f, stripView.maxScrollX())
        stripView.invalidate()
        return true
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        val maxX = stripView.maxScrollX().roundToInt()
        if (stripView.totalPages <= 0 || maxX <= 0) return false
        stripView.scroller.forceFinished(true)
        // The fling runs on x only, from the rounded offset, with negated velocity and bounds 0 to
        // maxX.
        stripView.scroller.fling(
            stripView.scrollOffsetX.roundToInt(), 0,
            -velocityX.roundToInt(), 0,
            0, maxX, 0, 0
        )
        if (!stripView.scroller.isFinished) stripView.postInvalidateOnAnimation()
        return true
    }
}
