/*
 * Applies pinch zoom to the slide canvas. A pinch is ignored in presentation mode unless the
 * navigate tool is active.
 */
package top.drarivan.carbonoffice.ui

import android.view.ScaleGestureDetector

class SlideCanvasScaleListener(
    private val activity: CarbonRustViewerActivity,
    private val canvasView: CarbonRustViewerActivity.SlideCanvasView,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        if (activity.isPresentationMode &&
            activity.slideshowTool != CarbonRustViewerActivity.SlideshowTool.NAVIGATE
        ) {
            return false
        }
        // Example: a scale of 3.5 times a factor of 1.2 gives 4.2, which is clamped to 4.
        canvasView.userScale = (canvasView.userScale * detector.scaleFactor).coerceIn(1f, 4f)
        canvasView.clampPan()
        canvasView.invalidate()
        activity.onCanvasTransformChanged()
        return true
    }
}
