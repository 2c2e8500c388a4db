/*
 * Turns taps, long presses, double taps, drags and flings on the PDF canvas into activity actions
 * and changes to the canvas view's scroll state. Most handlers first require pages and a nonzero
 * view size. They then map the screen point through screenToPageNormalized, which returns a page
 * index and writes normalized x and y into the shared tmpNorm array. A confirmed tap is tried
 * against a text selection first, then form fields, then links. Drags and flings move
 * scrollOffsetX and scrollOffsetY, then clamp them and refresh the current page.
 */
package top.drarivan.carbonoffice.ui

import android.os.SystemClock
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.PdfPageCanvasView
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

class PdfPageCanvasGestureListener(
    private val activity: CarbonPdfViewerActivity,
    private val canvasView: PdfPageCanvasView
) : GestureDetector.SimpleOnGestureListener() {

    /**
     * Returning true here lets GestureDetector keep delivering the tap, scroll and fling callbacks
     * for this touch.
     */
    override fun onDown(e: MotionEvent): Boolean = true

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // Tap placement runs on the immediate tap-up, without waiting for the double-tap timeout,
        // and only when annotating is allowed and placement is active.
        if (activity.annotateMode && !activity.isLockedReadOnly && activity.isTapPlacementActive() &&
            canvasView.totalPages > 0 && canvasView.width > 0 && canvasView.height > 0
        ) {
            // A negative page index means the tap missed every page, so nothing is placed.
            val page = canvasView.screenToPageNormalized(e.x, e.y, canvasView.tmpNorm)
            if (page >= 0) {
                activity.handleEditModeTapPlacement(page, canvasView.tmpNorm[0], canvasView.tmpNorm[1])
                return true
            }
        }
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        // An open text selection absorbs the tap: the selection is cleared and no field or link is
        // tried.
        if (activity.activeTextSelection != null) {
            activity.clearTextSelection()
            return true
        }
        if (canvasView.totalPages <= 0 || canvasView.width <= 0 || canvasView.height <= 0) return false
        // Form fields respond when the document is not read-only and either annotate mode is off
        // or the "Rellenar y firmar" tab is open with no pending stamp. At least one page must
        // also have fields.
        if (!activity.isLockedReadOnly &&
            (!activity.annotateMode || (activity.activeRibbonTab == "Rellenar y firmar" && activity.pendingStampMode == null)) &&
            activity.acroFormFieldsByPage.isNotEmpty()
        ) {
            val pageIndex = canvasView.screenToPageNormalized(e.x, e.y, canvasView.tmpNorm)
            if (pageIndex >= 0) {
                val nx = canvasView.tmpNorm[0]
                val ny = canvasView.tmpNorm[1]
                val field = activity.findAcroFormFieldAt(pageIndex, nx, ny)
                if (field != null) {
                    canvasView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    activity.handleDirectAcroFormFieldTap(field)
                    return true
                }
            }
        }
        // In annotate mode the handler stops after the form-field check, so links are never
        // followed while annotating.
        if (activity.annotateMode) return false
        val pageIndex = canvasView.screenToPageNormalized(e.x, e.y, canvasView.tmpNorm)
        if (pageIndex < 0) return false
        val nx = canvasView.tmpNorm[0]
        val ny = canvasView.tmpNorm[1]
        // A cached link list answers the tap right away, even when nothing is hit. A missing entry
        // means the links for that page still have to be resolved.
        val links = activity.pageLinksCache[pageIndex]
        if (links != null) {
            val hit = activity.findLinkAt(links, nx, ny)
            if (hit != null) {
                activity.handlePdfLinkClick(hit)
                return true
            }
            return false
        }
        // The link lookup is handed off to resolveLinkTapAsync, so false is returned because the
        // result is not known yet.
        activity.resolveLinkTapAsync(pageIndex, nx, ny)
        return false
    }

    override fun onLongPress(e: MotionEvent) {
        // A long press does nothing during annotation, an active pinch or fast-scroll dragging.
        // Otherwise it starts an asynchronous text selection at the pressed point.
        if (activity.annotateMode) return
        if (canvasView.totalPages <= 0 || canvasView.width <= 0 || canvasView.height <= 0) return
        if (canvasView.scaleDetector.isInProgress) return
        if (canvasView.isDraggingFastScroll) return
        val pageIndex = canvasView.screenToPageNormalized(e.x, e.y, canvasView.tmpNorm)
        if (pageIndex >= 0) {
            canvasView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            activity.selectTextAtAsync(pageIndex, canvasView.tmpNorm[0], canvasView.tmpNorm[1])
        }
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (activity.annotateMode) return false
        if (canvasView.totalPages <= 0 || canvasView.width <= 0 || canvasView.height <= 0) return false
        activity.clearTextSelection()
        canvasView.stopFling()
        activity.cancelHiResDebounce()
        // A double tap toggles zoom around the tap point. For example, a scale of 1.1 goes to 2.2,
        // and a scale of 2.2 goes back to 1.0.
        val targetScale = if (canvasView.userScale > 1.15f) 1.0f else 2.2f
        canvasView.startSmoothZoom(targetScale, e.x, e.y)
        return true
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        if (canvasView.totalPages <= 0 || canvasView.width <= 0 || canvasView.height <= 0) return false
        if (canvasView.scaleDetector.isInProgress) return false
        if (e2.pointerCount > 1) return false
        // Scrolls within 70 ms of a pinch ending are dropped, so the remaining finger does not
        // make the view jump.
        if (SystemClock.uptimeMillis() - canvasView.lastScaleEndTimeMs < 70L) return false
        canvasView.stopFling()
        canvasView.stopZoomAnimation()
        activity.cancelHiResDebounce()
        // In horizontal mode x always scrolls, but y pans only above 1.02 zoom. At base zoom y is
        // pinned to 0 and horizDidDrag marks a page-swipe drag. Vertical mode is the mirror image.
        if (canvasView.horizontalPageMode) {
            canvasView.scrollOffsetX += distanceX
            if (canvasView.userScale > 1.02f) {
                canvasView.scrollOffsetY += distanceY
            } else {
                canvasView.scrollOffsetY = 0f
                canvasView.horizDidDrag = true
            }
        } else {
            if (canvasView.userScale > 1.02f) canvasView.scrollOffsetX += distanceX
            else canvasView.scrollOffsetX = 0f
            canvasView.scrollOffsetY += distanceY
        }
        // Clamping happens before the page update, so the current page is computed from an
        // in-range offset.
        canvasView.clampScroll()
        canvasView.updateCurrentPageFromScroll()
        canvasView.showFastScrollThumb(canvasView.totalPages >= 2)
        activity.repositionSelectionActionBar()
        canvasView.invalidate()
        return true
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        if (canvasView.totalPages <= 0 || canvasView.width <= 0 || canvasView.height <= 0) return false
        if (canvasView.scaleDetector.isInProgress) return false
        if (e2.pointerCount > 1) return false
        // Flings need a longer 130 ms gap after a pinch than scrolls do.
        if (SystemClock.uptimeMillis() - canvasView.lastScaleEndTimeMs < 130L) return false
        canvasView.stopZoomAnimation()
        activity.cancelHiResDebounce()
        // At base zoom in horizontal mode, a fling turns pages instead of gliding. Speeds beyond
        // 320 move one page from horizDragStartPage, with negative velocity going to the next
        // page. Slower flings round scrollOffsetX/width, so 2.6 widths snaps to page 3. Every
        // target is clamped to the valid pages.
        if (canvasView.horizontalPageMode && canvasView.userScale <= 1.02f) {
            val threshold = 320f
            canvasView.didFlingThisGesture = true
            val target = when {
                velocityX < -threshold ->
                    (canvasView.horizDragStartPage + 1).coerceIn(0, canvasView.totalPages - 1)
                velocityX > threshold ->
                    (canvasView.horizDragStartPage - 1).coerceIn(0, canvasView.totalPages - 1)
                else -> (canvasView.scrollOffsetX / canvasView.width)
                    .roundToInt().coerceIn(0, canvasView.totalPages - 1)
            }
            canvasView.smoothSnapToHorizontalPage(target)
            return true
        }
        val minX = canvasView.minScrollX().roundToInt()
        val maxX = canvasView.maxScrollX().roundToInt()
        val minY = canvasView.minScrollY().roundToInt()
        val maxY = canvasView.maxScrollY().roundToInt()
        // Velocity is negated because scroll offsets grow opposite to finger motion. Each axis
        // gets zero velocity where onScroll would pin it.
        val flingX = if (canvasView.horizontalPageMode || canvasView.userScale > 1.02f) -velocityX.roundToInt() else 0
        val flingY = if (!canvasView.horizontalPageMode || canvasView.userScale > 1.02f) -velocityY.roundToInt() else 0
        // Any running fling is stopped, and a new one starts from the rounded current offsets,
        // bounded by the canvas scroll limits.
        canvasView.scroller.forceFinished(true)
        canvasView.scroller.fling(
            canvasView.scrollOffsetX.roundToInt(),
            canvasView.scrollOffsetY.roundToInt(),
            flingX,
            flingY,
            minX,
            maxX,
            minY,
            maxY
        )
        // If the scroller finishes immediately, no fling state is set. Otherwise isFlinging is
        // marked and the next animation frame is requested.
        if (!canvasView.scroller.isFinished) {
            canvasView.isFlinging = true
            canvasView.didFlingThisGesture = true
            canvasView.showFastScrollThumb(canvasView.totalPages >= 2)
            canvasView.postInvalidateOnAnimation()
        }
        return true
    }
}
