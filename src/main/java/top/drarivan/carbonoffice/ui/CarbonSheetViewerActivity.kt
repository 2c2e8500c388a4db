/*
 * Opens a workbook through the native engine by handle, keeps a sparse cache of cell windows
 * fetched from it, and draws them in a custom grid view with headers, frozen panes and zoom. A
 * touch on the grid becomes a visual row and column, then passes through an optional row map to a
 * data row, and updates the selection and the formula bar. The formula bar writes back to the
 * engine and refetches the loaded area. The handle, the current sheet index and the cell cache are
 * shared state that showSheet resets. onCreate must open the workbook before building the layout;
 * previews render on one worker thread and post back to the main thread.
 */
package top.drarivan.carbonoffice.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.OverScroller
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import top.drarivan.carbonoffice.data.CarbonPrefsStore
import top.drarivan.carbonoffice.engine.CarbonPrintAndDraftHelper
import top.drarivan.carbonoffice.engine.RustOfficeEngine
import top.drarivan.carbonoffice.model.CarbonFormat
import top.drarivan.carbonoffice.theme.CarbonColors
import top.drarivan.carbonoffice.theme.CarbonGlyph
import top.drarivan.carbonoffice.theme.CarbonVectorDrawable

/**
 * Spreadsheet viewer and editor: the sheet's cells on a grid with headers, frozen panes, zoom and
 * scrolling; a formula bar, cell editing, new sheets, search, an insert-function dialog, a visual
 * preview of the sheets, printing, save and a draft copy of unsaved edits.
 */
class CarbonSheetViewerActivity : Activity() {

    /** A loaded cell. */
    class RichCellData(
        val row: Int,
        val col: Int,
        val display: String,
        val raw: String,
        val formula: String,
        val bold: Boolean,
        val italic: Boolean,
        val align: String,
        val fgColor: String,
        val bgColor: String,
        val isNumber: Boolean,
    )

    /**
     * Gets worker results back onto the UI thread; showPreviewSheet posts each finished render
     * through it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single named thread, so preview renders run one at a time in submission order; onDestroy
     * shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "carbon-sheet") }
    private lateinit var prefs: CarbonPrefsStore
    private lateinit var file: File
    private lateinit var format: CarbonFormat
    /**
     * Native workbook handle, 0 while none is open; openWorkbook swaps in a new one and closes the
     * previous one, and the engine calls on the workbook pass it.
     */
    internal var handle = 0L
    /**
     * Sheet metadata from the last getWorkbookInfo; its maxRow and maxCol feed usedRows, usedCols
     * and the preview bitmap size.
     */
    internal var sheets: List<RustOfficeEngine.SheetMeta> = emptyList()
    internal var currentSheet = 0
    /**
     * Sparse cache keyed by cellKey(row, col). A cell whose display and raw input are both empty
     * is removed, not stored, so a missing key means an empty cell or one not fetched yet.
     */
    private val loadedCells = HashMap<Long, RichCellData>()
    /**
     * Merged ranges as [firstRow, firstCol, lastRow, lastCol] arrays, the order
     * findMergeContaining reads them in; accumulated across fetches without duplicates.
     */
    internal var merges: List<IntArray> = emptyList()
    /**
     * Column widths in width units; a column with no entry falls back to 10 in columnWidthUnits.
     */
    private var colWidths: Map<Int, Float> = emptyMap()
    /**
     * Exclusive bounds of the rectangle loaded from row 0 and column 0. Fetches only grow it, and
     * only showSheet resets it to 0.
     */
    private var fetchedRows = 0
    private var fetchedCols = 0

    /**
     * The user's chosen mode. isLockedReadOnly overrides it: editing is allowed only when
     * isEditMode is true and isLockedReadOnly is false.
     */
    internal var isEditMode = false
    internal var isLockedReadOnly = false
    /**
     * False after showSheet, and set to true once a tap picks a cell.
     */
    internal var hasUserSelectedCell = false
    /**
     * (selRow, selCol) is the anchor, in data rows; (selEndRow, selEndCol) is the other corner,
     * which may lie above or left of the anchor.
     */
    internal var selRow = 0
    internal var selCol = 0
    internal var selEndRow = 0
    internal var selEndCol = 0
    /**
     * Rows and columns to freeze from the top-left; the grid may freeze fewer when these don't
     * fit.
     */
    internal var freezeRows = 0
    internal var freezeCols = 0
    /**
     * Set by each change made through the engine. onPause writes a draft only while it is true,
     * and a successful save clears it.
     */
    private var modified = false
    private var searchHits: List<RustOfficeEngine.SheetSearchHit> = emptyList()
    /**
     * Index into searchHits, or -1 when there are none.
     */
    private var searchHitIndex = -1
    private var searchWholeBook = true

    internal lateinit var grid: SheetGridView
    internal lateinit var formulaInput: EditText
    private lateinit var cellRef: TextView
    /**
     * Views shown only while editing is allowed; buildLayout fills this list.
     */
    private lateinit var editOnly: List<View>
    private lateinit var editButton: ImageView
    private lateinit var lockButton: ImageView
    private lateinit var tabsRow: LinearLayout
    private lateinit var searchBar: LinearLayout
    private lateinit var searchInput: EditText
    private lateinit var searchCounter: TextView
    private lateinit var scopeChip: TextView

    internal fun dp(v: Float): Int = CarbonColors.dp(this, v)

    /**
     * Order matters here. buildLayout ends with showSheet(0), which fetches cells through the
     * handle, so the workbook must open first. setEditMode touches the views that buildLayout
     * creates, so it comes after.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = CarbonPrefsStore(this)
        window.decorView.setBackgroundColor(CarbonColors.BACKGROUND)
        // The title extra, when present, names the file both for format detection and for the
        // toolbar; otherwise the local file's name is used.
        val name = intent.getStringExtra(Intent.EXTRA_TITLE).orEmpty()
        val local = ViewerSupport.localFile(this)
        format = CarbonFormat.fromFileName(name.ifBlank { local?.name.orEmpty() })
        // On failure the activity shows the error and returns without a layout, so file and the
        // views stay unset and handle stays 0.
        if (local == null || !openWorkbook(local)) {
            ViewerSupport.showOpenFailure(this, local, format, "CarbonSheetViewerActivity")
            return
        }
        file = local
        buildLayout(name.ifBlank { file.name })
        setEditMode(prefs.isEditModeDefault())
        // A found draft is offered only after the layout exists, because recovering it calls
        // showSheet.
        CarbonPrintAndDraftHelper.findDraftBinaryFile(this, DRAFT_KEY, file.absolutePath, draftExt())?.let { offerDraft(it) }
    }

    /**
     * Writes the whole workbook to a temporary cache file and hands that copy to the draft helper;
     * the temporary copy is deleted whether or not the write succeeded.
     */
    override fun onPause() {
        super.onPause()
        // handle is 0 when opening failed, so this also covers the case where file was never set.
        if (handle == 0L || !modified) return
        val copy = File(cacheDir, "sheet_draft.${draftExt()}")
        if (RustOfficeEngine.saveWorkbook(handle, copy.absolutePath) == "OK") {
            CarbonPrintAndDraftHelper.saveDraftBinaryCopy(this, DRAFT_KEY, file.absolutePath, copy, draftExt())
        }
        copy.delete()
    }

