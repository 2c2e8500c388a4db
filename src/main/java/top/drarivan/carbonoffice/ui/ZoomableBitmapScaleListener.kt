/*
 * Forwards each pinch step to applyScaleAt, passing the current scale times the detector's step
 * factor and the pinch focus as the anchor point.
 */
package top.drarivan.carbonoffice.ui

import android.view.ScaleGestureDetector

class ZoomableBitmapScaleListener(
    private val view: CarbonSheetViewerActivity.ZoomableBitmapView
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        view.applyScaleAt(
            view.userScale * detector.scaleFactor,
            detector.focusX,
            detector.focusY
        )
        return true
    }
}
