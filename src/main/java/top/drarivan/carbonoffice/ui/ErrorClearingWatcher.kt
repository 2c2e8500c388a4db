/*
 * Hides an error label as soon as the watched text changes, so a stale message goes away on the
 * first edit.
 */
package top.drarivan.carbonoffice.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class ErrorClearingWatcher internal constructor(
    private val errorTv: TextView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Visibility is only written while the label is shown.
        if (errorTv.visibility == View.VISIBLE) errorTv.visibility = View.GONE
    }

    override fun afterTextChanged(s: Editable?) {}
}
