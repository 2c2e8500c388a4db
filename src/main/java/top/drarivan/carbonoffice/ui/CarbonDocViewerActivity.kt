/*
 * Opens a word-processing file through a native engine handle and gives two views of it. Read mode
 * lays out engine-rendered page bitmaps in DocPageCanvasView, rendered one at a time on a
 * background executor and cached per page, with link taps, a fast-scroll thumb and search
 * highlights. Edit mode turns the engine's editable JSON into Block and Run objects, shows one
 * EditText per block, and keeps undo and redo as whole-model snapshots. Saving sends the blocks
 * back as JSON, reopens the file and drops every page cache. Unsaved edits become a draft on pause
 * and are offered again on the next open.
 */
package top.drarivan.carbonoffice.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.OverScroller
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import top.drarivan.carbonoffice.data.CarbonPrefsStore
import top.drarivan.carbonoffice.engine.CarbonPrintAndDraftHelper
import top.drarivan.carbonoffice.engine.OfficeEngineBridge
import top.drarivan.carbonoffice.engine.RustOfficeEngine
import top.drarivan.carbonoffice.model.CarbonFormat
import top.drarivan.carbonoffice.theme.CarbonColors
import top.drarivan.carbonoffice.theme.CarbonGlyph

/**
 * Word and text viewer. Read mode shows the engine's pages on a zoomable canvas with links and
 * search; edit mode shows the document's blocks as text fields, with undo, find and replace, save
 * and a draft of unsaved edits.
 */
class CarbonDocViewerActivity : Activity() {

    /**
     * A page rendered for one zoom level. scale records the userScale it was made for, and it is
     * drawn only while the zoom stays within 0.01 of that value.
     */
    internal class HiResPage(val bitmap: Bitmap, val scale: Float)

    /** A link area of a page, in page fractions: a URL, or a page of the document. */
    internal class WordPageLink(val x: Float, val y: Float, val w: Float, val h: Float, val url: String, val targetPage: Int)

    /** A word of a page and its box, in page fractions. */
    internal class WordPageBox(val text: String, val x: Float, val y: Float, val w: Float, val h: Float)

    /** A stretch of a block's text in one style; size in sp (0 = the block's), color 0 = default. */
    internal data class Run(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val underline: Boolean = false,
        val size: Float = 0f,
        val color: Int = 0,
    )

    /** A paragraph, heading or list item; the style fields are those of most of its text. */
    internal data class Block(
        var type: String,
        var level: Int,
        var text: String,
        val runs: MutableList<Run>,
        var bold: Boolean = false,
        var italic: Boolean = false,
        var underline: Boolean = false,
        var size: Float = 0f,
        var color: Int = 0,
    ) {
        /**
         * copy() alone would share the runs list. This gives the copy its own list, so editing one
         * block's runs does not change a snapshot. The Run objects are immutable and can be
         * shared.
         */
        fun deepCopy(): Block = copy(runs = runs.toMutableList())
    }

    /**
     * An undo state: deep-copied blocks, the index of the focused block field, and its cursor (-1
     * when there is none). Only the blocks are compared when deciding whether anything changed.
     */
    private class Snapshot(val blocks: List<Block>, val focus: Int, val cursor: Int)

