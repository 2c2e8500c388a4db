package top.drarivan.carbonoffice.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * A finger (or two) on a view, with the clock moving as the gesture goes. Robolectric has no
 * display that draws frames, so while time moves the touched window is drawn every 16 ms, as a
 * screen would (views that move in computeScroll need it).
 */
internal object Touch {
    private var window: View? = null
    private var frame: Bitmap? = null

    fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(16L, left)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
            val root = window ?: continue
            if (root.width <= 0 || root.height <= 0) continue
            val bitmap = frame?.takeIf { it.width == root.width && it.height == root.height }
                ?: Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { frame = it }
            root.draw(Canvas(bitmap))
        }
    }

    private fun send(view: View, down: Long, action: Int, vararg points: Pair<Float, Float>) {
        val props = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second; pressure = 1f; size = 1f } }
        window = view.rootView
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** One finger from (x0, y0) to (x1, y1) in [steps] moves over [durationMs]. */
    fun drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 12, durationMs: Long = 600) {
        val down = SystemClock.uptimeMillis()
        send(view, down, MotionEvent.ACTION_DOWN, x0 to y0)
        for (i in 1..steps) {
            advance(durationMs / steps)
            send(view, down, MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * i / steps) to (y0 + (y1 - y0) * i / steps))
        }
        send(view, down, MotionEvent.ACTION_UP, x1 to y1)
    }

    /** A quick swipe that leaves the finger moving. */
    fun fling(view: View, x0: Float, y0: Float, x1: Float, y1: Float) = drag(view, x0, y0, x1, y1, steps = 4, durationMs = 40)

    fun tap(view: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        send(view, down, MotionEvent.ACTION_DOWN, x to y)
        advance(40)
        send(view, down, MotionEvent.ACTION_UP, x to y)
    }

    /** A finger held still for longer than a long press takes. */
    fun longPress(view: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        send(view, down, MotionEvent.ACTION_DOWN, x to y)
        advance(800)
        send(view, down, MotionEvent.ACTION_UP, x to y)
    }

    fun doubleTap(view: View, x: Float, y: Float) {
        tap(view, x, y)
        advance(80)
        tap(view, x, y)
    }

    /** Two fingers around (cx, cy) whose distance goes from [fromSpan] to [toSpan]. */
    fun pinch(view: View, cx: Float, cy: Float, fromSpan: Float, toSpan: Float, steps: Int = 10) {
        fun fingers(span: Float) = arrayOf(cx - span / 2 to cy, cx + span / 2 to cy)
        val down = SystemClock.uptimeMillis()
        send(view, down, MotionEvent.ACTION_DOWN, fingers(fromSpan)[0])
        send(view, down, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), *fingers(fromSpan))
        for (i in 1..steps) {
            advance(16)
            send(view, down, MotionEvent.ACTION_MOVE, *fingers(fromSpan + (toSpan - fromSpan) * i / steps))
        }
        send(view, down, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), *fingers(toSpan))
        send(view, down, MotionEvent.ACTION_UP, fingers(toSpan)[0])
    }
}
