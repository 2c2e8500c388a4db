/*
 * Host stand-in: the user's finger and eyes on the Robolectric screen. Finds views by the text or
 * content description they show, taps them (list rows through their own listener or the list's),
 * lets the app's background threads and main looper finish, and reads or draws what is on screen.
 * The start command and the tests drive the app through it.
 */
package top.drarivan.carbonoffice.host

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

object HostUi {
    /** Whether a thread other than this one is running the app's code (scans, tools, network). */
    private fun appThreadBusy(): Boolean = Thread.getAllStackTraces().any { (thread, stack) ->
        thread !== Thread.currentThread() && thread.isAlive && stack.any { frame ->
            frame.className.startsWith("top.drarivan.carbonoffice.") &&
                !frame.className.startsWith("top.drarivan.carbonoffice.host.") &&
                !frame.className.startsWith("top.drarivan.carbonoffice.server.")
        }
    }

    /** Runs the main looper until no thread runs the app's code, or [maxMs] pass. */
    fun settle(maxMs: Long = 30_000) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + maxMs
        fun busy() = appThreadBusy()
        // A thread the main looper just started may not run yet, and one may post its result
        // just before it ends: each look comes a moment after an idle, and finds no app thread
        // and nothing due on the looper.
        while (System.currentTimeMillis() < end) {
            looper.idle()
            Thread.sleep(15)
            if (!busy() && looper.isIdle) break
        }
    }

    fun topDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The newest dialog showing over [activity]. */
    fun topDialog(activity: Activity): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { dialog ->
        var context = dialog.context
        while (context is ContextWrapper && context !== activity) context = context.baseContext
        dialog.isShowing && context === activity
    }

    /** The top dialog's window first, then the activity's. */
    fun roots(activity: Activity): List<View> = listOfNotNull(topDialog(activity)?.window?.decorView, activity.window.decorView)

    fun tap(activity: Activity, label: String): Boolean = press(activity, label, long = false)

    /** Types [text] into the field whose hint is [hint]. */
    fun type(activity: Activity, hint: String, text: String): Boolean {
        val field = roots(activity).firstNotNullOfOrNull { find(it, hint) } as? android.widget.EditText ?: return false
        field.setText(text)
        settle()
        return true
    }

    fun longTap(activity: Activity, label: String): Boolean = press(activity, label, long = true)

    /** [label] may be "LABEL@ROW": the view showing LABEL inside the list row that shows ROW. */
    private fun press(activity: Activity, label: String, long: Boolean): Boolean {
        val wanted = label.substringBefore('@')
        val rowText = label.substringAfter('@', "")
        for (root in roots(activity)) {
            val view = if (rowText.isEmpty()) {
                find(root, wanted) ?: scrollTo(root, wanted)
            } else {
                (find(root, rowText) ?: scrollTo(root, rowText))?.let { row(it) }?.let { find(it, wanted) }
            } ?: continue
            var target: View? = view
            while (target != null) {
                val parent = target.parent
                if (long && target.isLongClickable) return target.performLongClick().also { settle() }
                if (!long && (target.isClickable || target.hasOnClickListeners())) {
                    // A switch toggles with no listener, so performClick's answer is not the tap's.
                    target.performClick()
                    settle()
                    return true
                }
                if (!long && parent is AdapterView<*>) {
                    val position = parent.getPositionForView(target)
                    return parent.performItemClick(target, position, parent.getItemIdAtPosition(position)).also { settle() }
                }
                target = parent as? View
            }
        }
        return false
    }

    /** The list row (the child of a list) that holds [view]. */
    fun row(view: View): View? {
        var current: View = view
        while (true) {
            val parent = current.parent as? View ?: return null
            if (parent is AdapterView<*>) return current
            current = parent
        }
    }

    /** The visible view under [root] that shows [label] (text, hint of an empty field, or content description). */
    fun find(root: View, label: String): View? {
        if (root.visibility != View.VISIBLE) return null
        val shows = root is TextView && (root.text?.toString() == label || (root.text.isNullOrEmpty() && root.hint?.toString() == label))
        if (shows || root.contentDescription?.toString() == label) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), label)?.let { return it }
        return null
    }

    /** Scrolls each list under [root] item by item until a row shows [label]. */
    private fun scrollTo(root: View, label: String): View? {
        val lists = ArrayList<AdapterView<*>>()
        fun collect(view: View) {
            if (view is AdapterView<*>) lists.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        for (list in lists) {
            for (position in 0 until list.count) {
                list.setSelection(position)
                relayout(root)
                find(list, label)?.let { return it }
            }
        }
        return null
    }

    private fun relayout(root: View) {
        root.measure(
            View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY),
        )
        root.layout(root.left, root.top, root.right, root.bottom)
    }

    /** The visible texts under [root], in drawing order. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && !view.text.isNullOrBlank()) out.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        relayout(root)
        walk(root)
        return out
    }

    /** Draws [view], lets the renders that drawing asked for come in, and writes a second drawing to [file]. */
    fun screenshot(view: View, file: File) {
        if (view.width <= 0 || view.height <= 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        settle()
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
