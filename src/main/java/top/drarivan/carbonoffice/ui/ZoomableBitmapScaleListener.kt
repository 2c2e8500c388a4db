package top.drarivan.carbonoffice.ui

class ZoomableBitmapScaleListener(
    private val view: CarbonSheetViewerActivity.ZoomableBitmapView
) : android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: android.view.ScaleGestureDetector): Boolean {
        // scaleFactor is relative to the previous event, so it compounds onto userScale around the
        // pinch focus.
        view.applyScaleAt(
            view.userScale * detector.scaleFactor,
            detector.focusX,
            detector.focusY
        )
        return true
    }
}