    /**
     * Stops the worker, then closes the handle and zeroes it.
     */
    override fun onDestroy() {
        worker.shutdownNow()
        RustOfficeEngine.closeWorkbook(handle)
        handle = 0L
        super.onDestroy()
    }

    /**
     * Prefers the format's extension and falls back to the file's own; for example, a blank format
     * extension and a file book.xlsx give xlsx.
     */
    private fun draftExt(): String = format.extension.ifBlank { file.extension }

    /** Opens [source] with the engine; false when it cannot be read as a workbook. */
    private fun openWorkbook(source: File): Boolean {
        // The new handle is checked before the current one is dropped, so a failed open leaves the
        // workbook already on screen in place.
        val opened = RustOfficeEngine.openWorkbook(source.absolutePath)
        val info = RustOfficeEngine.getWorkbookInfo(opened)
        if (info == null) {
            RustOfficeEngine.closeWorkbook(opened)
            return false
        }
        RustOfficeEngine.closeWorkbook(handle)
        handle = opened
        sheets = info.sheets
        return true
    }

    /**
     * Recovering replaces the open workbook with the draft and marks it modified, so the next
     * onPause keeps a draft; it then reshows the current sheet, clamped to the draft's sheet count
     * (sheet 2 with a two-sheet draft becomes sheet 1). Discarding deletes the stored draft.
     */
    private fun offerDraft(draft: File) = ViewerSupport.offerDraft(this, "Este libro", recover = {
        if (openWorkbook(draft)) {
            modified = true
            showSheet(currentSheet.coerceAtMost(sheets.size - 1))
        }
    }, discard = { CarbonPrintAndDraftHelper.clearDraftBinary(this, DRAFT_KEY, file.absolutePath, draftExt()) })

    // ---------------------------------------------------------------- layout

