package top.drarivan.carbonoffice.ui

import kotlin.jvm.internal.Ref

/**
 * Rebuilds the function list after each text change. The selection bounds are fixed at
 * construction and passed unchanged to every rebuild.
 */
class InsertFunctionSearchWatcher(
    private val searchInput: android.widget.EditText,
    private val listCol: android.widget.LinearLayout,
    private val selectedCategory: Ref.ObjectRef<String>,
    private val activity: CarbonSheetViewerActivity,
    private val listScroll: android.widget.ScrollView,
    private val dialog: android.app.AlertDialog,
    private val savedSelStart: Int,
    private val savedSelEnd: Int
) : android.text.TextWatcher {
    /**
     * Only afterTextChanged acts, so each edit triggers exactly one rebuild.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: android.text.Editable?) = CarbonSheetViewerActivity.showInsertFunctionDialogRebuildFunctionList(
        searchInput, listCol, selectedCategory, activity, listScroll, dialog, savedSelStart, savedSelEnd
    )
}
