/*
 * Rebuilds the function list each time the search field's text changes, by handing the captured
 * views, category reference, dialog and saved selection bounds to
 * CarbonSheetViewerActivity.rebuildFunctionList.
 */
package top.drarivan.carbonoffice.ui

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class InsertFunctionSearchWatcher(
    private val searchInput: EditText,
    private val listCol: LinearLayout,
    private val selectedCategory: Ref.ObjectRef<String>,
    private val activity: CarbonSheetViewerActivity,
    private val listScroll: ScrollView,
    private val dialog: AlertDialog,
    private val savedSelStart: Int,
    private val savedSelEnd: Int
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Only this callback does work; the other two are empty. It runs after every edit, so each
     * keystroke triggers a full rebuild from the current search text and category.
     */
    override fun afterTextChanged(s: Editable?) = CarbonSheetViewerActivity.rebuildFunctionList(
        searchInput, listCol, selectedCategory, activity, listScroll, dialog, savedSelStart, savedSelEnd
    )
}