    private fun buildLayout(title: String) {
        // Builds, top to bottom: the toolbar, a hidden search bar, the formula bar, the grid
        // taking the remaining height, and the sheet tabs with the add and save buttons.
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val bar = LinearLayout(this)
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(dp(4f), dp(6f), dp(4f), dp(4f))
        bar.addView(iconButton(CarbonGlyph.BACK, "Atrás") { finish() })
        bar.addView(TextView(this).apply {
            text = title
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(TEXT)
            maxLines = 1
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(iconButton(CarbonGlyph.SEARCH, "Buscar") {
            searchBar.visibility = if (searchBar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        })
        bar.addView(iconButton(CarbonGlyph.MOBILE_VIEW, "Vista previa") { showVisualSheetPreviewDialog() })
        bar.addView(iconButton(CarbonGlyph.EXPORT_PDF, "Imprimir") { printSheet() })
        bar.addView(iconButton(SortDrawable(TEXT, dp(22f)), "Ordenar por columna") { toggleSortByColumn() })
        bar.addView(iconButton(CarbonGlyph.TABLE_GRID, "Inmovilizar paneles") { toggleFreeze() })
        // Drawn at 0.45 alpha while unlocked and at full alpha while locked. Toggling reapplies
        // the current edit mode, so the edit-only views and the formula input follow the lock.
        lockButton = iconButton(CarbonGlyph.LOCK_READONLY, "Solo lectura") {
            isLockedReadOnly = !isLockedReadOnly
            lockButton.alpha = if (isLockedReadOnly) 1f else 0.45f
            setEditMode(isEditMode)
        }.apply { alpha = 0.45f }
        bar.addView(lockButton)
        editButton = iconButton(CarbonGlyph.EDIT_PEN, "Editar") { setEditMode(!isEditMode) }
        bar.addView(editButton)
        root.addView(bar)

        searchBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
            setPadding(dp(10f), 0, dp(6f), dp(4f))
        }
        searchInput = EditText(this).apply {
            hint = "Buscar en el libro"
            isSingleLine = true
            textSize = 14f
            setTextColor(TEXT)
            setHintTextColor(MUTED)
            // Each text change reruns the search straight away, so the hits follow what is typed.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) = runSearch()
            })
        }
        searchBar.addView(searchInput, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Switches between the whole book and the current sheet, then searches again with the same
        // text.
        scopeChip = chip("Todo el libro") {
            searchWholeBook = !searchWholeBook
            scopeChip.text = if (searchWholeBook) "Todo el libro" else "Esta hoja"
            runSearch()
        }
        searchBar.addView(scopeChip)
        searchCounter = label("")
        searchBar.addView(searchCounter)
        searchBar.addView(iconButton(VerticalArrowDrawable(TEXT, dp(20f), true), "Anterior") { stepSearch(-1) })
        searchBar.addView(iconButton(VerticalArrowDrawable(TEXT, dp(20f), false), "Siguiente") { stepSearch(1) })
        root.addView(searchBar)

        val formulaBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFF1E2430.toInt())
            setPadding(dp(8f), 0, dp(4f), 0)
        }
        cellRef = label("A1").apply { minWidth = dp(54f) }
        formulaBar.addView(cellRef)
        formulaInput = EditText(this).apply {
            isSingleLine = true
            textSize = 14f
            setTextColor(TEXT)
            hint = "Valor o fórmula"
            setHintTextColor(MUTED)
        }
        formulaBar.addView(formulaInput, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val fx = iconButton(CarbonGlyph.FORMULA_SIGMA, "Insertar función") { showInsertFunctionDialog() }
        val apply = iconButton(CarbonVectorDrawable(CarbonGlyph.CHECK_CIRCLE, ACCENT, dp(22f)), "Aplicar") { applyFormulaBar() }
        formulaBar.addView(fx)
        formulaBar.addView(apply)
        root.addView(formulaBar)

        grid = SheetGridView(this)
        // A height of 0 with weight 1 gives the grid all the height the bars leave over.
        root.addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val bottom = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFF1E2430.toInt())
        }
        tabsRow = LinearLayout(this)
        bottom.addView(HorizontalScrollView(this).apply { addView(tabsRow) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val addSheet = iconButton(CarbonGlyph.SHEET_ADD, "Añadir hoja") { addSheet() }
        val save = iconButton(CarbonGlyph.SAVE_FLOPPY, "Guardar") { save() }
        bottom.addView(addSheet)
        bottom.addView(save)
        root.addView(bottom)
        // Only these four views hide outside editing: the function and apply buttons in the
        // formula bar, and add sheet and save at the bottom.
        editOnly = listOf(fx, apply, addSheet, save)
        setContentView(root)
        showSheet(0)
    }

    private fun label(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 13f
        setTextColor(TEXT)
        setPadding(dp(6f), 0, dp(6f), 0)
    }

    private fun chip(text: String, onClick: () -> Unit): TextView = label(text).apply {
        background = CarbonColors.roundedBg(this@CarbonSheetViewerActivity, 0xFF2B3547.toInt(), 12f)
        setPadding(dp(10f), dp(5f), dp(10f), dp(5f))
        setOnClickListener { onClick() }
    }

    /**
     * Stores the requested mode even while locked, so unlocking restores it. The button icon and
     * description show the mode a tap switches to.
     */
    private fun setEditMode(edit: Boolean) {
        isEditMode = edit
        val editable = edit && !isLockedReadOnly
        editOnly.forEach { it.visibility = if (editable) View.VISIBLE else View.GONE }
        formulaInput.isEnabled = editable
        editButton.setImageDrawable(CarbonVectorDrawable(if (edit) CarbonGlyph.READ_BOOK else CarbonGlyph.EDIT_PEN, TEXT, dp(22f)))
        editButton.contentDescription = if (edit) "Leer" else "Editar"
        // Switches the grid between 100 % zoom and the fitted read zoom.
        grid.applyModeZoom()
    }

    /**
     * Recreates one tab per sheet and highlights currentSheet; showSheet calls it, so the
     * highlight follows sheet changes.
     */
    private fun rebuildTabs() {
        tabsRow.removeAllViews()
        sheets.forEachIndexed { index, sheet ->
            tabsRow.addView(label(sheet.name).apply {
                setPadding(dp(14f), dp(10f), dp(14f), dp(10f))
                setTextColor(if (index == currentSheet) TEXT else MUTED)
                typeface = if (index == currentSheet) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                setOnClickListener { showSheet(index) }
            })
        }
    }

    // ---------------------------------------------------------------- cells

    /** Shows sheet [index] from its top-left corner, with its first window of cells. */
    internal fun showSheet(index: Int) {
        currentSheet = index
        loadedCells.clear()
        merges = emptyList()
        colWidths = emptyMap()
        fetchedRows = 0
        fetchedCols = 0
        grid.viewRowMap = null
        grid.scrollXPos = 0f
        grid.scrollYPos = 0f
        // The first window covers rows 0..99 and columns 0..25, that is FETCH_ROWS by FETCH_COLS.
        fetchWindow(0, 0, FETCH_ROWS - 1, FETCH_COLS - 1)
        setSingleSelection(0, 0)
        hasUserSelectedCell = false
        rebuildTabs()
        updateFormulaBarFromSelection()
        // Recomputes the fitted read zoom, since the used column count changed with the sheet.
        grid.applyModeZoom()
        grid.invalidate()
    }

    /** Loads the cells of rows r0..r1 and columns c0..c1 of the current sheet. */
    internal fun fetchWindow(r0: Int, c0: Int, r1: Int, c1: Int) {
        // Cells in the reply are added or replaced, and a returned empty cell removes its stale
        // entry.
        val window = RustOfficeEngine.getSheetWindow(handle, currentSheet, r0, c0, r1, c1)
        for (cell in window.cells.values) putCell(cell)
        // IntArray equality is by identity, so merges are compared through toList to drop ranges
        // already known.
        if (window.merges.isNotEmpty()) merges = (merges + window.merges).distinctBy { it.toList() }
        // For the same column, later widths override earlier ones.
        if (window.colWidths.isNotEmpty()) colWidths = colWidths + window.colWidths
        // Bounds only grow: after 100 rows, a fetch of rows 100..219 makes fetchedRows 220.
        fetchedRows = maxOf(fetchedRows, r1 + 1)
        fetchedCols = maxOf(fetchedCols, c1 + 1)
    }

    private fun putCell(cell: RustOfficeEngine.CellData) {
        val key = RustOfficeEngine.cellKey(cell.row, cell.col)
        if (cell.display.isEmpty() && cell.rawInput.isEmpty()) loadedCells.remove(key)
        else loadedCells[key] = RichCellData(cell.row, cell.col, cell.display, cell.rawInput, cell.formula, cell.bold, cell.italic,
            cell.align, cell.fgColor, cell.bgColor, cell.isNumber)
    }

    /**
     * Null both for an empty cell and for one not fetched yet.
     */
    internal fun cellAt(row: Int, col: Int): RichCellData? = loadedCells[RustOfficeEngine.cellKey(row, col)]

    /** The loaded cells, row by row and left to right. */
    internal fun snapshotLoadedCells(): List<RichCellData> =
        loadedCells.values.sortedWith(SnapshotLoadedCellsThenByColumn(SnapshotLoadedCellsRowComparator()))

    /**
     * The larger of the metadata's maxRow and one past the last loaded row; 0 with neither. For
     * example, maxRow 12 and a loaded cell on row 40 give 41.
     */
    internal fun usedRows(): Int = maxOf(sheets.getOrNull(currentSheet)?.maxRow ?: 0, (loadedCells.values.maxOfOrNull { it.row } ?: -1) + 1)

    /**
     * Same rule for columns, for example maxCol 3 and a loaded cell in column 7 give 8.
     */
    internal fun usedCols(): Int = maxOf(sheets.getOrNull(currentSheet)?.maxCol ?: 0, (loadedCells.values.maxOfOrNull { it.col } ?: -1) + 1)

    internal fun columnWidthUnits(col: Int): Float = colWidths[col] ?: 10f

    internal fun mergeList(): List<IntArray> = merges

    /**
     * Collapses the selection to one cell and redraws; the formula bar is left alone, so callers
     * follow with updateFormulaBarFromSelection.
     */
    internal fun setSingleSelection(row: Int, col: Int) {
        selRow = row
        selCol = col
        selEndRow = row
        selEndCol = col
        grid.invalidate()
    }

    /**
     * Moves only the far corner; the anchor, and with it the formula bar's input, stays.
     */
    internal fun extendSelection(row: Int, col: Int) {
        selEndRow = row
        selEndCol = col
        grid.invalidate()
    }

    /** The reference of the selection ("B3", "A1:C4") and the anchor cell's input. */
    internal fun updateFormulaBarFromSelection() {
        val anchor = cellName(selRow, selCol)
        cellRef.text = if (selEndRow == selRow && selEndCol == selCol) anchor else "$anchor:${cellName(selEndRow, selEndCol)}"
        // Shows the anchor cell's formula when it has one, otherwise its raw input, and empty text
        // for an unloaded cell.
        formulaInput.setText(cellAt(selRow, selCol)?.let { it.formula.ifEmpty { it.raw } }.orEmpty())
    }

    /** Writes the formula bar's text into the selected cell and shows what the engine answers. */
    internal fun applyFormulaBar() {
        // Does nothing outside editing.
        if (!isEditMode || isLockedReadOnly) return
        val answer = RustOfficeEngine.setCellAndRecalc(handle, currentSheet, selRow, selCol, formulaInput.text.toString())
        // Success is judged only by the reply parsing as JSON with a cells array; the array's
        // contents are not used, and the loaded area is refetched instead.
        val cells = runCatching { JSONObject(answer).optJSONArray("cells") }.getOrNull()
        if (cells == null) {
            Toast.makeText(this, "No se pudo cambiar la celda", Toast.LENGTH_SHORT).show()
            return
        }
        // The edited cell is dropped first, so a cell the refetch no longer returns does not keep
        // its old value.
        loadedCells.remove(RustOfficeEngine.cellKey(selRow, selCol))
        // Refetches the whole loaded rectangle, so recalculated values anywhere in it show up.
        fetchWindow(0, 0, fetchedRows - 1, fetchedCols - 1)
        modified = true
        grid.invalidate()
    }

    /** Starts typing into the selected cell through the formula bar. */
    internal fun beginCellEdit() {
        formulaInput.requestFocus()
        // Puts the caret after the existing text.
        formulaInput.setSelection(formulaInput.length())
    }

    /**
     * Replaces the saved selection with "NAME(" and makes sure the text starts with "=". For
     * example, "1+" with the caret at 2 and SUM gives "=1+SUM(", with the caret at 7 after the
     * parenthesis. Positions are clamped because the text may have changed since they were saved.
     */
    internal fun insertFunction(name: String, selStart: Int, selEnd: Int) {
        val text = formulaInput.text
        val start = selStart.coerceIn(0, text.length)
        val end = selEnd.coerceIn(start, text.length)
        text.replace(start, end, "$name(")
        if (!text.startsWith("=")) text.insert(0, "=")
        formulaInput.requestFocus()
        formulaInput.setSelection(text.indexOf("$name(") + name.length + 1)
    }

    /**
     * Names the new sheet from the current count (three sheets give "Hoja 4"), then rereads the
     * metadata so tabs and counts include it, and shows the index the engine returned.
     */
    private fun addSheet() {
        val index = RustOfficeEngine.addSheet(handle, "Hoja ${sheets.size + 1}")
        val info = RustOfficeEngine.getWorkbookInfo(handle)
        if (index < 0 || info == null) {
            Toast.makeText(this, "No se pudo añadir la hoja", Toast.LENGTH_SHORT).show()
            return
        }
        sheets = info.sheets
        modified = true
        showSheet(index)
    }

    /**
     * Writes over the opened file. A reply starting with ERROR is shown as it is and leaves
     * modified set, so drafts keep being written.
     */
    private fun save() {
        val result = RustOfficeEngine.saveWorkbook(handle, file.absolutePath)
        if (result.startsWith("ERROR")) {
            Toast.makeText(this, result, Toast.LENGTH_LONG).show()
            return
        }
        modified = false
        CarbonPrintAndDraftHelper.clearDraftBinary(this, DRAFT_KEY, file.absolutePath, draftExt())
        Toast.makeText(this, "Libro guardado", Toast.LENGTH_SHORT).show()
    }

    /** Freezes the rows above and the columns left of the selected cell, or unfreezes. */
    private fun toggleFreeze() {
        if (freezeRows > 0 || freezeCols > 0) {
            freezeRows = 0
            freezeCols = 0
        } else {
            freezeRows = selRow
            freezeCols = selCol
        }
        // The frozen area changes the scroll limits, so the scroll is clamped again.
        grid.clampScroll()
        grid.invalidate()
    }

    /** Shows the rows below the frozen ones sorted by the selected column (the data stays), or as they are. */
    private fun toggleSortByColumn() {
        if (grid.viewRowMap != null) {
            grid.viewRowMap = null
        } else {
            val fixed = (0 until freezeRows).toList()
            val byRow = snapshotLoadedCells().filter { it.col == selCol }.associateBy { it.row }
            // Keys in order: rows with a cell in the column before empty rows, then the raw value
            // as a number, then the lowercased display. compareBy puts null keys first, so among
            // filled rows the non-numeric ones come before the numbers.
            val sorted = (freezeRows until usedRows()).sortedWith(compareBy<Int>({ byRow[it] == null }, { byRow[it]?.raw?.toDoubleOrNull() }, { byRow[it]?.display?.lowercase() }))
            // The map stops at usedRows, so later visual rows get -1 from dataRowForVisual and
            // show as empty.
            grid.viewRowMap = (fixed + sorted).toIntArray()
        }
        grid.invalidate()
    }

    // ---------------------------------------------------------------- search

    private fun runSearch() {
        // Asks the engine for hits across the whole book with the trimmed text, then either sorts
        // all hits through the chained comparators or keeps only the current sheet's hits.
        val hits = RustOfficeEngine.searchWorkbook(handle, searchInput.text.toString().trim())
        searchHits = if (searchWholeBook) {
            hits.sortedWith(SearchHitThenColumn(SearchHitThenRow(SearchHitSheetIndexComparator())))
        } else {
            hits.filter { it.sheetIndex == currentSheet }.sortedWith(SearchHitThenColumn(SearchHitRowComparator()))
        }
        // Each new search jumps to its first hit.
        searchHitIndex = if (searchHits.isEmpty()) -1 else 0
        showSearchHit()
    }

    private fun stepSearch(delta: Int) {
        if (searchHits.isEmpty()) return
        // Wraps around: with 5 hits, index 0 and -1 give 4, and index 4 and +1 give 0.
        searchHitIndex = Math.floorMod(searchHitIndex + delta, searchHits.size)
        showSearchHit()
    }

    private fun showSearchHit() {
        searchCounter.text = if (searchHits.isEmpty()) "0/0" else "${searchHitIndex + 1}/${searchHits.size}"
        val hit = searchHits.getOrNull(searchHitIndex) ?: return
        // A hit on another sheet switches sheets first. showSheet resets the selection and the
        // scroll, which the next lines then set to the hit.
        if (hit.sheetIndex != currentSheet) showSheet(hit.sheetIndex)
        setSingleSelection(hit.row, hit.col)
        updateFormulaBarFromSelection()
        // Places the hit a third of the way into the view and loads cells around it.
        grid.scrollToCell(hit.row, hit.col)
    }

    // ---------------------------------------------------------------- dialogs

    private fun showInsertFunctionDialog() {
        // The caret range is saved before the dialog takes focus, so the chosen function goes
        // where the caret was; a -1 from no selection is raised to 0.
        val savedStart = formulaInput.selectionStart.coerceAtLeast(0)
        val savedEnd = formulaInput.selectionEnd.coerceAtLeast(savedStart)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14f), dp(6f), dp(14f), 0)
        }
        val search = EditText(this).apply {
            hint = "Buscar función"
            isSingleLine = true
        }
        val chips = LinearLayout(this)
        box.addView(HorizontalScrollView(this).apply { addView(chips) })
        box.addView(search)
        val listCol = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val listScroll = ScrollView(this).apply { addView(listCol) }
        box.addView(listScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(320f)))
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Insertar función")
            .setView(box)
            .setNegativeButton("Cancelar", null)
            .create()
        // One mutable holder shared by the chip clicks, the search watcher and
        // rebuildFunctionList, so all of them read the same selected category.
        val category = Ref.ObjectRef<String>().apply { element = SheetFunctionCatalog.ALL }
        for (name in SheetFunctionCatalog.categories) {
            chips.addView(chip(name) {
                category.element = name
                rebuildFunctionList(search, listCol, category, this, listScroll, dialog, savedStart, savedEnd)
            })
        }
        search.addTextChangedListener(InsertFunctionSearchWatcher(search, listCol, category, this, listScroll, dialog, savedStart, savedEnd))
        // Fills the list once, for the ALL category and an empty query, before the dialog shows.
        rebuildFunctionList(search, listCol, category, this, listScroll, dialog, savedStart, savedEnd)
        dialog.show()
    }

    /**
     * Mutable holders let the step action and the two buttons share the sheet index and a busy
     * flag. The workbook handle and the sheet count are captured when the dialog opens.
     */
    private fun showVisualSheetPreviewDialog() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val title = label("").apply { setPadding(dp(16f), dp(10f), dp(16f), dp(6f)) }
        val image = ZoomableBitmapView(this)
        val nav = LinearLayout(this).apply { gravity = Gravity.CENTER }
        val previous = chip("Hoja anterior") {}
        val next = chip("Hoja siguiente") {}
        nav.addView(previous)
        nav.addView(label(" "))
        nav.addView(next)
        box.addView(title)
        box.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(360f)))
        box.addView(nav)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setView(box)
            .setNegativeButton("Cerrar", null)
            .create()
        val busy = Ref.BooleanRef()
        val index = Ref.IntRef().apply { element = currentSheet }
        // Passed in this order: title, image, the bitmap holder (empty at first, it receives each
        // render), previous and next.
        val refs = listOf<Any?>(title, image, null, previous, next).map { value -> Ref.ObjectRef<Any?>().apply { element = value } }
        val step = ShowVisualSheetPreviewDialogAction(busy, index, refs[0], refs[1], refs[2], this, handle, sheets.size, dialog, refs[3], refs[4])
        previous.setOnClickListener {
            // Clicks are ignored while a render is pending and at either end of the sheet list.
            if (index.element > 0 && !busy.element) {
                index.element--
                step()
            }
        }
        next.setOnClickListener {
            if (index.element < sheets.size - 1 && !busy.element) {
                index.element++
                step()
            }
        }
        dialog.show()
        // The first render starts only after show, because showPreviewSheet returns early unless
        // the dialog is showing.
        step()
    }

    /** The sheet's print pages, each rendered by the engine onto an A4 page, sent to print. */
    private fun printSheet() {
        // Runs on the calling thread. The engine renders each page into a white PRINT_W by PRINT_H
        // bitmap, which is drawn onto a PDF page of the same size; PDF page numbers start at 1.
        val pages = RustOfficeEngine.getSheetPrintPageCount(handle, currentSheet)
        val doc = PdfDocument()
        try {
            for (page in 0 until pages) {
                val bitmap = Bitmap.createBitmap(PRINT_W, PRINT_H, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                RustOfficeEngine.renderSheetPrintPageToBitmap(handle, currentSheet, page, bitmap)
                val pdfPage = doc.startPage(PdfDocument.PageInfo.Builder(PRINT_W, PRINT_H, page + 1).create())
                pdfPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                doc.finishPage(pdfPage)
                bitmap.recycle()
            }
            // The millisecond timestamp gives each print file its own name in the cache.
            val out = File(cacheDir, "hoja_${System.currentTimeMillis()}.pdf")
            out.outputStream().use { doc.writeTo(it) }
            CarbonPrintAndDraftHelper.printPdfFile(this, out, "${file.nameWithoutExtension} - ${sheets.getOrNull(currentSheet)?.name.orEmpty()}", deleteAfterPrint = true)
        } finally {
            // The PDF document is closed even when rendering or writing throws.
            doc.close()
        }
    }

    companion object {
        private const val DRAFT_KEY = "sheet"
        /**
         * Size of the first window, and of the extra margin each later fetch adds beyond the
         * visible edge.
         */
        private const val FETCH_ROWS = 100
        private const val FETCH_COLS = 26
        private const val PRINT_W = 595
        private const val PRINT_H = 842
        private const val TEXT = 0xFFF3F5F8.toInt()
        private const val MUTED = 0xFF8B94A5.toInt()
        private const val ACCENT = 0xFF1F73F0.toInt()

        /** "A", "Z", "AA"... for a 0-based column. */
        internal fun columnName(col: Int): String {
            // Bijective base 26: the -1 after dividing makes each letter stand for 1..26 instead
            // of 0..25. 25 gives Z; 26 gives A, then n = 0 gives A, so AA; 701 gives ZZ; 702 gives
            // AAA.
            var n = col
            val sb = StringBuilder()
            do {
                sb.insert(0, ('A' + n % 26))
                n = n / 26 - 1
            } while (n >= 0)
            return sb.toString()
        }

        /**
         * Rows are 0-based, so (0, 0) gives A1.
         */
        internal fun cellName(row: Int, col: Int): String = "${columnName(col)}${row + 1}"

        /** Refills the function list for the search text and category; a row inserts its function. */
        fun rebuildFunctionList(
            searchInput: EditText,
            listCol: LinearLayout,
            selectedCategory: Ref.ObjectRef<String>,
            activity: CarbonSheetViewerActivity,
            listScroll: ScrollView,
            dialog: AlertDialog,
            savedSelStart: Int,
            savedSelEnd: Int,
        ) {
            // Matching ignores case and checks both the name and the description; a blank query
            // lists the whole category.
            val query = searchInput.text.toString().trim().lowercase()
            // The holder's element is nullable, so an unset category falls back to ALL.
            val category = selectedCategory.element ?: SheetFunctionCatalog.ALL
            listCol.removeAllViews()
            val matches = SheetFunctionCatalog.functions.filter { function ->
                (category == SheetFunctionCatalog.ALL || function.category == category) &&
                    (query.isEmpty() || function.name.lowercase().contains(query) || function.description.lowercase().contains(query))
            }
            if (matches.isEmpty()) {
                listCol.addView(TextView(activity).apply {
                    text = "Ninguna función coincide"
                    setPadding(activity.dp(8f), activity.dp(12f), activity.dp(8f), activity.dp(12f))
                })
            }
            for (function in matches) {
                listCol.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(activity.dp(8f), activity.dp(8f), activity.dp(8f), activity.dp(8f))
                    addView(TextView(activity).apply {
                        text = function.name
                        textSize = 15f
                        typeface = Typeface.DEFAULT_BOLD
                    })
                    addView(TextView(activity).apply {
                        text = "${function.syntax} · ${function.description}"
                        textSize = 12f
                    })
                    setOnClickListener {
                        // Inserts at the caret range saved when the dialog opened, then closes the
                        // dialog.
                        activity.insertFunction(function.name, savedSelStart, savedSelEnd)
                        dialog.dismiss()
                    }
                })
            }
            // Shows a refilled list from its first entry.
            listScroll.scrollTo(0, 0)
        }

        /**
         * One step of the visual sheet preview: renders sheet [sheetIndex] of workbook
         * [workbookHandle] (of [sheetCount] sheets) into the preview: [titleRef] holds the title,
         * [imageRef] the ZoomableBitmapView, [bitmapRef] the bitmap shown, [previousRef] and
         * [nextRef] the previous and next buttons; [busy] is set while a sheet renders.
         */
        fun showPreviewSheet(
            busy: Ref.BooleanRef,
            sheetIndex: Ref.IntRef,
            titleRef: Ref.ObjectRef<*>,
            imageRef: Ref.ObjectRef<*>,
            bitmapRef: Ref.ObjectRef<Any?>,
            activity: CarbonSheetViewerActivity,
            workbookHandle: Long,
            sheetCount: Int,
            dialog: Dialog,
            previousRef: Ref.ObjectRef<*>,
            nextRef: Ref.ObjectRef<*>,
        ): Any? {
            // Returns at once while a render is pending, once the dialog is closed, or when there
            // are no sheets; only the posted callback clears the busy flag.
            if (busy.element || !dialog.isShowing || sheetCount <= 0) return Unit
            busy.element = true
            val sheet = sheetIndex.element.coerceIn(0, sheetCount - 1)
            val title = titleRef.element as TextView
            val view = imageRef.element as ZoomableBitmapView
            (previousRef.element as View).alpha = if (sheet > 0) 1f else 0.4f
            (nextRef.element as View).alpha = if (sheet < sheetCount - 1) 1f else 0.4f
            val name = activity.sheets.getOrNull(sheet)?.name.orEmpty()
            title.text = "Hoja ${sheet + 1} de $sheetCount · $name"
            val meta = activity.sheets.getOrNull(sheet)
            // Size from the metadata: 80 px per column (at least 6 columns, capped at 2000) by 24
            // px per row (at least 20 rows, capped at 3000). maxCol 10 and maxRow 100 give 800 by
            // 2400; maxCol 40 would give 3200, capped to 2000.
            val width = ((meta?.maxCol ?: 0).coerceAtLeast(6) * 80).coerceAtMost(2000)
            val height = ((meta?.maxRow ?: 0).coerceAtLeast(20) * 24).coerceAtMost(3000)
            // The bitmap is created and rendered on the worker, so the UI thread only swaps it in.
            activity.worker.execute {
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                val result = RustOfficeEngine.renderSheetToBitmap(workbookHandle, sheet, bitmap)
                activity.mainHandler.post {
                    // Cleared before the destroyed check, so the flag never stays set after a
                    // render.
                    busy.element = false
                    if (activity.isDestroyed) return@post
                    (bitmapRef.element as? Bitmap)?.recycle()
                    bitmapRef.element = bitmap
                    view.setBitmap(bitmap)
                    // A negative engine result still shows the bitmap and adds a "no preview" note
                    // to the title.
                    if (result < 0) title.text = "${title.text} · sin vista previa"
                }
            }
            return Unit
        }
    }

    /**
     * The cells under column letters and row numbers. Content coordinates are zoomed pixels;
     * frozen rows and columns stay put while the rest scrolls.
     */
    inner class SheetGridView(context: Context) : View(context) {
        /**
         * Drives flings; computeScroll copies its position into scrollXPos and scrollYPos.
         */
        val scroller = OverScroller(context)
        /**
         * Reused [visual row, column] output buffer for screenToCell.
         */
        val tmpCellCoords = IntArray(2)
        /**
         * When set, the index is the visual row and the value is the data row; null shows rows in
         * data order.
         */
        var viewRowMap: IntArray? = null
        /**
         * While true, onTouchEvent turns finger moves into range extension instead of passing them
         * to the detectors.
         */
        var isDraggingRangeFromLongPress = false
        var zoom = 1f
        var fittedReadZoom = 1f
        /**
         * Frozen counts that actually fit, recomputed by computeEffectiveFreeze before each draw
         * and each hit test.
         */
        var effFreezeColsCache = 0
        var effFreezeRowsCache = 0
        /**
         * Scroll in zoomed content pixels, applied only to the unfrozen parts.
         */
        var scrollXPos = 0f
        var scrollYPos = 0f
        private val scaleDetector = ScaleGestureDetector(context, SheetGridScaleListener(this))
        private val gestureDetector = GestureDetector(context, SheetGridGestureListener(this, this@CarbonSheetViewerActivity))
        private val density = resources.displayMetrics.density
        private val baseRowH = 24f * density
        /**
         * Pixels per width unit at zoom 1, so a default 10-unit column is 80 dp wide.
         */
        private val unitW = 8f * density
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()

        fun colHeaderH(): Float = 26f * density

        fun rowHeaderW(): Float = 44f * density

        /**
         * At least 60 rows and at least 30 rows past the used ones, so the view can scroll beyond
         * the data; usedRows 100 gives 130.
         */
        fun rowCount(): Int = maxOf(usedRows() + 30, 60)

        /**
         * usedCols 3 gives 15, and usedCols 20 gives 26.
         */
        fun colCount(): Int = maxOf(usedCols() + 6, 15)

        /**
         * Sums the widths of all columns before col, so the cost grows with col. With default
         * widths, column 3 starts at 240 dp at zoom 1.
         */
        fun colLeftPx(col: Int): Float {
            var x = 0f
            for (c in 0 until col) x += columnWidthUnits(c) * unitW
            return x * zoom
        }

        /**
         * All rows share one height, so a row's top is a plain multiplication.
         */
        fun rowTopPx(row: Int): Float = row * baseRowH * zoom

        /**
         * Linear scan, clamped to the last column; a negative x gives column 0.
         */
        private fun colAt(contentX: Float): Int {
            var c = 0
            while (c < colCount() - 1 && colLeftPx(c + 1) <= contentX) c++
            return c
        }

        /**
         * At density 2 and zoom 1 rows are 48 px high, so y 100 gives row 2; the result is clamped
         * to the row count.
         */
        private fun rowAt(contentY: Float): Int = (contentY / (baseRowH * zoom)).toInt().coerceIn(0, rowCount() - 1)

        /**
         * Content width minus the visible area right of the row header, never below 0.
         */
        fun maxScrollX(): Float = (colLeftPx(colCount()) - (width - rowHeaderW())).coerceAtLeast(0f)

        fun maxScrollY(): Float = (rowTopPx(rowCount()) - (height - colHeaderH())).coerceAtLeast(0f)

        fun clampScroll() {
            scrollXPos = scrollXPos.coerceIn(0f, maxScrollX())
            scrollYPos = scrollYPos.coerceIn(0f, maxScrollY())
        }

        /** The frozen panes that fit: at most half the view each way. */
        fun computeEffectiveFreeze(viewW: Float, viewH: Float) {
            var rows = freezeRows
            while (rows > 0 && rowTopPx(rows) > viewH / 2) rows--
            var cols = freezeCols
            while (cols > 0 && colLeftPx(cols) > viewW / 2) cols--
            effFreezeRowsCache = rows
            effFreezeColsCache = cols
        }

        /** Read mode fits the used columns to the width; edit mode shows cells at 100 %. */
        fun applyModeZoom() {
            if (width <= 0) return
            // maxOf(usedCols(), 1) keeps the divisor above 0 on an empty sheet.
            val usedWidth = (0 until maxOf(usedCols(), 1)).sumOf { (columnWidthUnits(it) * unitW).toDouble() }.toFloat()
            fittedReadZoom = ((width - rowHeaderW()) / usedWidth).coerceIn(0.45f, 1f)
            zoom = if (isEditMode) 1f else fittedReadZoom
            clampScroll()
            invalidate()
        }

        /** The visual row and column under a screen point, outside the headers. */
        fun screenToCell(x: Float, y: Float, out: IntArray): Boolean {
            if (x < rowHeaderW() || y < colHeaderH()) return false
            computeEffectiveFreeze(width - rowHeaderW(), height - colHeaderH())
            val cx = x - rowHeaderW()
            val cy = y - colHeaderH()
            val frozenW = colLeftPx(effFreezeColsCache)
            val frozenH = rowTopPx(effFreezeRowsCache)
            out[1] = colAt(if (cx < frozenW) cx else cx + scrollXPos)
            out[0] = rowAt(if (cy < frozenH) cy else cy + scrollYPos)
            return true
        }

        /** The data row shown on visual row [row]; -1 when none. */
        fun dataRowForVisual(row: Int): Int {
            val map = viewRowMap ?: return row
            return if (row in map.indices) map[row] else -1
        }

        /**
         * -1 when the data row is not in the row map, for example a row past usedRows at sort
         * time.
         */
        private fun visualRowForData(row: Int): Int = viewRowMap?.indexOf(row) ?: row

        /**
         * Ranges are inclusive, as [firstRow, firstCol, lastRow, lastCol].
         */
        fun findMergeContaining(row: Int, col: Int): IntArray? =
            mergeList().firstOrNull { row in it[0]..it[2] && col in it[1]..it[3] }

        /** With rows reordered, only a merge within one row still holds together. */
        fun findSafeMergeForVisual(dataRow: Int, col: Int): IntArray? = findMergeContaining(dataRow, col)?.takeIf { it[0] == it[2] }

        /** A tap selects a cell (a column header: its column); a double tap in edit mode edits it. */
        fun handleCellTap(x: Float, y: Float, isDoubleTap: Boolean): Boolean {
            if (y <= colHeaderH() && x > rowHeaderW()) {
                val col = colAt(x - rowHeaderW() + (if (x - rowHeaderW() < colLeftPx(effFreezeColsCache)) 0f else scrollXPos))
                setSingleSelection(0, col)
                extendSelection(usedRows().coerceAtLeast(1) - 1, col)
                updateFormulaBarFromSelection()
                return true
            }
            if (!screenToCell(x, y, tmpCellCoords)) return false
            val row = dataRowForVisual(tmpCellCoords[0])
            if (row < 0) return false
            val col = tmpCellCoords[1]
            // A tap inside a merge selects the merge's top-left cell; while sorted, only
            // single-row merges count.
            val merge = if (viewRowMap == null) findMergeContaining(row, col) else findSafeMergeForVisual(row, col)
            setSingleSelection(merge?.get(0) ?: row, merge?.get(1) ?: col)
            hasUserSelectedCell = true
            updateFormulaBarFromSelection()
            if (isDoubleTap && isEditMode && !isLockedReadOnly) beginCellEdit()
            return true
        }

        /** Loads more cells when the view nears the end of what is loaded. */
        fun maybeFetchMoreCells() {
            val lastRow = rowAt(scrollYPos + height) + 20
            val lastCol = colAt(scrollXPos + width) + 5
            if (lastRow >= fetchedRows) fetchWindow(fetchedRows, 0, lastRow + FETCH_ROWS, fetchedCols - 1)
            if (lastCol >= fetchedCols) fetchWindow(0, fetchedCols, fetchedRows - 1, lastCol + FETCH_COLS)
        }

        fun scrollToCell(row: Int, col: Int) {
            // A data row missing from the row map is treated as visual row 0.
            scrollYPos = rowTopPx(visualRowForData(row).coerceAtLeast(0)) - (height - colHeaderH()) / 3
            scrollXPos = colLeftPx(col) - (width - rowHeaderW()) / 3
            clampScroll()
            maybeFetchMoreCells()
            invalidate()
        }

        /**
         * Each fling frame updates and clamps the scroll, loads cells coming into view and asks
         * for another frame.
         */
        override fun computeScroll() {
            if (scroller.computeScrollOffset()) {
                scrollXPos = scroller.currX.toFloat()
                scrollYPos = scroller.currY.toFloat()
                clampScroll()
                maybeFetchMoreCells()
                postInvalidateOnAnimation()
            }
        }

        /**
         * The first real size triggers the zoom fit and the first extra fetch, both of which need
         * width and height.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            applyModeZoom()
            maybeFetchMoreCells()
        }

        /**
         * The scale detector sees every event first, and the gesture detector is skipped while a
         * pinch is in progress, so a pinch is not also read as a scroll or a tap. Every event is
         * consumed.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (isDraggingRangeFromLongPress) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_MOVE -> if (screenToCell(event.x, event.y, tmpCellCoords)) {
                        val row = dataRowForVisual(tmpCellCoords[0])
                        if (row >= 0) extendSelection(row, tmpCellCoords[1])
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        isDraggingRangeFromLongPress = false
                        updateFormulaBarFromSelection()
                    }
                }
                return true
            }
            scaleDetector.onTouchEvent(event)
            if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
            return true
        }

        /**
         * offsetX and offsetY are the scroll applied to this block, 0 for frozen parts. Each cell
         * gets a white fill and a grid stroke; cells outside the view are skipped.
         */
        private fun drawCells(canvas: Canvas, rows: IntRange, cols: IntRange, offsetX: Float, offsetY: Float) {
            val left0 = rowHeaderW() - offsetX
            val top0 = colHeaderH() - offsetY
            paint.textSize = 13f * density * zoom
            for (visual in rows) {
                val row = dataRowForVisual(visual)
                val top = top0 + rowTopPx(visual)
                if (top > height || top + baseRowH * zoom < colHeaderH()) continue
                for (col in cols) {
                    val left = left0 + colLeftPx(col)
                    val right = left0 + colLeftPx(col + 1)
                    if (left > width || right < rowHeaderW()) continue
                    rect.set(left, top, right, top + baseRowH * zoom)
                    paint.style = Paint.Style.FILL
                    paint.color = Color.WHITE
                    canvas.drawRect(rect, paint)
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 1f
                    paint.color = 0xFFD5DAE1.toInt()
                    canvas.drawRect(rect, paint)
                    paint.style = Paint.Style.FILL
                    // A visual row with no data row (-1) draws as empty cells.
                    val cell = if (row >= 0) cellAt(row, col) else null
                    if (cell != null) {
                        paint.color = 0xFF1E232C.toInt()
                        paint.typeface = if (cell.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                        val textW = paint.measureText(cell.display)
                        // Numbers and right-aligned cells hug the right edge, and the rest start 4
                        // dp from the left; the text is clipped to its cell.
                        val x = if (cell.isNumber || cell.align == "right") right - textW - 4 * density else left + 4 * density
                        canvas.save()
                        canvas.clipRect(rect)
                        canvas.drawText(cell.display, x, rect.bottom - 7 * density * zoom, paint)
                        canvas.restore()
                    }
                }
            }
        }

        /**
         * Draws four blocks, each clipped to its own area: the scrolling body, the frozen rows
         * (horizontal scroll only), the frozen columns (vertical scroll only) and the frozen
         * corner. The selection and headers go on top, so headers cover any cells beneath them.
         */
        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(0xFFF2F4F7.toInt())
            if (width <= 0) return
            computeEffectiveFreeze(width - rowHeaderW(), height - colHeaderH())
            val fr = effFreezeRowsCache
            val fc = effFreezeColsCache
            val rows = rowCount()
            val cols = colCount()
            val frozenW = colLeftPx(fc)
            val frozenH = rowTopPx(fr)
            // The scrolling body starts at the first unfrozen row and column.
            val firstRow = rowAt(scrollYPos + frozenH).coerceAtLeast(fr)
            val firstCol = colAt(scrollXPos + frozenW).coerceAtLeast(fc)
            // One extra row and column cover the partly visible edge.
            val lastRow = (rowAt(scrollYPos + height) + 1).coerceAtMost(rows - 1)
            val lastCol = (colAt(scrollXPos + width) + 1).coerceAtMost(cols - 1)
            canvas.save()
            canvas.clipRect(rowHeaderW() + frozenW, colHeaderH() + frozenH, width.toFloat(), height.toFloat())
            drawCells(canvas, firstRow..lastRow, firstCol..lastCol, scrollXPos, scrollYPos)
            canvas.restore()
            if (fr > 0) {
                canvas.save()
                canvas.clipRect(rowHeaderW() + frozenW, colHeaderH(), width.toFloat(), colHeaderH() + frozenH)
                drawCells(canvas, 0 until fr, firstCol..lastCol, scrollXPos, 0f)
                canvas.restore()
            }
            if (fc > 0) {
                canvas.save()
                canvas.clipRect(rowHeaderW(), colHeaderH() + frozenH, rowHeaderW() + frozenW, height.toFloat())
                drawCells(canvas, firstRow..lastRow, 0 until fc, 0f, scrollYPos)
                canvas.restore()
            }
            if (fr > 0 && fc > 0) drawCells(canvas, 0 until fr, 0 until fc, 0f, 0f)
            drawSelection(canvas, frozenW, frozenH)
            drawHeaders(canvas, firstRow..lastRow, firstCol..lastCol, frozenW, frozenH)
        }

        /**
         * A column's screen x, scrolled unless it starts inside the frozen width.
         */
        private fun screenX(col: Int, frozenW: Float): Float =
            rowHeaderW() + colLeftPx(col) - (if (colLeftPx(col) < frozenW) 0f else scrollXPos)

        private fun screenY(visual: Int, frozenH: Float): Float =
            colHeaderH() + rowTopPx(visual) - (if (rowTopPx(visual) < frozenH) 0f else scrollYPos)

        /**
         * Converts the data rows to visual rows and draws nothing when either end is not in the
         * row map. While sorted, the box spans the two corners' visual rows.
         */
        private fun drawSelection(canvas: Canvas, frozenW: Float, frozenH: Float) {
            val r0 = visualRowForData(minOf(selRow, selEndRow))
            val r1 = visualRowForData(maxOf(selRow, selEndRow))
            if (r0 < 0 || r1 < 0) return
            val c0 = minOf(selCol, selEndCol)
            val c1 = maxOf(selCol, selEndCol)
            rect.set(screenX(c0, frozenW), screenY(minOf(r0, r1), frozenH), screenX(c1 + 1, frozenW), screenY(maxOf(r0, r1) + 1, frozenH))
            paint.style = Paint.Style.FILL
            paint.color = 0x221F73F0
            canvas.drawRect(rect, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2 * density
            paint.color = ACCENT
            canvas.drawRect(rect, paint)
            paint.style = Paint.Style.FILL
        }

        /**
         * Paints the header bands, then labels the frozen and visible columns and rows.
         */
        private fun drawHeaders(canvas: Canvas, rows: IntRange, cols: IntRange, frozenW: Float, frozenH: Float) {
            paint.typeface = Typeface.DEFAULT
            paint.textSize = 11f * density
            paint.color = 0xFFE4E8EE.toInt()
            canvas.drawRect(0f, 0f, width.toFloat(), colHeaderH(), paint)
            canvas.drawRect(0f, 0f, rowHeaderW(), height.toFloat(), paint)
            paint.color = 0xFF4A5261.toInt()
            for (col in (0 until effFreezeColsCache) + cols) {
                val x = screenX(col, frozenW)
                val w = colLeftPx(col + 1) - colLeftPx(col)
                if (x + w < rowHeaderW() || x > width) continue
                val name = columnName(col)
                canvas.drawText(name, x + (w - paint.measureText(name)) / 2, colHeaderH() - 8 * density, paint)
            }
            for (visual in (0 until effFreezeRowsCache) + rows) {
                val y = screenY(visual, frozenH)
                if (y + baseRowH * zoom < colHeaderH() || y > height) continue
                // Row labels show the data row number, so a sorted view keeps the original
                // numbers; rows past the map show their visual number.
                val label = (dataRowForVisual(visual).takeIf { it >= 0 } ?: visual).plus(1).toString()
                canvas.drawText(label, (rowHeaderW() - paint.measureText(label)) / 2, y + baseRowH * zoom - 7 * density * zoom, paint)
            }
        }
    }

    /** A picture that pans and zooms (1 to 5 times its fitted size) under the fingers. */
    inner class ZoomableBitmapView(context: Context) : View(context) {
        /**
         * Drives flings; computeScroll copies its position into panX and panY.
         */
        val scroller = OverScroller(context)
        /**
         * Zoom on top of the fitted scale, kept between 1 and 5 by applyScaleAt.
         */
        var userScale = 1f
        /**
         * Offset of the picture's centre from the view's centre, in screen pixels.
         */
        var panX = 0f
        var panY = 0f
        private var bitmap: Bitmap? = null
        private val gestureDetector = GestureDetector(context, ZoomableBitmapGestureListener(this))
        private val scaleDetector = ScaleGestureDetector(context, ZoomableBitmapScaleListener(this))
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

        /**
         * A new bitmap resets zoom and pan.
         */
        fun setBitmap(value: Bitmap) {
            bitmap = value
            userScale = 1f
            panX = 0f
            panY = 0f
            invalidate()
        }

        /**
         * The scale at which the whole bitmap fits: 800 by 2400 in a 1000 by 720 view gives
         * min(1.25, 0.3) = 0.3.
         */
        private fun fitScale(): Float {
            val b = bitmap ?: return 1f
            return minOf(width.toFloat() / b.width, height.toFloat() / b.height)
        }

        /**
         * Half the overflow each way. The 800 px bitmap at fit 0.3 and zoom 5 is 1200 px wide in
         * 1000 px, so pan reaches ±100.
         */
        fun computeMaxPanX(): Float = ((bitmap?.width ?: 0) * fitScale() * userScale - width).coerceAtLeast(0f) / 2

        fun computeMaxPanY(): Float = ((bitmap?.height ?: 0) * fitScale() * userScale - height).coerceAtLeast(0f) / 2

        fun clampPan() {
            panX = panX.coerceIn(-computeMaxPanX(), computeMaxPanX())
            panY = panY.coerceIn(-computeMaxPanY(), computeMaxPanY())
        }

        /** Zooms to [scale] keeping the picture's point under (focusX, focusY) in place. */
        fun applyScaleAt(scale: Float, focusX: Float, focusY: Float) {
            val target = scale.coerceIn(1f, 5f)
            val pointX = (focusX - width / 2f - panX) / userScale
            val pointY = (focusY - height / 2f - panY) / userScale
            userScale = target
            panX = focusX - width / 2f - pointX * target
            panY = focusY - height / 2f - pointY * target
            clampPan()
            invalidate()
        }

        /**
         * Each fling frame moves and clamps the pan and asks for another frame.
         */
        override fun computeScroll() {
            if (scroller.computeScrollOffset()) {
                panX = scroller.currX.toFloat()
                panY = scroller.currY.toFloat()
                clampPan()
                postInvalidateOnAnimation()
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            scaleDetector.onTouchEvent(event)
            if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
            return true
        }

        /**
         * Moves the origin to the view centre plus the pan, scales, and draws the bitmap centred
         * on that origin.
         */
        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(0xFF2A303C.toInt())
            val b = bitmap ?: return
            val scale = fitScale() * userScale
            canvas.save()
            canvas.translate(width / 2f + panX, height / 2f + panY)
            canvas.scale(scale, scale)
            canvas.drawBitmap(b, -b.width / 2f, -b.height / 2f, paint)
            canvas.restore()
        }
    }
}