    /**
     * Adapts TextWatcher to a single callback that receives the whole text as a String after each
     * change. A null Editable becomes an empty string.
     */
    private class AfterChange(private val onChange: (String) -> Unit) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = onChange(s?.toString().orEmpty())
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Render results come back through mainHandler. The executor's single thread runs page renders
     * one after another.
     */
    private val renderExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "carbon-doc-render") }
    private lateinit var prefs: CarbonPrefsStore
    private lateinit var file: File
    private lateinit var format: CarbonFormat
    /**
     * The native document handle; 0 means no document is open. onPause and onDestroy check for 0
     * before calling the engine.
     */
    private var handle = 0L
    /**
     * Page size in points, A4 by default, replaced by the engine's info. Only the ratio is used,
     * to derive each page's height from its width.
     */
    private var pageWidthPt = 595f
    private var pageHeightPt = 842f

    /**
     * Four per-page caches. save clears all of them, and onSizeChanged clears the two bitmap
     * caches.
     */
    internal val pageBitmaps = PageBitmapCache()
    internal val hiResPages = HiResPageCache()
    private val pageLinksCache = PageLinksCache()
    private val pageWordBoxesCache = PageWordBoxesCache()
    /**
     * Pages with a base-width render queued or running. requestPage adds to it and the render
     * callback removes from it, so a page is not queued twice while onDraw keeps asking for it.
     */
    private val pendingRenders = HashSet<Int>()

    internal lateinit var canvasView: DocPageCanvasView
    private lateinit var pageIndicator: TextView
    private lateinit var titleView: TextView
    private lateinit var readActions: LinearLayout
    private lateinit var editActions: LinearLayout
    private lateinit var searchBar: LinearLayout
    private lateinit var searchInput: EditText
    private lateinit var searchCounter: TextView
    /**
     * Read-mode search state: the engine's hits for searchQuery, and the index of the hit shown
     * (-1 when there are none).
     */
    private var searchHits: List<RustOfficeEngine.WordSearchHit> = emptyList()
    private var searchHitIndex = -1
    private var searchQuery = ""

    // Edit mode.
    internal var suppressWatcher = false
    /**
     * The edit model and its views run in parallel. blockEditTexts[i] is the field for
     * editableBlocks[i], or null for a page break, so an index from one list is used on the other.
     */
    internal val editableBlocks = ArrayList<Block>()
    internal val blockEditTexts = ArrayList<EditText?>()
    internal lateinit var editorScroll: ScrollView
    private lateinit var blocksColumn: LinearLayout
    internal lateinit var findReplaceBar: View
    private lateinit var findInput: EditText
    private lateinit var replaceInput: EditText
    private lateinit var findCounter: TextView
    /**
     * Each match is a pair of block index and start offset in that block's text. findSpans keeps
     * the highlight spans so that the next refresh can remove them.
     */
    private var findMatches: List<Pair<Int, Int>> = emptyList()
    private var findMatchIndex = -1
    private val findSpans = ArrayList<Pair<Editable, Any>>()
    private var isEditMode = false
    /**
     * Set through markModified and cleared only by a successful save. onPause writes a draft only
     * while it is set.
     */
    private var modified = false
    private val undoStack = ArrayDeque<Snapshot>()
    private val redoStack = ArrayDeque<Snapshot>()
    /**
     * The last committed state. undoStack holds the states before it and redoStack the states
     * undone from it. It starts empty, and loadBlocks sets it from the loaded blocks.
     */
    private var committed = Snapshot(emptyList(), 0, 0)
    /**
     * Counts characters changed since the last commit. typingCommit closes the typing group when
     * typing pauses.
     */
    private var pendingTypingChars = 0
    private val typingCommit = Runnable { commitUndoSnapshot() }

    private fun dp(v: Float): Int = CarbonColors.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = CarbonPrefsStore(this)
        window.decorView.setBackgroundColor(CarbonColors.BACKGROUND)
        val name = intent.getStringExtra(Intent.EXTRA_TITLE).orEmpty()
        // The title extra names the file when present; otherwise the last segment of the intent's
        // URI decides the format.
        format = CarbonFormat.fromFileName(name.ifBlank { intent.data?.lastPathSegment.orEmpty() })
        val local = ViewerSupport.localFile(this)
        handle = if (local != null) RustOfficeEngine.openWordDocument(local.absolutePath) else 0L
        val info = RustOfficeEngine.getWordDocumentInfo(handle)
        // A missing local copy and missing document info both lead to the failure screen. A handle
        // that was opened is closed first and reset to 0, so onPause and onDestroy skip the
        // engine.
        if (local == null || info == null) {
            if (handle != 0L) RustOfficeEngine.closeWordDocument(handle)
            handle = 0L
            ViewerSupport.showOpenFailure(this, local, format, "CarbonDocViewerActivity")
            return
        }
        file = local
        pageWidthPt = info.pageWidthPt
        pageHeightPt = info.pageHeightPt
        buildLayout(name.ifBlank { file.name }, info.pageCount)
        // The editable model is loaded even when the screen starts in read mode, so switching to
        // edit mode needs no further engine call.
        loadBlocks(RustOfficeEngine.getWordEditableJson(handle))
        val draft = CarbonPrintAndDraftHelper.loadDraftText(this, DRAFT_KEY, file.absolutePath)
        // A saved draft is offered first and takes over the choice of mode. Without a draft, the
        // edit-by-default preference decides.
        if (draft != null) offerDraft(draft.first) else if (prefs.isEditModeDefault()) setEditMode(true)
    }

    override fun onPause() {
        super.onPause()
        if (handle != 0L && modified) {
            // Closes any open typing group and cancels its timer before the blocks are written as
            // a draft, keyed by DRAFT_KEY and the file's path.
            commitUndoSnapshot()
            CarbonPrintAndDraftHelper.saveDraftText(this, DRAFT_KEY, file.absolutePath, blocksJson(editableBlocks).toString())
        }
    }

    override fun onDestroy() {
        // Queued renders are dropped before the handle is closed. A result already posted back is
        // discarded by the isDestroyed check in renderPage.
        renderExecutor.shutdownNow()
        if (handle != 0L) RustOfficeEngine.closeWordDocument(handle)
        handle = 0L
        super.onDestroy()
    }

    // ---------------------------------------------------------------- layout

    private fun buildLayout(title: String, pages: Int) {
        // Builds the whole screen in code: a top bar, the read search bar, the find-and-replace
        // bar, and a body. In the body, the page canvas and the white editor scroll view are
        // stacked in one FrameLayout, and setEditMode chooses which one shows.
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val bar = LinearLayout(this)
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(dp(6f), dp(6f), dp(6f), dp(6f))
        bar.addView(iconButton(CarbonGlyph.BACK, "Atrás") { finish() })
        titleView = TextView(this).apply {
            text = title
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFFF3F5F8.toInt())
            maxLines = 1
            setPadding(dp(6f), 0, dp(6f), 0)
        }
        bar.addView(titleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Read and edit actions share the bar; setEditMode shows exactly one of the two groups.
        readActions = LinearLayout(this).apply {
            // The button toggles the bar. Closing it runs an empty search, after which
            // searchHighlights returns nothing.
            addView(iconButton(CarbonGlyph.SEARCH, "Buscar") { showSearchBar(searchBar.visibility != View.VISIBLE) })
            addView(iconButton(CarbonGlyph.EDIT_PEN, "Editar") { setEditMode(true) })
        }
        editActions = LinearLayout(this).apply {
            visibility = View.GONE
            addView(iconButton(CarbonGlyph.UNDO, "Deshacer") { undo() })
            addView(iconButton(CarbonGlyph.REDO, "Rehacer") { redo() })
            addView(iconButton(CarbonGlyph.SEARCH, "Buscar y reemplazar") { showFindReplace(findReplaceBar.visibility != View.VISIBLE) })
            addView(iconButton(CarbonGlyph.SAVE_FLOPPY, "Guardar") { save() })
            addView(iconButton(CarbonGlyph.READ_BOOK, "Leer") { setEditMode(false) })
        }
        bar.addView(readActions)
        bar.addView(editActions)
        root.addView(bar)

        searchBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
            setPadding(dp(10f), 0, dp(6f), dp(6f))
        }
        searchInput = field("Buscar en el documento")
        // The search runs again on every keystroke, calling the engine on the main thread.
        searchInput.addTextChangedListener(AfterChange { runSearch(it) })
        searchBar.addView(searchInput, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        searchCounter = label("")
        searchBar.addView(searchCounter)
        searchBar.addView(iconButton(VerticalArrowDrawable(0xFFF3F5F8.toInt(), dp(20f), true), "Anterior") { stepSearch(-1) })
        searchBar.addView(iconButton(VerticalArrowDrawable(0xFFF3F5F8.toInt(), dp(20f), false), "Siguiente") { stepSearch(1) })
        root.addView(searchBar)

        findReplaceBar = buildFindReplaceBar()
        root.addView(findReplaceBar)

        val body = FrameLayout(this)
        canvasView = DocPageCanvasView(this).apply {
            totalPages = pages
            onViewportChanged = { updatePageIndicator() }
            onSingleTapPage = { page, nx, ny -> onPageTap(page, nx, ny) }
        }
        body.addView(canvasView)
        pageIndicator = label("").apply {
            background = CarbonColors.roundedBg(this@CarbonDocViewerActivity, 0xCC242C3A.toInt(), 12f)
            setPadding(dp(10f), dp(4f), dp(10f), dp(4f))
        }
        body.addView(pageIndicator, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ).apply { bottomMargin = dp(14f) })
        // White like a page and stacked over the canvas in the same FrameLayout; only one of the
        // two is visible at a time.
        editorScroll = ScrollView(this).apply {
            visibility = View.GONE
            setBackgroundColor(Color.WHITE)
        }
        blocksColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18f), dp(14f), dp(18f), dp(40f))
        }
        editorScroll.addView(blocksColumn)
        body.addView(editorScroll)
        // A height of 0 with weight 1 lets the body fill the space left by the bar and the two
        // search bars.
        root.addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        updatePageIndicator()
    }

    private fun field(hint: String): EditText = EditText(this).apply {
        this.hint = hint
        isSingleLine = true
        textSize = 14f
        setTextColor(0xFFF3F5F8.toInt())
        setHintTextColor(0xFF8B94A5.toInt())
    }

    private fun label(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 13f
        setTextColor(0xFFF3F5F8.toInt())
        setPadding(dp(6f), 0, dp(6f), 0)
    }

    private fun buildFindReplaceBar(): View {
        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.VERTICAL
        bar.visibility = View.GONE
        bar.setPadding(dp(10f), 0, dp(6f), dp(6f))
        val findRow = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        findInput = field("Buscar")
        findInput.addTextChangedListener(AfterChange { refreshFindMatches(preferCurrent = false) })
        findRow.addView(findInput, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        findCounter = label("0/0")
        findRow.addView(findCounter)
        findRow.addView(iconButton(VerticalArrowDrawable(0xFFF3F5F8.toInt(), dp(20f), true), "Coincidencia anterior") { stepFind(-1) })
        findRow.addView(iconButton(VerticalArrowDrawable(0xFFF3F5F8.toInt(), dp(20f), false), "Coincidencia siguiente") { stepFind(1) })
        bar.addView(findRow)
        val replaceRow = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        replaceInput = field("Reemplazar por")
        replaceRow.addView(replaceInput, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        replaceRow.addView(label("Reemplazar").apply { setOnClickListener { replaceCurrent() } })
        replaceRow.addView(label("Todo").apply { setOnClickListener { replaceAll() } })
        bar.addView(replaceRow)
        return bar
    }

    private fun updatePageIndicator() {
        if (!::canvasView.isInitialized) return
        // Returns early until canvasView is assigned. Pages are shown 1-based: current page 0 of 3
        // reads "1 / 3".
        pageIndicator.text = "${canvasView.currentPage + 1} / ${canvasView.totalPages}"
    }

    // ---------------------------------------------------------------- pages

    /** Renders [page] at [widthPx] off the main thread; [done] gets it on the main thread. */
    private fun renderPage(page: Int, widthPx: Int, done: (Bitmap) -> Unit) {
        // The height keeps the page's ratio, and is never less than 1: 1000 px wide at 595×842 pt
        // gives 1415 px.
        val heightPx = (widthPx * pageHeightPt / pageWidthPt).toInt().coerceAtLeast(1)
        // The handle is captured on the calling thread, so the worker thread never reads the field
        // itself.
        val docHandle = handle
        renderExecutor.execute {
            val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
            // The bitmap is filled white first, so the page shows white wherever the engine draws
            // nothing.
            bitmap.eraseColor(Color.WHITE)
            RustOfficeEngine.renderWordPageToBitmap(docHandle, page, bitmap)
            mainHandler.post {
                // The activity may be gone by the time the render finishes; in that case the
                // bitmap is dropped without touching caches or views.
                if (isDestroyed) return@post
                done(bitmap)
                // done runs before the redraw, so the cache already holds the bitmap when onDraw
                // asks for it.
                canvasView.invalidate()
            }
        }
    }

    /** The page bitmap for [page] at width [widthPx], rendered when missing. */
    internal fun requestPage(page: Int, widthPx: Int) {
        // A width of zero happens before layout. A false result from add means a render for this
        // page is already pending, at whatever width it was asked for.
        if (widthPx <= 0 || !pendingRenders.add(page)) return
        renderPage(page, widthPx) { bitmap ->
            pendingRenders.remove(page)
            pageBitmaps.put(page, bitmap)
        }
    }

    /** Renders the current page at the zoomed size, for a sharp page while zoomed in. */
    internal fun renderHiResPage(page: Int, baseWidthPx: Int, scale: Float) {
        // Skips the work when the cached hi-res page was made for about this zoom, within 0.01.
        val cached = hiResPages.get(page)
        if (cached != null && abs(cached.scale - scale) < 0.01f) return
        // The width is the base width times the zoom, capped at MAX_HI_RES_PX: 1000 px at 3× asks
        // for 2400, not 3000. Hi-res renders do not go through pendingRenders.
        renderPage(page, (baseWidthPx * scale).toInt().coerceAtMost(MAX_HI_RES_PX)) { hiResPages.put(page, HiResPage(it, scale)) }
    }

    /**
     * Links are parsed once per page and cached until save clears the cache.
     */
    private fun linksOf(page: Int): List<WordPageLink> = pageLinksCache.get(page) ?: parseLinks(page).also { pageLinksCache.put(page, it) }

    private fun parseLinks(page: Int): List<WordPageLink> {
        // Engine output that is not a JSON array counts as no links. Entries that are not objects
        // are skipped, and missing fields take the optX defaults: NaN coordinates, a blank URL and
        // target page -1.
        val array = runCatching { JSONArray(RustOfficeEngine.extractWordPageLinksJson(handle, page)) }.getOrElse { JSONArray() }
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            WordPageLink(
                o.optDouble("x").toFloat(), o.optDouble("y").toFloat(), o.optDouble("w").toFloat(), o.optDouble("h").toFloat(),
                o.optString("url", ""), o.optInt("page", -1),
            )
        }
    }

    internal fun wordBoxesOf(page: Int): List<WordPageBox> = pageWordBoxesCache.get(page) ?: parseWordBoxes(page).also { pageWordBoxesCache.put(page, it) }

    private fun parseWordBoxes(page: Int): List<WordPageBox> {
        // Parsed by the same rules as parseLinks; a missing text becomes an empty string.
        val array = runCatching { JSONArray(RustOfficeEngine.extractWordPageWordBoxesJson(handle, page)) }.getOrElse { JSONArray() }
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            WordPageBox(o.optString("text"), o.optDouble("x").toFloat(), o.optDouble("y").toFloat(), o.optDouble("w").toFloat(), o.optDouble("h").toFloat())
        }
    }

    /** A tap on a link follows it: a URL opens, an inner link scrolls to its page. */
    private fun onPageTap(page: Int, nx: Float, ny: Float) {
        // nx and ny are fractions of the page, like the link boxes. The first link whose box
        // contains the point wins, edges included.
        val link = linksOf(page).firstOrNull { nx >= it.x && nx <= it.x + it.w && ny >= it.y && ny <= it.y + it.h } ?: return
        // A link with a blank URL and a negative target page does nothing.
        if (link.url.isNotBlank()) OfficeEngineBridge.openUrl(this, link.url)
        else if (link.targetPage >= 0) canvasView.scrollToPage(link.targetPage)
    }

    // ---------------------------------------------------------------- search (read mode)

    private fun showSearchBar(show: Boolean) {
        searchBar.visibility = if (show) View.VISIBLE else View.GONE
        if (show) searchInput.requestFocus() else runSearch("")
    }

    private fun runSearch(query: String) {
        // The trimmed query goes to the engine on each change. The first hit becomes current, or
        // the index is -1 when there are no hits.
        searchQuery = query.trim()
        searchHits = RustOfficeEngine.searchWordDocument(handle, searchQuery)
        searchHitIndex = if (searchHits.isEmpty()) -1 else 0
        showSearchHit()
    }

    private fun stepSearch(delta: Int) {
        if (searchHits.isEmpty()) return
        // floorMod wraps in both directions: stepping back from hit 0 of 5 lands on hit 4.
        searchHitIndex = Math.floorMod(searchHitIndex + delta, searchHits.size)
        showSearchHit()
    }

    private fun showSearchHit() {
        // The counter reads e.g. "2/7". An empty query shows nothing, and a query without hits
        // shows the no-results text.
        searchCounter.text = if (searchHits.isEmpty()) (if (searchQuery.isEmpty()) "" else "Sin resultados") else "${searchHitIndex + 1}/${searchHits.size}"
        searchHits.getOrNull(searchHitIndex)?.let { canvasView.scrollToPage(it.pageIndex) }
        canvasView.invalidate()
    }

    /** The boxes of [page] to highlight: words of the current search found on that page. */
    internal fun searchHighlights(page: Int): List<WordPageBox> {
        // Highlights are approximated from word boxes. The query is split on spaces, and every box
        // on a page with a hit is shaded if its text contains any of those words. For "red car", a
        // box "Carpet" is shaded too. Pages without hits return at once, without parsing boxes.
        if (searchQuery.isEmpty() || searchHits.none { it.pageIndex == page }) return emptyList()
        val words = searchQuery.lowercase().split(' ').filter { it.isNotBlank() }
        return wordBoxesOf(page).filter { box -> words.any { box.text.lowercase().contains(it) } }
    }

    // ---------------------------------------------------------------- edit mode

    private fun loadBlocks(json: String) {
        // Accepts either an object with a "blocks" array or a bare array, which is the shape
        // blocksJson writes for drafts. Input that parses as neither yields no blocks.
        val root = runCatching { JSONObject(json) }.getOrNull()
        val array = root?.optJSONArray("blocks") ?: runCatching { JSONArray(json) }.getOrNull() ?: JSONArray()
        editableBlocks.clear()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val runs = ArrayList<Run>()
            o.optJSONArray("runs")?.let { list ->
                for (r in 0 until list.length()) {
                    val run = list.optJSONObject(r) ?: continue
                    runs.add(Run(run.optString("text"), run.optBoolean("bold"), run.optBoolean("italic"), run.optBoolean("underline"),
                        run.optDouble("size", 0.0).toFloat(), run.optInt("color", 0)))
                }
            }
            // When a block has no "text" field, its text is the runs joined together. The type
            // defaults to paragraph and the level to 0.
            val block = Block(o.optString("type", "paragraph"), o.optInt("level", 0), o.optString("text", runs.joinToString("") { it.text }), runs)
            // With runs present, the block's own style fields are taken from its dominant run
            // style.
            if (runs.isNotEmpty()) refreshDominantBlockFieldsFromRuns(block)
            editableBlocks.add(block)
        }
        // An empty document still gets one empty paragraph, so the editor has a field to type in.
        if (editableBlocks.isEmpty()) editableBlocks.add(Block("paragraph", 0, "", ArrayList()))
        // Loading resets the history: the loaded state becomes the committed base, and undo cannot
        // go back past it.
        committed = snapshot()
        undoStack.clear()
        redoStack.clear()
    }

    /**
     * Recovering replaces the engine's blocks with the draft and marks the document modified, so
     * leaving without saving writes the draft again. Discarding deletes the draft and falls back
     * to the default mode.
     */
    private fun offerDraft(payload: String) = ViewerSupport.offerDraft(this, "Este documento", recover = {
        loadBlocks(payload)
        setEditMode(true)
        markModified()
    }, discard = {
        CarbonPrintAndDraftHelper.clearDraftText(this, DRAFT_KEY, file.absolutePath)
        if (prefs.isEditModeDefault()) setEditMode(true)
    })

    private fun setEditMode(edit: Boolean) {
        isEditMode = edit
        readActions.visibility = if (edit) View.GONE else View.VISIBLE
        editActions.visibility = if (edit) View.VISIBLE else View.GONE
        editorScroll.visibility = if (edit) View.VISIBLE else View.GONE
        // Leaving edit mode neither saves nor re-renders; the canvas keeps showing the pages of
        // the file as last opened or saved.
        canvasView.visibility = if (edit) View.GONE else View.VISIBLE
        pageIndicator.visibility = canvasView.visibility
        if (edit) {
            // Entering edit mode hides the read search and rebuilds every field from the model
            // with no focus. Leaving it hides find and replace, which also removes the find
            // highlights.
            searchBar.visibility = View.GONE
            rebuildEditor(0, -1)
        } else {
            showFindReplace(false)
        }
    }

    /** Recreates the block fields from the model; focuses [focusIndex] at [cursor] (-1: none). */
    private fun rebuildEditor(focusIndex: Int, cursor: Int) {
        // The flag, which replaceAll also raises around its own edits, stays true for the whole
        // rebuild and drops before focus and selection are restored.
        suppressWatcher = true
        blocksColumn.removeAllViews()
        blockEditTexts.clear()
        editableBlocks.forEachIndexed { index, block ->
            if (block.type == "pagebreak") {
                blockEditTexts.add(null)
                blocksColumn.addView(TextView(this).apply {
                    text = "Salto de página"
                    textSize = 12f
                    gravity = Gravity.CENTER
                    setTextColor(0xFF5B6475.toInt())
                    setBackgroundColor(0xFFE6E9EF.toInt())
                    setPadding(0, dp(4f), 0, dp(4f))
                })
                return@forEachIndexed
            }
            val et = EditText(this)
            et.setTextColor(0xFF1E232C.toInt())
            et.setHintTextColor(0xFF9AA3B2.toInt())
            et.background = null
            et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // Headings of level 0 or 1 get 22 sp, deeper headings 18 sp, and all other blocks 15
            // sp.
            et.textSize = when {
                block.type == "heading" && block.level <= 1 -> 22f
                block.type == "heading" -> 18f
                else -> 15f
            }
            if (block.type == "heading") et.typeface = Typeface.DEFAULT_BOLD
            et.setText(spannedText(block))
            et.hint = if (shouldShowHint(index, hasFocus = false)) styledHintForBlock(block) else ""
            // The listener looks the block up by index on every focus change, because the block's
            // text may have changed since the field was built.
            et.setOnFocusChangeListener { _, hasFocus ->
                val current = editableBlocks.getOrNull(index) ?: return@setOnFocusChangeListener
                et.hint = if (shouldShowHint(index, hasFocus)) styledHintForBlock(current) else ""
            }
            // Set by the key listener on Shift+Enter; the same ref is passed to this field's text
            // watcher.
            val allowSoftLineBreak = Ref.BooleanRef()
            // Shift+Enter is a line break inside the block; a plain Enter splits it.
            et.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN && event.isShiftPressed) {
                    allowSoftLineBreak.element = true
                }
                // Returning false lets the key continue to the field as usual, so the character is
                // still typed.
                false
            }
            // Each field gets its own watcher. It holds this activity, the block index fixed at
            // build time, fresh Ref holders (one starting at -1) and the shared soft-break flag.
            // Because the index is fixed, inserting blocks needs a rebuild, as the split does.
            et.addTextChangedListener(
                BlockEditTextWatcher(Ref.IntRef(), this, Ref.IntRef(), Ref.BooleanRef(), Ref.IntRef().apply { element = -1 },
                    allowSoftLineBreak, index, Ref.BooleanRef()),
            )
            blockEditTexts.add(et)
            val row = LinearLayout(this)
            // List items get a bullet indented 4 dp plus 14 dp per level: level 2 starts at 32 dp.
            if (block.type == "list") row.addView(TextView(this).apply {
                text = "•"
                textSize = 15f
                setTextColor(0xFF1E232C.toInt())
                setPadding(dp(4f + 14f * block.level), dp(11f), dp(4f), 0)
            })
            row.addView(et, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            blocksColumn.addView(row)
        }
        suppressWatcher = false
        // Focus is restored only for a cursor of 0 or more. A cursor past the end is clamped to
        // the text length.
        blockEditTexts.getOrNull(focusIndex)?.let { et ->
            if (cursor >= 0) {
                et.requestFocus()
                et.setSelection(cursor.coerceIn(0, et.length()))
            }
        }
        // Rebuilt fields have lost their highlight spans, so an open find bar puts them back,
        // keeping the current match.
        if (findReplaceBar.visibility == View.VISIBLE) refreshFindMatches(preferCurrent = true)
    }

    /**
     * Without runs, the block's own style covers the whole text. With runs, the text is built only
     * from the runs, and block.text is not read.
     */
    private fun spannedText(block: Block): CharSequence {
        if (block.runs.isEmpty()) {
            val s = SpannableStringBuilder(block.text)
            applyDefaultBlockSpansToRange(s, 0, s.length, block)
            return s
        }
        val s = SpannableStringBuilder()
        for (run in block.runs) {
            val start = s.length
            s.append(run.text)
            applyRunSpans(s, start, s.length, run.bold, run.italic, run.underline, run.size, run.color)
        }
        return s
    }

    private fun applyRunSpans(s: Spannable, start: Int, end: Int, bold: Boolean, italic: Boolean, underline: Boolean, size: Float, color: Int) {
        if (start >= end) return
        // With EXCLUSIVE_INCLUSIVE, text typed at the end of a styled stretch takes its style,
        // while text inserted at its start does not.
        val flags = Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        // Bold and italic together use a single BOLD_ITALIC span, which runsOf reads back as both
        // flags.
        when {
            bold && italic -> s.setSpan(StyleSpan(Typeface.BOLD_ITALIC), start, end, flags)
            bold -> s.setSpan(StyleSpan(Typeface.BOLD), start, end, flags)
            italic -> s.setSpan(StyleSpan(Typeface.ITALIC), start, end, flags)
        }
        if (underline) s.setSpan(UnderlineSpan(), start, end, flags)
        // The size is applied in dip, and fractions are truncated, so 10.5 becomes 10.
        if (size > 0f) s.setSpan(AbsoluteSizeSpan(size.toInt(), true), start, end, flags)
        if (color != 0) s.setSpan(ForegroundColorSpan(color), start, end, flags)
    }

    /** The block's own style over [start, end) of [s]. */
    internal fun applyDefaultBlockSpansToRange(s: Editable, start: Int, end: Int, block: Block) =
        applyRunSpans(s, start, end, block.bold, block.italic, block.underline, block.size, block.color)

    /** The styled stretches of [s], from its character spans; none for an empty text. */
    internal fun extractRunsFromEditable(s: Editable, block: Block): List<Run> = runsOf(s)

    /**
     * Walks the text from one span boundary to the next and reads, for each stretch, only the
     * spans that cover the whole stretch. Adjacent stretches with the same style are merged into
     * one Run.
     */
    private fun runsOf(s: Spanned): List<Run> {
        val runs = ArrayList<Run>()
        var i = 0
        while (i < s.length) {
            // coerceAtLeast(i + 1) guarantees the loop advances even when no transition is found
            // after i.
            val next = s.nextSpanTransition(i, s.length, Any::class.java).coerceAtLeast(i + 1)
            var bold = false
            var italic = false
            var underline = false
            var size = 0f
            var color = 0
            for (span in s.getSpans(i, next, Any::class.java)) {
                if (s.getSpanStart(span) > i || s.getSpanEnd(span) < next) continue
                when (span) {
                    is StyleSpan -> {
                        // Style bits are combined, so a BOLD span and an ITALIC span on the same
                        // stretch read as bold and italic. When several size or colour spans cover
                        // a stretch, the last one returned wins. Other spans, such as the find
                        // highlights, add no style, but their edges still split stretches.
                        bold = bold || span.style and Typeface.BOLD != 0
                        italic = italic || span.style and Typeface.ITALIC != 0
                    }
                    is UnderlineSpan -> underline = true
                    is AbsoluteSizeSpan -> size = span.size.toFloat()
                    is ForegroundColorSpan -> color = span.foregroundColor
                }
            }
            val text = s.subSequence(i, next).toString()
            val last = runs.lastOrNull()
            // The merge rejoins such splits: bold "ab" and bold "cd" separated only by a highlight
            // edge become one bold "abcd".
            if (last != null && last.bold == bold && last.italic == italic && last.underline == underline && last.size == size && last.color == color) {
                runs[runs.size - 1] = last.copy(text = last.text + text)
            } else {
                runs.add(Run(text, bold, italic, underline, size, color))
            }
            i = next
        }
        return runs
    }

    /** Sets the block's style fields to the style that covers most of its text. */
    internal fun refreshDominantBlockFieldsFromRuns(block: Block) {
        // Groups the runs by style with their text blanked, then takes the group with the most
        // characters. Runs of 5 plain, 3 bold and 4 plain characters give plain (9 against 3). A
        // tie goes to the group seen first, and with no runs the fields stay as they are.
        val dominant = block.runs.groupBy { it.copy(text = "") }.maxByOrNull { (_, runs) -> runs.sumOf { it.text.length } }?.key ?: return
        block.bold = dominant.bold
        block.italic = dominant.italic
        block.underline = dominant.underline
        block.size = dominant.size
        block.color = dominant.color
    }

    internal fun runListsEqual(a: List<Run>, b: List<Run>): Boolean = a == b

    /** The hint shows in an empty block when it is the only one, or while it has the focus. */
    internal fun shouldShowHint(index: Int, hasFocus: Boolean): Boolean {
        val block = editableBlocks.getOrNull(index) ?: return false
        return block.text.isEmpty() && (editableBlocks.size == 1 || hasFocus)
    }

    internal fun styledHintForBlock(block: Block): CharSequence {
        val text = when (block.type) {
            "heading" -> "Título"
            "list" -> "Elemento de lista"
            else -> "Escribe aquí…"
        }
        val s = SpannableString(text)
        // The hint uses the block's bold and italic, and is always bold for headings. Underline,
        // size and colour are not applied.
        applyRunSpans(s, 0, s.length, block.bold || block.type == "heading", block.italic, false, 0f, 0)
        return s
    }

    /** Enter at [pos] of block [index]: the text after it becomes the next block, with its runs. */
    internal fun splitTextBlockAtPosition(index: Int, pos: Int) {
        val block = editableBlocks.getOrNull(index) ?: return
        // The styled text is split rather than the plain text, so runsOf gives each half its own
        // runs and styles carry over.
        val source = spannedText(block)
        // pos is clamped, so a position past the end splits off an empty new block.
        val at = pos.coerceIn(0, source.length)
        val head = SpannableStringBuilder(source, 0, at)
        val tail = SpannableStringBuilder(source, at, source.length)
        block.text = head.toString()
        block.runs.clear()
        block.runs.addAll(runsOf(head))
        // The new block copies the old one's style fields and level. A heading's tail becomes a
        // paragraph, and any other type keeps its type. Splitting "Title" at 5 leaves "Title" as a
        // heading and adds an empty paragraph after it.
        val next = block.copy(
            type = if (block.type == "heading") "paragraph" else block.type,
            text = tail.toString(),
            runs = runsOf(tail).toMutableList(),
        )
        editableBlocks.add(index + 1, next)
        // The rebuild comes before the commit, so the snapshot takes its focus and cursor from the
        // new field.
        rebuildEditor(index + 1, 0)
        commitUndoSnapshot()
        markModified()
    }

    internal fun markModified() {
        modified = true
    }

    private fun snapshot(): Snapshot {
        // The index of the focused field, or 0 when none has focus. The cursor is that field's
        // selection start, or -1 when the index has no field, as for a page break.
        val focus = blockEditTexts.indexOfFirst { it?.hasFocus() == true }.coerceAtLeast(0)
        return Snapshot(editableBlocks.map { it.deepCopy() }, focus, blockEditTexts.getOrNull(focus)?.selectionStart ?: -1)
    }

    /**
     * Typing is grouped for undo: a group closes at a word boundary, after 24 changed characters,
     * or when typing pauses.
     */
    internal fun scheduleTypingUndoCommit(delta: Int, boundary: Boolean) {
        // Each change reposts the idle timer, so a group closes TYPING_IDLE_MS after the last
        // change. A word boundary, or 24 changed characters, commits at once. Typing 30 letters
        // without a space commits after the 24th, and the remaining 6 wait for the pause.
        pendingTypingChars += delta
        mainHandler.removeCallbacks(typingCommit)
        if (boundary || pendingTypingChars >= TYPING_GROUP_CHARS) commitUndoSnapshot()
        else mainHandler.postDelayed(typingCommit, TYPING_IDLE_MS)
    }

    private fun commitUndoSnapshot() {
        mainHandler.removeCallbacks(typingCommit)
        pendingTypingChars = 0
        val now = snapshot()
        // No history entry is made when the blocks equal the committed ones, so a commit without
        // real changes does nothing.
        if (now.blocks == committed.blocks) return
        // The old committed state goes onto the undo stack, at most MAX_UNDO deep with the oldest
        // dropped, and any new change clears the redo history.
        undoStack.addLast(committed)
        if (undoStack.size > MAX_UNDO) undoStack.removeFirst()
        redoStack.clear()
        committed = now
    }

    private fun restore(state: Snapshot) {
        // The snapshot's blocks are copied again, so later edits to the model cannot alter the
        // snapshot held in committed.
        editableBlocks.clear()
        editableBlocks.addAll(state.blocks.map { it.deepCopy() })
        rebuildEditor(state.focus, state.cursor)
        // Any undo or redo counts as a change, even one that returns to the saved text.
        markModified()
    }

    private fun undo() {
        // Pending typing is committed first, so undo steps back over it rather than over the group
        // before it.
        commitUndoSnapshot()
        val previous = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(committed)
        committed = previous
        restore(previous)
    }

    private fun redo() {
        val next = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(committed)
        committed = next
        restore(next)
    }

    // ---------------------------------------------------------------- find and replace

    private fun showFindReplace(show: Boolean) {
        findReplaceBar.visibility = if (show) View.VISIBLE else View.GONE
        if (show) findInput.requestFocus()
        // The refresh also runs when hiding: with the bar gone the query counts as empty, so all
        // highlights are removed.
        refreshFindMatches(preferCurrent = false)
    }

    /** Recomputes the matches of the find field and highlights them; keeps the current one if asked. */
    internal fun refreshFindMatches(preferCurrent: Boolean) {
        // Old highlights are removed from whatever Editables they were put on, including those of
        // fields since replaced.
        findSpans.forEach { (editable, span) -> editable.removeSpan(span) }
        findSpans.clear()
        val query = if (findReplaceBar.visibility == View.VISIBLE) findInput.text.toString() else ""
        val matches = ArrayList<Pair<Int, Int>>()
        if (query.isNotEmpty()) {
            // Matches come from the model's block text, are case-insensitive and do not overlap:
            // "aa" in "aaaa" matches at 0 and 2.
            editableBlocks.forEachIndexed { index, block ->
                var at = block.text.indexOf(query, ignoreCase = true)
                while (at >= 0) {
                    matches.add(index to at)
                    at = block.text.indexOf(query, at + query.length, ignoreCase = true)
                }
            }
        }
        findMatches = matches
        // The current match is kept only when asked and still in range; otherwise it goes back to
        // the first match.
        if (!preferCurrent || findMatchIndex !in matches.indices) findMatchIndex = if (matches.isEmpty()) -1 else 0
        matches.forEachIndexed { i, (block, start) ->
            val editable = blockEditTexts.getOrNull(block)?.text ?: return@forEachIndexed
            // A highlight is placed only where the field is long enough, so a field out of step
            // with its block gets none.
            if (start + query.length > editable.length) return@forEachIndexed
            val span = BackgroundColorSpan(if (i == findMatchIndex) 0xFFFFA726.toInt() else 0x66FFEB3B)
            editable.setSpan(span, start, start + query.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            findSpans.add(editable to span)
        }
        findCounter.text = if (matches.isEmpty()) "0/0" else "${findMatchIndex + 1}/${matches.size}"
    }

    private fun stepFind(delta: Int) {
        if (findMatches.isEmpty()) return
        findMatchIndex = Math.floorMod(findMatchIndex + delta, findMatches.size)
        // The refresh comes before moving, so the new current match is drawn in the current-match
        // colour.
        refreshFindMatches(preferCurrent = true)
        val (block, start) = findMatches[findMatchIndex]
        blockEditTexts.getOrNull(block)?.let { et ->
            et.requestFocus()
            et.setSelection(start, (start + findInput.length()).coerceAtMost(et.length()))
            // The scroll is posted so it runs after layout. It targets the top of the field's row,
            // the field's parent, because the field sits inside that row.
            editorScroll.post { editorScroll.smoothScrollTo(0, (et.parent as View).top) }
        }
    }

    private fun replaceCurrent() {
        val (block, start) = findMatches.getOrNull(findMatchIndex) ?: return
        val et = blockEditTexts.getOrNull(block) ?: return
        // Committing before and after makes the replacement its own undo step, apart from any
        // pending typing. The edit goes through the field with suppressWatcher left as it is,
        // unlike replaceAll.
        commitUndoSnapshot()
        et.text.replace(start, start + findInput.length(), replaceInput.text.toString())
        commitUndoSnapshot()
        refreshFindMatches(preferCurrent = true)
    }

    private fun replaceAll() {
        val query = findInput.text.toString()
        if (query.isEmpty() || findMatches.isEmpty()) return
        commitUndoSnapshot()
        val replacement = replaceInput.text.toString()
        // Each block with matches is handled once, however many matches it has.
        for (index in findMatches.map { it.first }.distinct()) {
            val editable = blockEditTexts[index]?.text ?: continue
            // Replaces from the last match backwards, so earlier offsets stay valid while the text
            // changes length. In "a-a-a" with "a" → "bb", positions 4, 2 and 0 are replaced in
            // that order, and reaching 0 ends the loop.
            var at = editable.toString().lastIndexOf(query, ignoreCase = true)
            // suppressWatcher is raised around these edits, and the block's text and runs are then
            // updated directly from the field.
            suppressWatcher = true
            while (at >= 0) {
                editable.replace(at, at + query.length, replacement)
                at = if (at == 0) -1 else editable.toString().lastIndexOf(query, at - 1, ignoreCase = true)
            }
            suppressWatcher = false
            val block = editableBlocks[index]
            block.text = editable.toString()
            block.runs.clear()
            block.runs.addAll(runsOf(editable))
        }
        commitUndoSnapshot()
        markModified()
        // The number shown is the count of matches found before replacing.
        Toast.makeText(this, "${findMatches.size} reemplazo(s)", Toast.LENGTH_SHORT).show()
        refreshFindMatches(preferCurrent = false)
    }

    // ---------------------------------------------------------------- save

    /** The blocks in the shape PdfLocalTools builds for the engine (a page break is its type alone), plus their runs. */
    private fun blocksJson(blocks: List<Block>): JSONArray {
        val array = JSONArray()
        for (block in blocks) {
            // Page breaks carry only their type. Other blocks write their text and runs, and their
            // level for any type other than paragraph.
            if (block.type == "pagebreak") {
                array.put(JSONObject().put("type", block.type))
                continue
            }
            val o = JSONObject().put("type", block.type).put("text", block.text)
            if (block.type != "paragraph") o.put("level", block.level)
            val runs = JSONArray()
            block.runs.forEach { run ->
                runs.put(JSONObject().put("text", run.text).put("bold", run.bold).put("italic", run.italic)
                    .put("underline", run.underline).put("size", run.size.toDouble()).put("color", run.color))
            }
            array.put(o.put("runs", runs))
        }
        return array
    }

    private fun save() {
        commitUndoSnapshot()
        // The file is written over itself, since the source and target paths are the same. The
        // format's extension, or the file's own when the format has none, is passed as the type.
        // The engine answers "OK" on success, and any other string is shown as the error.
        val result = RustOfficeEngine.saveWordDocument(file.absolutePath, file.absolutePath, format.extension.ifBlank { file.extension }, blocksJson(editableBlocks).toString())
        if (result != "OK") {
            Toast.makeText(this, result, Toast.LENGTH_LONG).show()
            return
        }
        // The modified flag and the draft are cleared only after success. On failure both stay, so
        // onPause still writes the draft.
        modified = false
        CarbonPrintAndDraftHelper.clearDraftText(this, DRAFT_KEY, file.absolutePath)
        // The engine reopens the saved file, so read mode shows what was saved.
        RustOfficeEngine.closeWordDocument(handle)
        handle = RustOfficeEngine.openWordDocument(file.absolutePath)
        // The page count may change after an edit. All four page caches are dropped because their
        // content belongs to the old layout, and the scroll is clamped to the new document height.
        RustOfficeEngine.getWordDocumentInfo(handle)?.let { canvasView.totalPages = it.pageCount }
        pageBitmaps.evictAll()
        hiResPages.evictAll()
        pageLinksCache.evictAll()
        pageWordBoxesCache.evictAll()
        canvasView.clampScroll()
        canvasView.invalidate()
        updatePageIndicator()
        Toast.makeText(this, "Documento guardado", Toast.LENGTH_SHORT).show()
    }

    /**
     * THUMB_HOLD_MS, HI_RES_DELAY_MS and ZOOM_BADGE_MS are used by the canvas view; the others by
     * the editor and the render paths.
     */
    private companion object {
        const val DRAFT_KEY = "word"
        const val TYPING_GROUP_CHARS = 24
        const val TYPING_IDLE_MS = 800L
        const val MAX_UNDO = 100
        const val MAX_HI_RES_PX = 2400
        const val THUMB_HOLD_MS = 1200L
        const val HI_RES_DELAY_MS = 180L
        const val ZOOM_BADGE_MS = 900L
    }

    /**
     * The pages, stacked from top to bottom, fitted to the width at scale 1. Scroll offsets are in
     * screen pixels of the scaled document: screen = doc * userScale - scrollOffset.
     */
    inner class DocPageCanvasView(context: Context) : View(context) {
        val scroller = OverScroller(context)
        var scrollOffsetX = 0f
        var scrollOffsetY = 0f
        var userScale = 1f
        /**
         * Setting the page count redraws the view; save sets it after reopening the file.
         */
        var totalPages = 0
            set(value) {
                field = value
                invalidate()
            }
        /**
         * Derived from the scroll position by updateCurrentPageFromScroll.
         */
        var currentPage = 0
            private set
        /**
         * Touch goes to the thumb handler first, then to both detectors. Their listeners, like the
         * runnables below, receive this view.
         */
        val scaleDetector = ScaleGestureDetector(context, DocPageCanvasScaleListener(this))
        private val gestureDetector = GestureDetector(context, DocPageCanvasGestureListener(this))
        var isDraggingThumb = false
        var isZoomAnimating = false
        var onViewportChanged: () -> Unit = {}
        var onSingleTapPage: (Int, Float, Float) -> Unit = { _, _, _ -> }
        var onLongPressPage: (Int, Float, Float) -> Unit = { _, _, _ -> }
        var onTapOutsidePages: () -> Unit = {}
        var lastScaleEndTimeMs = 0L

        /**
         * These fields are shared with zoomAnimRunnable, which receives this view. stopZoomAnim
         * clears isZoomAnimating and removes the runnable.
         */
        var zoomStartScale = 1f
        var zoomTargetScale = 1f
        var zoomFocusX = 0f
        var zoomFocusY = 0f
        var zoomDocX = 0f
        var zoomDocY = 0f
        var zoomAnimStartMs = 0L
        val zoomAnimDurationMs = 220L
        internal val zoomAnimRunnable = DocPageCanvasZoomAnimRunnable(this)
        internal val flingRunnable = DocPageCanvasFlingRunnable(this)

        /**
         * thumbAnimMode is set to 1 when a fade-in starts and -1 when a fade-out starts. A fade-in
         * starts only while thumbAlpha is below 1 and the mode is not positive.
         */
        var thumbAnimMode = 0
        var thumbAnimStartMs = 0L
        var thumbAlpha = 0f
        var thumbAnimStartAlpha = 0f
        val thumbFadeInMs = 120L
        val thumbFadeOutMs = 260L
        private val thumbAnimRunnable = DocPageCanvasThumbAnimRunnable(this)
        /**
         * The fade-out starts from the current alpha, so a thumb caught mid fade-in fades out from
         * where it is.
         */
        private val thumbFadeStarter = Runnable {
            thumbAnimMode = -1
            thumbAnimStartAlpha = thumbAlpha
            thumbAnimStartMs = SystemClock.uptimeMillis()
            postOnAnimation(thumbAnimRunnable)
        }
        /**
         * Renders the current page at the zoom in effect when the runnable runs, not when it was
         * posted.
         */
        private val hiResRunnable = Runnable { renderHiResPage(currentPage, pageWidthPx().toInt(), userScale) }
        private var zoomBadgeUntilMs = 0L
        private var thumbGrabOffset = 0f

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val rect = RectF()
        private val density = resources.displayMetrics.density
        /**
         * A 12 dp gap separates the pages and surrounds them. The page width is the view width
         * minus a gap on each side.
         */
        private val gap = 12f * density
        private val thumbWidth = 6f * density
        private val thumbHeight = 44f * density

        /**
         * At least 1 px, so page heights and divisions stay positive before layout.
         */
        fun pageWidthPx(): Float = (width - 2 * gap).coerceAtLeast(1f)

        fun pageHeightPx(): Float = pageWidthPx() * pageHeightPt / pageWidthPt

        /** Top of page [page] in document pixels (scale 1). */
        fun pageTop(page: Int): Float = gap + page * (pageHeightPx() + gap)

        /**
         * This is pageTop of one past the last page: the top gap plus every page with the gap
         * after it. Three 800 px pages with 12 px gaps give 12 + 3 × 812 = 2448.
         */
        private fun docHeight(): Float = pageTop(totalPages)

        fun minScrollX(): Float = 0f

        /**
         * Horizontal scroll exists only when zoomed in: at 2× on a 1080 px view it ranges from 0
         * to 1080.
         */
        fun maxScrollX(): Float = (width * userScale - width).coerceAtLeast(0f)

        fun minScrollY(): Float = 0f

        /**
         * In screen pixels of the scaled document; 0 when the whole document fits on screen.
         */
        fun maxScrollY(): Float = (docHeight() * userScale - height).coerceAtLeast(0f)

        fun canVerticalScroll(): Boolean = maxScrollY() > 0f

        fun clampScroll() {
            scrollOffsetX = scrollOffsetX.coerceIn(minScrollX(), maxScrollX())
            scrollOffsetY = scrollOffsetY.coerceIn(minScrollY(), maxScrollY())
        }

        /** The page at the middle of the screen becomes the current page. */
        fun updateCurrentPageFromScroll() {
            if (totalPages <= 0) return
            // Finds the page slot of the document point at the screen's middle. The gap below a
            // page counts for the next page from its halfway point. With scroll 0, height 2000,
            // and 800 px pages with 12 px gaps: middle 1000, (1000 - 6) / 812 = 1.22, so page 1.
            val middle = (scrollOffsetY + height / 2f) / userScale
            currentPage = ((middle - gap / 2) / (pageHeightPx() + gap)).toInt().coerceIn(0, totalPages - 1)
            // The pages around the current one are rendered ahead of drawing.
            for (page in (currentPage - 1).coerceAtLeast(0)..(currentPage + 1).coerceAtMost(totalPages - 1)) {
                // Only pages without a base bitmap are requested, and requestPage itself skips
                // pages already pending.
                if (pageBitmaps.get(page) == null) requestPage(page, pageWidthPx().toInt())
            }
        }

        fun scrollToPage(page: Int) {
            stopFling()
            stopZoomAnim()
            // Aligns the gap above the page with the screen top, so the page starts one scaled gap
            // down. Out-of-range pages are clamped, and the result is clamped to the scroll range.
            scrollOffsetY = (pageTop(page.coerceIn(0, (totalPages - 1).coerceAtLeast(0))) - gap) * userScale
            clampScroll()
            updateCurrentPageFromScroll()
            onViewportChanged()
            invalidate()
        }

        /** The page under a screen point and the point in that page's fractions, or null. */
        fun mapScreenToPageNorm(x: Float, y: Float): Triple<Int, Float, Float>? {
            // Reverses the draw transform: screen to document pixels, then page slot and
            // fractions. Points in a gap or beside the page fall outside 0..1 and give null.
            val docX = (x + scrollOffsetX) / userScale
            val docY = (y + scrollOffsetY) / userScale
            val page = ((docY - gap) / (pageHeightPx() + gap)).toInt()
            if (page !in 0 until totalPages) return null
            val nx = (docX - gap) / pageWidthPx()
            val ny = (docY - pageTop(page)) / pageHeightPx()
            if (nx !in 0f..1f || ny !in 0f..1f) return null
            return Triple(page, nx, ny)
        }

        fun stopFling() {
            if (!scroller.isFinished) scroller.forceFinished(true)
            removeCallbacks(flingRunnable)
        }

        fun stopZoomAnim() {
            isZoomAnimating = false
            removeCallbacks(zoomAnimRunnable)
        }

        fun showThumb(scheduleFade: Boolean, immediateFade: Boolean) {
            removeCallbacks(thumbFadeStarter)
            // immediateFade skips the hold and starts fading out now.
            if (immediateFade) {
                thumbFadeStarter.run()
                return
            }
            if (thumbAlpha < 1f && thumbAnimMode <= 0) {
                thumbAnimMode = 1
                thumbAnimStartAlpha = thumbAlpha
                thumbAnimStartMs = SystemClock.uptimeMillis()
                postOnAnimation(thumbAnimRunnable)
            }
            if (scheduleFade) scheduleThumbFadeOut()
        }

        fun scheduleThumbFadeOut() {
            removeCallbacks(thumbFadeStarter)
            // There is nothing to fade while the thumb is hidden and not fading in.
            if (thumbAlpha > 0f || thumbAnimMode > 0) postDelayed(thumbFadeStarter, THUMB_HOLD_MS)
        }

        fun scheduleHiResRenderIfNeeded() {
            removeCallbacks(hiResRunnable)
            // Hi-res pages are rendered only above 1.05× zoom. Each call restarts the wait, so a
            // series of gestures renders once, at the end.
            if (userScale > 1.05f) postDelayed(hiResRunnable, HI_RES_DELAY_MS)
        }

        fun cancelPendingHiResRender() = removeCallbacks(hiResRunnable)

        fun updateZoomBadge() {
            // The badge shows until zoomBadgeUntilMs, and the delayed redraw just after that time
            // removes it.
            zoomBadgeUntilMs = SystemClock.uptimeMillis() + ZOOM_BADGE_MS
            postInvalidateDelayed(ZOOM_BADGE_MS + 20)
        }

        private fun thumbTop(): Float {
            val max = maxScrollY()
            // Maps scroll 0..max to 0..height - thumbHeight; halfway through the document, the
            // thumb sits at (height - thumbHeight) / 2.
            return if (max <= 0f) 0f else (height - thumbHeight) * (scrollOffsetY / max)
        }

        /** The fast-scroll thumb on the right edge takes a drag that starts on it while it shows. */
        private fun handleThumbTouch(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val top = thumbTop()
                    // The grab area is four thumb widths wide at the right edge. The thumb must be
                    // at least faintly visible (alpha above 0.05) and there must be something to
                    // scroll.
                    if (thumbAlpha > 0.05f && canVerticalScroll() && event.x >= width - thumbWidth * 4 && event.y in top..(top + thumbHeight)) {
                        isDraggingThumb = true
                        // Remembers where on the thumb the finger landed, so the thumb does not
                        // jump under the finger when the drag starts.
                        thumbGrabOffset = event.y - top
                        stopFling()
                        showThumb(scheduleFade = false, immediateFade = false)
                        return true
                    }
                }
                MotionEvent.ACTION_MOVE -> if (isDraggingThumb) {
                    // Reverses thumbTop: the thumb's top position becomes a scroll fraction,
                    // clamped to 0..1.
                    val fraction = ((event.y - thumbGrabOffset) / (height - thumbHeight)).coerceIn(0f, 1f)
                    scrollOffsetY = fraction * maxScrollY()
                    clampScroll()
                    updateCurrentPageFromScroll()
                    onViewportChanged()
                    invalidate()
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (isDraggingThumb) {
                    isDraggingThumb = false
                    scheduleThumbFadeOut()
                    // A zoomed-in view gets a sharp render of the page where the drag ended.
                    scheduleHiResRenderIfNeeded()
                    return true
                }
            }
            return false
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (handleThumbTouch(event)) return true
            // Both detectors see every event that is not a thumb drag, and the event is always
            // consumed.
            scaleDetector.onTouchEvent(event)
            gestureDetector.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                // At finger-up the thumb starts its fade only if no fling or zoom animation is
                // running.
                if (scroller.isFinished && !isZoomAnimating) scheduleThumbFadeOut()
            }
            return true
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            // A new width changes the size every page is rendered at, so both bitmap caches are
            // dropped and pages render again on the next draw.
            pageBitmaps.evictAll()
            hiResPages.evictAll()
            clampScroll()
            updateCurrentPageFromScroll()
            onViewportChanged()
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(0xFF2A303C.toInt())
            if (totalPages <= 0 || width <= 0) return
            val pageW = pageWidthPx()
            val pageH = pageHeightPx()
            // Drawing starts at the page whose slot contains the screen top and stops once a page
            // top is below the bottom, so only visible pages are drawn and requested.
            val first = (((scrollOffsetY / userScale) - gap) / (pageH + gap)).toInt().coerceAtLeast(0)
            for (page in first until totalPages) {
                val top = pageTop(page) * userScale - scrollOffsetY
                if (top > height) break
                val left = gap * userScale - scrollOffsetX
                rect.set(left, top, left + pageW * userScale, top + pageH * userScale)
                // The first page in range can end above the screen when its trailing gap is at the
                // top; that page is skipped.
                if (rect.bottom < 0) continue
                paint.color = Color.WHITE
                paint.alpha = 255
                // White is drawn before the bitmap, so a page still being rendered shows as a
                // blank sheet.
                canvas.drawRect(rect, paint)
                // A hi-res bitmap is used only if it was made for the current zoom. Otherwise the
                // base bitmap is stretched to the scaled rect, or a render is requested while only
                // white shows.
                val hiRes = hiResPages.get(page)?.takeIf { abs(it.scale - userScale) < 0.01f }
                val bitmap = hiRes?.bitmap ?: pageBitmaps.get(page)
                if (bitmap == null) requestPage(page, pageW.toInt()) else canvas.drawBitmap(bitmap, null, rect, paint)
                paint.color = 0x66FFC107
                // Highlight boxes are page fractions, so they scale with the drawn rect.
                for (box in searchHighlights(page)) {
                    canvas.drawRect(
                        rect.left + box.x * rect.width(), rect.top + box.y * rect.height(),
                        rect.left + (box.x + box.w) * rect.width(), rect.top + (box.y + box.h) * rect.height(), paint,
                    )
                }
            }
            if (thumbAlpha > 0f && canVerticalScroll()) {
                paint.color = 0xFFB8C0CC.toInt()
                // The alpha is set after the color, because setting the color also replaces the
                // alpha.
                paint.alpha = (thumbAlpha * 255).toInt()
                val top = thumbTop()
                rect.set(width - thumbWidth - 3 * density, top, width - 3 * density, top + thumbHeight)
                canvas.drawRoundRect(rect, thumbWidth, thumbWidth, paint)
            }
            if (SystemClock.uptimeMillis() < zoomBadgeUntilMs) {
                // The zoom is shown as a truncated whole percentage: 1.255× reads "125%".
                val label = "${(userScale * 100).toInt()}%"
                paint.textSize = 14f * density
                paint.color = 0xCC242C3A.toInt()
                val w = paint.measureText(label) + 20 * density
                rect.set((width - w) / 2, 12 * density, (width + w) / 2, 40 * density)
                canvas.drawRoundRect(rect, 14 * density, 14 * density, paint)
                paint.color = Color.WHITE
                canvas.drawText(label, rect.left + 10 * density, rect.bottom - 9 * density, paint)
            }
        }
    }
}
