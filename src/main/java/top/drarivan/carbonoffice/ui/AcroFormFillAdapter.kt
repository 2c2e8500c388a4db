/*
 * Backs a spinner with a list of strings and restyles each row as white 14sp text, with padding
 * passed through activity.dp. The closed spinner view and the drop-down rows get different
 * padding, and only the drop-down rows get a fixed opaque background.
 */
package top.drarivan.carbonoffice.ui

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

internal class AcroFormFillAdapter(
    private val activity: CarbonPdfViewerActivity,
    values: ArrayList<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The styling is applied again on every call because super may return the recycled
        // convertView. The cast needs the row layout's root to be a TextView.
        return (super.getView(position, convertView, parent) as TextView).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding(activity.dp(10f), activity.dp(9f), activity.dp(10f), activity.dp(9f))
        }
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return (super.getDropDownView(position, convertView, parent) as TextView).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(0xFF232934.toInt())
            textSize = 14f
            setPadding(activity.dp(14f), activity.dp(11f), activity.dp(14f), activity.dp(11f))
        }
    }
}
