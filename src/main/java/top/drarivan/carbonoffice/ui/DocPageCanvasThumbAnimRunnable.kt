/*
 * Animates the scroll thumb's alpha one frame per call. thumbAnimMode above 0 fades in from
 * thumbAnimStartAlpha to 1 over thumbFadeInMs, below 0 fades out to 0 over thumbFadeOutMs, and 0
 * stops the animation. The runnable reposts itself until the mode returns to 0.
 */
package top.drarivan.carbonoffice.ui

import android.os.SystemClock

internal class DocPageCanvasThumbAnimRunnable(
    private val canvas: CarbonDocViewerActivity.DocPageCanvasView
) : Runnable {
    override fun run() {
        if (canvas.thumbAnimMode == 0) return
        val elapsed = (SystemClock.uptimeMillis() - canvas.thumbAnimStartMs).coerceAtLeast(0L)
        if (canvas.thumbAnimMode > 0) {
            val t = (elapsed.toFloat() / canvas.thumbFadeInMs.toFloat()).coerceIn(0f, 1f)
            canvas.thumbAlpha =
                canvas.thumbAnimStartAlpha + (1f - canvas.thumbAnimStartAlpha) * t
            if (t >= 1f) {
                canvas.thumbAlpha = 1f
                canvas.thumbAnimMode = 0
            }
        } else {
            val t = (elapsed.toFloat() / canvas.thumbFadeOutMs.toFloat()).coerceIn(0f, 1f)
            // A fade-out starting at alpha 0.8 is at 0.4 halfway through.
            canvas.thumbAlpha = canvas.thumbAnimStartAlpha * (1f - t)
            if (t >= 1f) {
                canvas.thumbAlpha = 0f
                canvas.thumbAnimMode = 0
            }
        }
        canvas.invalidate()
        if (canvas.thumbAnimMode != 0) canvas.postOnAnimation(this)
    }
}
