/*
 * Shows a local PDF file. onCreate opens a PdfRenderer, measures every page, builds the toolbar,
 * ribbon, page canvas and thumbnail strip, and reads the form fields through RustOfficeEngine.
 * Pages are rendered on one background thread into LRU bitmap caches and posted back to the main
 * thread. The canvas view draws whatever is cached and requests what is missing, and a zoom that
 * settles adds a sharper bitmap of the current page. Links, word boxes and form fields arrive from
 * RustOfficeEngine as JSON arrays in page fractions, so taps are turned into page fractions before
 * they are matched. Form fills and stamps are written by the engine into a cache copy that
 * replaces the file; the renderer is then reopened on the render thread and the three bitmap
 * caches are cleared.
 */
package top.drarivan.carbonoffice.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.LruCache
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.OverScroller
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import top.drarivan.carbonoffice.engine.CarbonPrintAndDraftHelper
import top.drarivan.carbonoffice.engine.OfficeEngineBridge
import top.drarivan.carbonoffice.engine.RustOfficeEngine
import top.drarivan.carbonoffice.model.CarbonFormat
import top.drarivan.carbonoffice.theme.CarbonColors
import top.drarivan.carbonoffice.theme.CarbonGlyph

/**
 * PDF viewer: pages through PdfRenderer on a zoomable canvas, vertical or one page at a time
 * across, a thumbnail strip, links, long-press text selection, printing, and a ribbon ("Ver",
 * "Rellenar y firmar") for zoom, page mode, form fields and stamps.
 */
class CarbonPdfViewerActivity : Activity() {

    /** A word of a page, in page fractions; size is the text height in points. */
    internal class PdfWordBox(val text: String, val x: Float, val y: Float, val w: Float, val h: Float, val size: Float)

    /** A link area, in page fractions: a URL, or a page of the document (targetPage >= 0). */
    internal class PdfLinkBox(val x: Float, val y: Float, val w: Float, val h: Float, val url: String, val targetPage: Int)

    /** A form field; options are the choices of a choice field. */
    internal class Field(
        val name: String,
        val type: String,
        val page: Int,
        val x: Float,
        val y: Float,
        val w: Float,
        val h: Float,
        var value: String,
        val options: List<String>,
    )

    /** Selected words of a page, in reading order. */
    internal class TextSelection(val page: Int, val words: List<PdfWordBox>) {
        /**
         * Words are joined with single spaces in list order, which is the left-to-right order of
         * the line that selectTextAtAsync picked.
         */
        val text: String get() = words.joinToString(" ") { it.text }
    }

    /**
     * At most 3 Int-keyed bitmaps, evicting the least recently used first.
     */
    internal class HiResPageCache : LruCache<Int, Bitmap>(3)

    /**
     * Holds up to 32 Int-keyed lists, evicting the least recently used when full.
     */
    internal class PageLinksCache : LruCache<Int, List<PdfLinkBox>>(32)

    // ────────────────────────────────────────────────────────────────────────────
    // PageWordBoxesCache  —  LRU de palabras extraídas por página
    // ────────────────────────────────────────────────────────────────────────────

    internal class PageWordBoxesCache : LruCache<Int, List<PdfWordBox>>(12)

    /**
     * Every background result is posted through this handler, so caches and views are only touched
     * on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every render, link read, word read and renderer reopen runs on this one thread in the order
     * it was submitted. A reopen therefore waits for the work queued before it, and the pages of
     * the renderer are opened one at a time from here.
     */
    private val renderExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "carbon-pdf-render") }
    private lateinit var file: File
    private var renderer: PdfRenderer? = null
    private var descriptor: ParcelFileDescriptor? = null
    /**
     * Width and height of each page as PdfRenderer reports them. Each is at least 1, so the aspect
     * ratios used in rendering and layout never divide by zero.
     */
    private var pageSizes: List<Pair<Int, Int>> = emptyList()

    /**
     * Page bitmaps at the canvas fit width, filled through requestPage's default arguments. They
     * are also the first source tried for thumbnails.
     */
    internal val basePages = BasePageCache()
    /**
     * Holds thumbnails at the strip's slot width; thumbnail() only fills it for pages with no
     * entry in basePages.
     */
    private val thumbnails = LruCache<Int, Bitmap>(64)
    /**
     * Pages whose thumbnail render is queued. It is kept apart from pendingRenders, so a page can
     * be queued once for each cache.
     */
    private val pendingThumbnails = HashSet<Int>()
    internal val hiResPages = HiResPageCache()
    internal val pageLinksCache = PageLinksCache()
    private val pageWordBoxesCache = PageWordBoxesCache()
    /**
     * requestPage adds a page here before queueing it and the posted result removes it, so a page
     * waits in the queue at most once.
     */
    private val pendingRenders = HashSet<Int>()
    /**
     * scheduleHiRes posts this with a delay. It reads currentPage when it runs, not when it was
     * posted.
     */
    private val hiResDebounce = Runnable { renderHiResPage(currentPage) }

    internal lateinit var canvasView: PdfPageCanvasView
    private lateinit var stripView: PdfThumbnailStripView
    private lateinit var pageIndicator: TextView
    private lateinit var ribbon: LinearLayout
    private lateinit var ribbonBody: LinearLayout
    private lateinit var ribbonToggle: ImageView
    private lateinit var lockButton: ImageView
    private lateinit var selectionBar: LinearLayout
    private val tabLabels = LinkedHashMap<String, TextView>()
    private lateinit var zoomLabel: TextView
    private lateinit var zoomOutButton: TextView
    private lateinit var zoomInButton: TextView

    /**
     * True while the ribbon is open; setAnnotateMode changes this flag and the ribbon's visibility
     * together.
     */
    internal var annotateMode = false
    internal var isLockedReadOnly = false
    internal var activeRibbonTab = "Ver"
    /**
     * The stamp label waiting for a tap, or null. Locking, changing tab and closing the ribbon all
     * clear it.
     */
    internal var pendingStampMode: String? = null
    internal var activeTextSelection: TextSelection? = null
    /**
     * Fields keyed by page index, as grouped by parseFields.
     */
    internal var acroFormFieldsByPage: Map<Int, List<Field>> = emptyMap()
    internal var currentPage = 0

    internal fun dp(v: Float): Int = CarbonColors.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setBackgroundColor(CarbonColors.BACKGROUND)
        val local = ViewerSupport.localFile(this)
        val opened = local?.let { openRenderer(it) }
        // A missing file, an unreadable PDF and a PDF with no pages all take the same path. Both
        // handles are closed here because openRenderer may have opened the descriptor even when it
        // returned null. The early return leaves file and the views uninitialised.
        if (local == null || opened == null || opened.pageCount <= 0) {
            opened?.close()
            descriptor?.close()
            ViewerSupport.showOpenFailure(this, local, CarbonFormat.PDF, "CarbonPdfViewerActivity")
            return
        }
        file = local
        renderer = opened
        // Each page is opened once on the main thread, before anything is queued on
        // renderExecutor, so these reads never overlap a background render.
        pageSizes = (0 until opened.pageCount).map { i -> opened.openPage(i).use { it.width.coerceAtLeast(1) to it.height.coerceAtLeast(1) } }
        buildLayout(intent.getStringExtra(Intent.EXTRA_TITLE) ?: file.name)
        // The fields are read after the layout is built; buildFillTab counts them each time the
        // fill tab is built, not here.
        acroFormFieldsByPage = parseFields(RustOfficeEngine.extractPdfAcroFormFieldsJson(file.absolutePath))
    }

    override fun onDestroy() {
        // shutdownNow drops queued work before the renderer closes. Results that were already
        // posted still run, and each one checks isDestroyed.
        renderExecutor.shutdownNow()
        closeRenderer()
        super.onDestroy()
    }

    /** A renderer on [f], its descriptor kept to close with it; null when it cannot be read. */
    private fun openRenderer(f: File): PdfRenderer? = runCatching {
        // descriptor is set before the PdfRenderer constructor runs. When that constructor throws,
        // the opened file stays referenced by descriptor, and onCreate's failure path closes it.
        PdfRenderer(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).also { descriptor = it })
    }.getOrNull()

    private fun closeRenderer() {
        // Each close has its own runCatching, so a failing renderer close still lets the
        // descriptor close.
        runCatching { renderer?.close() }
        runCatching { descriptor?.close() }
    }

    // ---------------------------------------------------------------- layout

    private fun buildLayout(title: String) {
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val bar = LinearLayout(this)
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(dp(6f), dp(6f), dp(6f), dp(6f))
        bar.addView(iconButton(CarbonGlyph.BACK, "Atrás") { finish() })
        bar.addView(TextView(this).apply {
            text = title
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(TEXT)
            maxLines = 1
            setPadding(dp(6f), 0, dp(6f), 0)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The lock icon shows alpha 1 when locked and 0.45 when unlocked. Locking also drops a
        // chosen stamp, so handleEditModeTapPlacement then finds nothing to place.
        lockButton = iconButton(CarbonGlyph.LOCK_READONLY, "Solo lectura") {
            isLockedReadOnly = !isLockedReadOnly
            lockButton.alpha = if (isLockedReadOnly) 1f else 0.45f
            if (isLockedReadOnly) pendingStampMode = null
            Toast.makeText(this, if (isLockedReadOnly) "Documento bloqueado: solo lectura" else "Documento desbloqueado", Toast.LENGTH_SHORT).show()
        }.apply { alpha = 0.45f }
        bar.addView(lockButton)
        bar.addView(iconButton(CarbonGlyph.EXPORT_PDF, "Imprimir") {
            CarbonPrintAndDraftHelper.printPdfFile(this, file, file.nameWithoutExtension)
        })
        // The chevron's last argument follows annotateMode; setAnnotateMode swaps in a new
        // drawable on every change.
        ribbonToggle = iconButton(ChevronDrawable(TEXT, dp(22f), false), "Herramientas") { setAnnotateMode(!annotateMode) }
        bar.addView(ribbonToggle)
        root.addView(bar)
        root.addView(buildRibbon())

        val body = FrameLayout(this)
        canvasView = PdfPageCanvasView(this)
        body.addView(canvasView)
        pageIndicator = TextView(this).apply {
            textSize = 13f
            setTextColor(TEXT)
            background = CarbonColors.roundedBg(this@CarbonPdfViewerActivity, 0xCC242C3A.toInt(), 12f)
            setPadding(dp(10f), dp(4f), dp(10f), dp(4f))
        }
        body.addView(pageIndicator, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ).apply { bottomMargin = dp(12f) })
        // The bar sits at the top-left of the same FrameLayout as the canvas.
        // repositionSelectionActionBar moves it by translation rather than by layout.
        selectionBar = LinearLayout(this).apply {
            visibility = View.GONE
            background = CarbonColors.roundedBg(this@CarbonPdfViewerActivity, 0xFF242C3A.toInt(), 10f)
            setPadding(dp(6f), dp(4f), dp(6f), dp(4f))
            addView(chip("Copiar") { copySelection() })
        }
        body.addView(selectionBar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // The canvas area takes all height left over after the bar, the ribbon and the fixed 84dp
        // strip, through its weight of 1.
        root.addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        stripView = PdfThumbnailStripView(this)
        root.addView(stripView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(84f)))
        setContentView(root)
        // pageIndicator exists only from this point, so this first call shows "1 / n".
        updatePageIndicator()
    }

    private fun buildRibbon(): View {
        // The ribbon starts hidden; only setAnnotateMode shows it.
        ribbon = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setBackgroundColor(0xFF1E2430.toInt())
        }
        val tabs = LinearLayout(this).apply { setPadding(dp(10f), dp(4f), dp(10f), 0) }
        // tabLabels is a LinkedHashMap, so the labels keep this order, and selectTab recolours
        // them by name.
        for (tab in listOf("Ver", "Rellenar y firmar")) {
            val label = TextView(this).apply {
                text = tab
                textSize = 14f
                setPadding(dp(8f), dp(8f), dp(12f), dp(8f))
                setOnClickListener { selectTab(tab) }
            }
            tabLabels[tab] = label
            tabs.addView(label)
        }
        ribbon.addView(tabs)
        ribbonBody = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12f), dp(4f), dp(12f), dp(8f))
        }
        ribbon.addView(ribbonBody)
        return ribbon
    }

    private fun chip(label: String, onClick: () -> Unit): TextView = TextView(this).apply {
        text = label
        textSize = 13f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(TEXT)
        background = CarbonColors.roundedBg(this@CarbonPdfViewerActivity, ACCENT, 14f)
        setPadding(dp(12f), dp(7f), dp(12f), dp(7f))
        gravity = Gravity.CENTER
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            rightMargin = dp(6f)
            topMargin = dp(4f)
        }
    }

    /**
     * Opening the ribbon clears any text selection and rebuilds the last active tab. Closing it
     * cancels a pending stamp, so a tap on the page no longer places one.
     */
    private fun setAnnotateMode(on: Boolean) {
        annotateMode = on
        ribbon.visibility = if (on) View.VISIBLE else View.GONE
        ribbonToggle.setImageDrawable(ChevronDrawable(TEXT, dp(22f), on))
        if (on) {
            clearTextSelection()
            selectTab(activeRibbonTab)
        } else {
            pendingStampMode = null
        }
    }

    /**
     * The body is rebuilt from nothing on every call, and any pending stamp is dropped. Any name
     * other than "Ver" builds the fill tab.
     */
    private fun selectTab(tab: String) {
        activeRibbonTab = tab
        pendingStampMode = null
        tabLabels.forEach { (name, label) ->
            label.setTextColor(if (name == tab) TEXT else MUTED)
            label.typeface = if (name == tab) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        ribbonBody.removeAllViews()
        if (tab == "Ver") buildViewTab() else buildFillTab()
    }

    private fun buildViewTab() {
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        // The zoom views are recreated on each build, and the lateinit fields always point at the
        // latest ones.
        zoomOutButton = chip("−") { zoomBy(-0.25f) }.apply { contentDescription = "Alejar" }
        zoomLabel = TextView(this).apply {
            textSize = 14f
            setTextColor(TEXT)
            setPadding(dp(6f), 0, dp(12f), 0)
        }
        zoomInButton = chip("+") { zoomBy(0.25f) }.apply { contentDescription = "Acercar" }
        row.addView(zoomOutButton)
        row.addView(zoomLabel)
        row.addView(zoomInButton)
        // The chip names the mode it switches to. After switching, selectTab("Ver") rebuilds the
        // row so the label flips to the other mode.
        row.addView(chip(if (canvasView.horizontalPageMode) "Desplazamiento vertical" else "Páginas horizontales") {
            canvasView.setHorizontalMode(!canvasView.horizontalPageMode)
            selectTab("Ver")
        })
        ribbonBody.addView(row)
        // A scale of 1.5 shows "150%".
        updateZoomButtonsState((canvasView.userScale * 100).roundToInt())
    }

    private fun buildFillTab() {
        // Counts the fields of every page together.
        val fields = acroFormFieldsByPage.values.sumOf { it.size }
        ribbonBody.addView(TextView(this).apply {
            textSize = 13f
            setTextColor(MUTED)
            text = if (fields == 0) "Este PDF no tiene campos de formulario" else "$fields campo(s): toca uno para rellenarlo"
        })
        val row = LinearLayout(this)
        for (stamp in listOf("Aprobado", "Revisado", "Firma")) {
            row.addView(chip(stamp) {
                // The lock is checked when the chip is tapped, so a stamp cannot be chosen while
                // the document is read-only.
                if (isLockedReadOnly) {
                    Toast.makeText(this, "Documento en solo lectura", Toast.LENGTH_SHORT).show()
                    return@chip
                }
                pendingStampMode = stamp
                // isTapPlacementActive reports true while pendingStampMode is set.
                Toast.makeText(this, "Toca la página para colocar «$stamp»", Toast.LENGTH_SHORT).show()
            })
        }
        ribbonBody.addView(row)
    }

    /** Zoom buttons follow the scale: disabled at the bounds, the label shows the percent. */
    internal fun updateZoomButtonsState(percent: Int) {
        // zoomLabel exists only after the "Ver" tab has been built once, and the canvas calls this
        // on every settle, so it returns before then. A percent of 100 disables zoom out and 500
        // disables zoom in, matching the 1 to 5 clamp in zoomBy.
        if (!::zoomLabel.isInitialized) return
        zoomLabel.text = "$percent%"
        zoomOutButton.isEnabled = percent > 100
        zoomOutButton.alpha = if (zoomOutButton.isEnabled) 1f else 0.4f
        zoomInButton.isEnabled = percent < 500
        zoomInButton.alpha = if (zoomInButton.isEnabled) 1f else 0.4f
    }

    private fun zoomBy(delta: Float) {
        // The result is snapped to quarter steps. For example, a scale of 1.3 plus 0.25 gives
        // 1.55, times 4 is 6.2, which rounds to 6, so the target is 1.5. The zoom is centred on
        // the middle of the canvas.
        val target = ((canvasView.userScale + delta) * 4).roundToInt() / 4f
        canvasView.startSmoothZoom(target.coerceIn(1f, 5f), canvasView.width / 2f, canvasView.height / 2f)
    }

    private fun updatePageIndicator() {
        if (::pageIndicator.isInitialized) pageIndicator.text = "${currentPage + 1} / ${pageSizes.size}"
    }

    internal fun onCurrentPageChanged(page: Int) {
        // Returns early when the page has not changed, so the strip is not redrawn on every scroll
        // frame that stays on one page.
        if (page == currentPage) return
        currentPage = page
        updatePageIndicator()
        stripView.invalidate()
    }

    internal fun scrollToPage(index: Int) {
        clearTextSelection()
        // The index is clamped to the document, and the selection is cleared because its bar would
        // no longer match the words' position.
        canvasView.showPage(index.coerceIn(0, pageSizes.size - 1))
    }

    // ---------------------------------------------------------------- rendering

    internal fun pageSize(page: Int): Pair<Int, Int> = pageSizes.getOrElse(page) { 595 to 842 }

    private fun render(page: Int, widthPx: Int): Bitmap? {
        val pdf = renderer ?: return null
        val (w, h) = pageSize(page)
        // The height keeps the page's aspect. For example, a 595 × 842 page at 1000 px wide gives
        // 1000 * 842 / 595 = 1415.1, so the bitmap is 1415 px tall.
        val bitmap = Bitmap.createBitmap(widthPx.coerceAtLeast(1), (widthPx.toFloat() * h / w).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // The bitmap is erased to white first, so any part the page leaves undrawn shows white.
        bitmap.eraseColor(Color.WHITE)
        return runCatching {
            // The page is closed by use even when render throws; any failure returns null and
            // nothing is cached.
            pdf.openPage(page).use { it.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) }
            bitmap
        }.getOrNull()
    }

    /** The page at [widthPx], rendered off the main thread into [cache]: the base cache at the canvas' fit width, or a thumbnail. */
    internal fun requestPage(page: Int, widthPx: Int, cache: LruCache<Int, Bitmap> = basePages, pending: HashSet<Int> = pendingRenders) {
        // A width of zero, which happens before layout, or a page already queued for this pending
        // set, queues nothing.
        if (widthPx <= 0 || !pending.add(page)) return
        renderExecutor.execute {
            val bitmap = render(page, widthPx)
            mainHandler.post {
                // The page leaves pending before the checks, so a later request can queue it again
                // if this result is dropped.
                pending.remove(page)
                if (isDestroyed || bitmap == null) return@post
                // Both views are invalidated because either one may draw from the cache that was
                // just filled.
                cache.put(page, bitmap)
                canvasView.invalidate()
                stripView.invalidate()
            }
        }
    }

    /** A page at the thumbnail strip's slot width, for the pages the big view has not rendered. */
    private fun thumbnail(page: Int, widthPx: Int): Bitmap? =
        basePages.get(page) ?: thumbnails.get(page) ?: null.also { requestPage(page, widthPx, thumbnails, pendingThumbnails) }

    internal fun scheduleHiRes() {
        // Any earlier pending hi-res render is cancelled, so only the last settle within 200 ms
        // renders. At scale 1.05 or less, the base bitmap is already sharp enough and nothing is
        // scheduled.
        mainHandler.removeCallbacks(hiResDebounce)
        if (canvasView.userScale > 1.05f) mainHandler.postDelayed(hiResDebounce, 200L)
    }

    internal fun cancelHiResDebounce() = mainHandler.removeCallbacks(hiResDebounce)

    private fun renderHiResPage(page: Int) {
        // Width is the fit width times the scale, capped at 2400 px. For example, a fit width of
        // 1000 at scale 3 asks for 3000 px and gets 2400.
        val width = (canvasView.fitWidth(page) * canvasView.userScale).toInt().coerceAtMost(2400)
        renderExecutor.execute {
            val bitmap = render(page, width)
            mainHandler.post {
                // Unlike requestPage, this path has no pending set; each settle renders again and
                // the newest bitmap replaces the cached one.
                if (isDestroyed || bitmap == null) return@post
                hiResPages.put(page, bitmap)
                canvasView.invalidate()
            }
        }
    }

    // ---------------------------------------------------------------- links and selection

    private fun parseLinks(page: Int): List<PdfLinkBox> {
        // An engine failure or malformed JSON gives an empty list, so the page simply has no
        // links.
        val array = runCatching { JSONArray(RustOfficeEngine.extractPdfPageLinksJson(file.absolutePath, page)) }.getOrElse { JSONArray() }
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            // optDouble returns NaN for a missing coordinate, and NaN fails every comparison in
            // findLinkAt, so such a box never matches a tap.
            PdfLinkBox(o.optDouble("x").toFloat(), o.optDouble("y").toFloat(), o.optDouble("w").toFloat(), o.optDouble("h").toFloat(),
                o.optString("url", ""), o.optInt("targetPage", -1))
        }
    }

    /**
     * Bounds are inclusive. When boxes overlap, the first one in list order wins.
     */
    internal fun findLinkAt(links: List<PdfLinkBox>, nx: Float, ny: Float): PdfLinkBox? =
        links.firstOrNull { nx >= it.x && nx <= it.x + it.w && ny >= it.y && ny <= it.y + it.h }

    internal fun handlePdfLinkClick(link: PdfLinkBox) {
        // A page target takes priority over a URL. A link with a negative target and a blank URL
        // does nothing.
        if (link.targetPage >= 0) scrollToPage(link.targetPage)
        else if (link.url.isNotBlank()) OfficeEngineBridge.openUrl(this, link.url)
    }

    /** A tap on a page whose links are not known yet: they are read, then the tap is resolved. */
    internal fun resolveLinkTapAsync(page: Int, nx: Float, ny: Float) {
        // The read waits behind any queued renders. The result is cached so that later taps on
        // this page can be matched without another engine call.
        renderExecutor.execute {
            val links = parseLinks(page)
            mainHandler.post {
                if (isDestroyed) return@post
                pageLinksCache.put(page, links)
                findLinkAt(links, nx, ny)?.let { handlePdfLinkClick(it) }
            }
        }
    }

    /**
     * An extraction that fails is cached as an empty list too, so the page is not asked again
     * until that entry is evicted from the 12-entry cache.
     */
    private fun wordBoxes(page: Int): List<PdfWordBox> = pageWordBoxesCache.get(page) ?: run {
        val array = runCatching { JSONArray(RustOfficeEngine.extractPdfPageWordBoxesJson(file.absolutePath, page)) }.getOrElse { JSONArray() }
        (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            PdfWordBox(o.optString("text"), o.optDouble("x").toFloat(), o.optDouble("y").toFloat(),
                o.optDouble("w").toFloat(), o.optDouble("h").toFloat(), o.optDouble("size", 0.0).toFloat())
        }.also { pageWordBoxesCache.put(page, it) }
    }

    /** A long press selects the line of words under the finger, in reading order. */
    internal fun selectTextAtAsync(page: Int, nx: Float, ny: Float) {
        renderExecutor.execute {
            val words = wordBoxes(page)
            mainHandler.post {
                if (isDestroyed) return@post
                // This uses the same inclusive hit test as links; the first word in extraction
                // order wins.
                val hit = words.firstOrNull { nx >= it.x && nx <= it.x + it.w && ny >= it.y && ny <= it.y + it.h }
                if (hit == null) {
                    Toast.makeText(this, "No hay texto seleccionable aquí", Toast.LENGTH_SHORT).show()
                    return@post
                }
                // first cannot throw here, because hit comes from words and readingOrder puts
                // every word into some group.
                val line = readingOrder(words).first { group -> hit in group }
                activeTextSelection = TextSelection(page, line)
                selectionBar.visibility = View.VISIBLE
                // The bar is made visible before it is placed; its position uses the bar's current
                // width, which is 0 until it has been laid out.
                repositionSelectionActionBar()
                canvasView.invalidate()
            }
        }
    }

    /** Words grouped into lines (tops within half a word's height), lines top to bottom, words left to right. */
    internal fun readingOrder(words: List<PdfWordBox>): List<List<PdfWordBox>> {
        val lines = ArrayList<MutableList<PdfWordBox>>()
        // Words are visited by top edge, so a word can only join the last line opened, never an
        // earlier one.
        for (word in words.sortedBy { it.y }) {
            // Each word is compared with the first word of the line, not the previous word. For
            // example, a first word with y 0.100 and h 0.020 allows tops up to 0.010 away, so y
            // 0.108 joins that line and y 0.115 starts a new one.
            val line = lines.lastOrNull()?.takeIf { abs(it.first().y - word.y) <= it.first().h / 2 }
            if (line != null) line.add(word) else lines.add(mutableListOf(word))
        }
        // Grouping uses only the y order, so both the words in each line and the lines themselves
        // are reordered afterwards with these comparators.
        return lines.map { it.sortedWith(WordBoxXComparator()) }.sortedWith(LineGroupTopComparator())
    }

    internal fun clearTextSelection() {
        // Returns early with nothing selected, so a call costs no redraw.
        if (activeTextSelection == null) return
        activeTextSelection = null
        selectionBar.visibility = View.GONE
        canvasView.invalidate()
    }

    /** Keeps the selection's action bar just above the selected words. */
    internal fun repositionSelectionActionBar() {
        val selection = activeTextSelection ?: return
        // The anchor takes the smallest x and the smallest y over all selected words, which may
        // come from two different words.
        val point = canvasView.pagePointOnScreen(selection.page, selection.words.minOf { it.x }, selection.words.minOf { it.y })
        // The bar is kept inside the canvas width; when the bar is wider than the canvas, it is
        // pinned to 0.
        selectionBar.translationX = point.first.coerceIn(0f, (canvasView.width - selectionBar.width).coerceAtLeast(0).toFloat())
        // The bar is placed 44dp above the words, but never above the canvas top.
        selectionBar.translationY = (point.second - dp(44f)).coerceAtLeast(0f)
    }

    private fun copySelection() {
        val selection = activeTextSelection ?: return
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("PDF", selection.text))
        Toast.makeText(this, "Texto copiado", Toast.LENGTH_SHORT).show()
        // The selection ends after a copy, which also hides the bar.
        clearTextSelection()
    }

    // ---------------------------------------------------------------- forms and stamps

    private fun parseFields(json: String): Map<Int, List<Field>> {
        // Malformed JSON gives no fields at all, and each non-object entry is skipped.
        val array = runCatching { JSONArray(json) }.getOrElse { JSONArray() }
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            // A missing options array gives an empty list; that is harmless for text and checkbox
            // fields.
            val options = o.optJSONArray("options")?.let { list -> (0 until list.length()).map { list.optString(it) } }.orEmpty()
            // A field with no type becomes "text", which opens the text-box dialog in
            // handleDirectAcroFormFieldTap.
            Field(o.optString("name"), o.optString("type", "text"), o.optInt("page"), o.optDouble("x").toFloat(), o.optDouble("y").toFloat(),
                o.optDouble("w").toFloat(), o.optDouble("h").toFloat(), o.optString("value"), options)
        }.groupBy { it.page }
    }

    internal fun findAcroFormFieldAt(page: Int, nx: Float, ny: Float): Field? =
        acroFormFieldsByPage[page]?.firstOrNull { nx >= it.x && nx <= it.x + it.w && ny >= it.y && ny <= it.y + it.h }

    /** Opens the fill control of [field]: a text box, a check toggle, or a list of its choices. */
    internal fun handleDirectAcroFormFieldTap(field: Field) {
        // A checkbox toggles at once with no dialog: "Yes" becomes "Off", and any other value
        // becomes "Yes". A choice field opens a list, and every other type opens a text box.
        when (field.type) {
            "checkbox" -> saveField(field, if (field.value == "Yes") "Off" else "Yes")
            "choice" -> {
                val spinner = Spinner(this)
                spinner.adapter = AcroFormFillAdapter(this, ArrayList(field.options))
                // A value that is not among the options gives indexOf -1, which is clamped, so the
                // first option is preselected.
                spinner.setSelection(field.options.indexOf(field.value).coerceAtLeast(0))
                AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(field.name)
                    .setView(spinner)
                    .setPositiveButton("Aplicar") { _, _ -> saveField(field, spinner.selectedItem?.toString().orEmpty()) }
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
            else -> {
                val input = EditText(this).apply { setText(field.value) }
                AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(field.name)
                    .setView(input)
                    .setPositiveButton("Aplicar") { _, _ -> saveField(field, input.text.toString()) }
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
        }
    }

    private fun saveField(field: Field, value: String) {
        // Only the tapped field is written, as a single-key JSON object keyed by the field name.
        val updated = incremental { output -> RustOfficeEngine.fillPdfAcroFormIncremental(file.absolutePath, output, JSONObject().put(field.name, value).toString()) }
        // The in-memory value changes only when the file was rewritten, so a failed save keeps
        // showing the old value.
        if (updated) field.value = value
        Toast.makeText(this, if (updated) "Formulario guardado" else "No se pudo guardar el formulario", Toast.LENGTH_SHORT).show()
    }

    internal fun isTapPlacementActive(): Boolean = pendingStampMode != null

    /** Places the chosen stamp where the page was tapped and saves it; the stamp stays chosen for more. */
    internal fun handleEditModeTapPlacement(page: Int, nx: Float, ny: Float) {
        // Locking clears pendingStampMode, so when the document is read-only this returns here.
        val stamp = pendingStampMode ?: return
        // x and y are the tapped point in page fractions, as produced by screenToPageNormalized.
        val annotation = JSONObject().put("type", "stamp").put("page", page).put("x", nx.toDouble()).put("y", ny.toDouble()).put("text", stamp)
        val added = incremental { output -> RustOfficeEngine.appendPdfAnnotationsIncremental(file.absolutePath, output, JSONArray().put(annotation).toString()) }
        Toast.makeText(this, if (added) "Sello «$stamp» añadido" else "No se pudo añadir el sello «$stamp»", Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs an incremental update into a copy; on success the copy replaces the file, the renderer
     * reopens on it after the renders already queued, and then the pages reload.
     */
    private fun incremental(update: (String) -> Boolean): Boolean {
        // The nanoTime suffix gives each update its own file in cacheDir.
        val output = File(cacheDir, "pdf_update_${System.nanoTime()}.pdf")
        // Success needs the engine to report true and to leave a non-empty file; an empty or
        // missing output counts as failure.
        val ok = update(output.absolutePath) && output.isFile && output.length() > 0L
        if (ok) {
            // The original file is overwritten before the reopen is queued, so renders still
            // queued from earlier read through the old renderer.
            output.copyTo(file, overwrite = true)
            renderExecutor.execute {
                closeRenderer()
                renderer = openRenderer(file)
                mainHandler.post {
                    // The caches are cleared on the main thread after the reopen, so the next draw
                    // requests every page from the new renderer.
                    basePages.evictAll()
                    hiResPages.evictAll()
                    thumbnails.evictAll()
                    canvasView.invalidate()
                    stripView.invalidate()
                }
            }
        }
        // The copy is deleted on both paths; after success its content already lives in file.
        output.delete()
        return ok
    }

    private companion object {
        const val TEXT = 0xFFF3F5F8.toInt()
        const val MUTED = 0xFF8B94A5.toInt()
        const val ACCENT = 0xFF1F73F0.toInt()
    }

    /**
     * The pages: stacked and fitted to the width (vertical mode), or one per screen across
     * (horizontal mode). Offsets are in screen pixels of the scaled content:
     * screen = content * userScale - scrollOffset.
     */
    inner class PdfPageCanvasView(context: Context) : View(context) {
        /**
         * Page count, taken from pageSizes.
         */
        val totalPages: Int get() = pageSizes.size
        val tmpNorm = FloatArray(2)
        val scroller = OverScroller(context)
        val scaleDetector = ScaleGestureDetector(context, PdfPageCanvasScaleListener(this, this@CarbonPdfViewerActivity))
        private val gestureDetector = GestureDetector(context, PdfPageCanvasGestureListener(this@CarbonPdfViewerActivity, this))
        /**
         * startSmoothZoom keeps the target within 1 to 5.
         */
        var userScale = 1f
        var lastScaleEndTimeMs = 0L
        /**
         * Only setHorizontalMode changes it, because a mode change also has to reset scale, scroll
         * and caches.
         */
        var horizontalPageMode = false
            private set
        /**
         * The scroll offsets are in screen pixels of the scaled content, so their bounds grow with
         * userScale.
         */
        var scrollOffsetX = 0f
        var scrollOffsetY = 0f
        var horizDidDrag = false
        var horizDragStartPage = 0
        var didFlingThisGesture = false
        var isFlinging = false
        var isDraggingFastScroll = false
        var scaleLastFocusX = 0f
        var scaleLastFocusY = 0f
        var twoFingerLastMidX = 0f
        var twoFingerLastMidY = 0f

        private val density = resources.displayMetrics.density
        /**
         * The page gap is 10dp. It is used between stacked pages and around the edges in both
         * modes.
         */
        private val gap = 10f * density
        private val thumbWidth = 6f * density
        private val thumbHeight = 44f * density
        private var thumbVisible = false
        private val hideThumb = Runnable {
            thumbVisible = false
            invalidate()
        }
        private var zoomFrom = 1f
        private var zoomTo = 1f
        private var zoomContentX = 0f
        private var zoomContentY = 0f
        private var zoomFocusX = 0f
        private var zoomFocusY = 0f
        private var zoomStart = 0L
        private val zoomFrame = object : Runnable {
            override fun run() {
                // t runs from 0 to 1 over 220 ms; frames after the end are clamped to 1.
                val t = ((SystemClock.uptimeMillis() - zoomStart) / 220f).coerceIn(0f, 1f)
                // Cubic ease-out, fast at first and slow at the end. For example, t = 0.5 gives 1
                // − 0.5³ = 0.875.
                val eased = 1f - (1f - t) * (1f - t) * (1f - t)
                userScale = zoomFrom + (zoomTo - zoomFrom) * eased
                // The content point that was under the focus is held there at every scale: its
                // screen position, content × scale − offset, stays equal to the focus.
                scrollOffsetX = zoomContentX * userScale - zoomFocusX
                scrollOffsetY = zoomContentY * userScale - zoomFocusY
                clampScroll()
                updateCurrentPageFromScroll()
                invalidate()
                if (t < 1f) {
                    postOnAnimation(this)
                } else {
                    // The ribbon's zoom row follows the new scale only while it is showing.
                    if (annotateMode && activeRibbonTab == "Ver") updateZoomButtonsState((userScale * 100).roundToInt())
                    onScrollSettled()
                }
            }
        }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val rect = RectF()

        /** The width page [page] takes at scale 1. */
        fun fitWidth(page: Int): Float {
            val (w, h) = pageSize(page)
            // For example, at density 2 the gap is 20 px. A 1080 × 1800 view then gives 1040 px of
            // width, and in horizontal mode a 595 × 842 page also fits 1760 * 595 / 842 ≈ 1243.7
            // px of height, so the width wins at 1040.
            val widthFit = (width - 2 * gap).coerceAtLeast(1f)
            return if (horizontalPageMode) minOf(widthFit, (height - 2 * gap).coerceAtLeast(1f) * w / h) else widthFit
        }

        private fun fitHeight(page: Int): Float {
            val (w, h) = pageSize(page)
            // The height follows from the width and the page's aspect.
            return fitWidth(page) * h / w
        }

        /** Content rectangle of [page] at scale 1: left, top, right, bottom. */
        private fun pageBox(page: Int, out: RectF): RectF {
            if (horizontalPageMode) {
                // Each page owns one view-wide slot, page × width, and is centred inside it
                // horizontally and vertically.
                val left = page * width + (width - fitWidth(page)) / 2
                val top = (height - fitHeight(page)) / 2
                return out.apply { set(left, top, left + fitWidth(page), top + fitHeight(page)) }
            }
            var top = gap
            // Tops are summed from page 0 on every call, so a box costs time linear in the page
            // index.
            for (i in 0 until page) top += fitHeight(i) + gap
            return out.apply { set(gap, top, gap + fitWidth(page), top + fitHeight(page)) }
        }

        /**
         * Horizontal content is one view width per page; vertical content is exactly one view
         * wide.
         */
        private fun contentWidth(): Float = if (horizontalPageMode) totalPages * width.toFloat() else width.toFloat()

        private fun contentHeight(): Float =
            if (horizontalPageMode) height.toFloat() else gap + (0 until totalPages).sumOf { (fitHeight(it) + gap).toDouble() }.toFloat()

        fun minScrollX(): Float = 0f
        /**
         * Scroll range is the scaled content size minus the view. It is 0 when the content fits,
         * so clampScroll pins the offset to 0.
         */
        fun maxScrollX(): Float = (contentWidth() * userScale - width).coerceAtLeast(0f)
        fun minScrollY(): Float = 0f
        fun maxScrollY(): Float = (contentHeight() * userScale - height).coerceAtLeast(0f)

        fun clampScroll() {
            scrollOffsetX = scrollOffsetX.coerceIn(minScrollX(), maxScrollX())
            scrollOffsetY = scrollOffsetY.coerceIn(minScrollY(), maxScrollY())
        }

        fun updateCurrentPageFromScroll() {
            // Returns early before layout or with no pages, so the page math never divides by a
            // zero width.
            if (totalPages <= 0 || width <= 0) return
            // Horizontal: the slot under the view's centre. For example, with width 1000, scale 1
            // and scrollX 1600, (1600 + 500) / 1000 = 2.1, which gives page 2.
            val page = if (horizontalPageMode) {
                ((scrollOffsetX + width / 2f) / userScale / width).toInt()
            } else {
                // Vertical: the first page whose bottom plus half a gap reaches the view's middle
                // in content units; past every page, the last page is used.
                val middle = (scrollOffsetY + height / 2f) / userScale
                (0 until totalPages).firstOrNull { pageBox(it, rect).bottom + gap / 2 >= middle } ?: (totalPages - 1)
            }
            onCurrentPageChanged(page.coerceIn(0, totalPages - 1))
            requestNearbyPages()
        }

        /** The pages around the current one are rendered ahead of drawing. */
        private fun requestNearbyPages() {
            // The range is clamped at both ends, so the first and last pages request only two
            // pages.
            for (page in (currentPage - 1).coerceAtLeast(0)..(currentPage + 1).coerceAtMost(totalPages - 1)) {
                if (basePages.get(page) == null) requestPage(page, fitWidth(page).toInt())
            }
        }

        /** The page under a screen point, with the point's page fractions in [out]; -1 for none. */
        fun screenToPageNormalized(x: Float, y: Float, out: FloatArray): Int {
            // This reverses screen = content × scale − offset.
            val cx = (x + scrollOffsetX) / userScale
            val cy = (y + scrollOffsetY) / userScale
            for (page in 0 until totalPages) {
                pageBox(page, rect)
                // A point in a gap or margin matches no box, so the method returns -1.
                if (cx in rect.left..rect.right && cy in rect.top..rect.bottom) {
                    out[0] = (cx - rect.left) / rect.width()
                    out[1] = (cy - rect.top) / rect.height()
                    return page
                }
            }
            return -1
        }

        /** Screen point of a page fraction. */
        fun pagePointOnScreen(page: Int, nx: Float, ny: Float): Pair<Float, Float> {
            pageBox(page, rect)
            // This applies the forward mapping, content × scale − offset, to the point inside the
            // page's box.
            return (rect.left + nx * rect.width()) * userScale - scrollOffsetX to (rect.top + ny * rect.height()) * userScale - scrollOffsetY
        }

        fun showPage(page: Int) {
            stopFling()
            stopZoomAnimation()
            pageBox(page, rect)
            // Horizontal: the page is centred in the view at the current scale. Vertical: the
            // offset puts the page's top one gap below the view top.
            if (horizontalPageMode) scrollOffsetX = rect.left * userScale - (width - rect.width() * userScale) / 2
            else scrollOffsetY = (rect.top - gap) * userScale
            clampScroll()
            updateCurrentPageFromScroll()
            onScrollSettled()
            invalidate()
        }

        fun setHorizontalMode(horizontal: Boolean) {
            // The page is kept before the mode flips, because the layout it was measured in is
            // about to change.
            val page = currentPage
            horizontalPageMode = horizontal
            userScale = 1f
            scrollOffsetX = 0f
            scrollOffsetY = 0f
            // The base and hi-res bitmaps were rendered at the old fit width, so they are dropped.
            // Thumbnails keep their own widths.
            basePages.evictAll()
            hiResPages.evictAll()
            showPage(page)
        }

        fun stopFling() {
            // isFlinging is cleared, so computeScroll stops driving the offsets.
            if (!scroller.isFinished) scroller.forceFinished(true)
            isFlinging = false
        }

        fun stopZoomAnimation() = removeCallbacks(zoomFrame)

        /** Animates the scale to [target] keeping the content under (focusX, focusY) in place. */
        fun startSmoothZoom(target: Float, focusX: Float, focusY: Float) {
            stopZoomAnimation()
            zoomFrom = userScale
            // zoomFrom keeps the unclamped current scale, while the target is held within 1 to 5.
            zoomTo = target.coerceIn(1f, 5f)
            zoomFocusX = focusX
            zoomFocusY = focusY
            // This is the content point under the focus at the start, which zoomFrame then keeps
            // under that same screen point.
            zoomContentX = (focusX + scrollOffsetX) / userScale
            zoomContentY = (focusY + scrollOffsetY) / userScale
            zoomStart = SystemClock.uptimeMillis()
            postOnAnimation(zoomFrame)
        }

        /** Glides the horizontal offset to [page]'s slot. */
        fun smoothSnapToHorizontalPage(page: Int) {
            // For example, page 2 with width 1000 at scale 1 targets 2000, clamped to the scroll
            // range.
            val target = (page * width * userScale).roundToInt().coerceIn(0, maxScrollX().roundToInt())
            scroller.forceFinished(true)
            // The scroller moves only the x offset, over 260 ms. Setting isFlinging lets
            // computeScroll apply its frames and call onScrollSettled at the end.
            scroller.startScroll(scrollOffsetX.roundToInt(), scrollOffsetY.roundToInt(), target - scrollOffsetX.roundToInt(), 0, 260)
            isFlinging = true
            postInvalidateOnAnimation()
        }

        fun showFastScrollThumb(show: Boolean) {
            removeCallbacks(hideThumb)
            // The thumb appears only in vertical mode with something to scroll, and it hides
            // itself after 1200 ms.
            thumbVisible = show && !horizontalPageMode && maxScrollY() > 0f
            if (thumbVisible) postDelayed(hideThumb, 1200L)
            invalidate()
        }

        /** A scroll, fling or zoom came to rest: sharp pages for the new scale, the thumb fades. */
        fun onScrollSettled() {
            isFlinging = false
            // A hi-res render is scheduled only when the scale is above 1.05.
            scheduleHiRes()
            repositionSelectionActionBar()
            if (annotateMode && activeRibbonTab == "Ver") updateZoomButtonsState((userScale * 100).roundToInt())
        }

        override fun computeScroll() {
            // Only flings and page snaps drive the offsets here; the strip's own scroller is
            // separate.
            if (!isFlinging) return
            if (scroller.computeScrollOffset()) {
                scrollOffsetX = scroller.currX.toFloat()
                scrollOffsetY = scroller.currY.toFloat()
                clampScroll()
                updateCurrentPageFromScroll()
                repositionSelectionActionBar()
                postInvalidateOnAnimation()
            } else {
                // The scroller has finished, so the view settles once and onScrollSettled clears
                // isFlinging.
                onScrollSettled()
            }
        }

        /**
         * The thumb's top moves with the scroll fraction. The divisor is at least 1, so a view
         * that cannot scroll keeps the thumb at the top.
         */
        private fun thumbTop(): Float = (height - thumbHeight) * (scrollOffsetY / maxScrollY().coerceAtLeast(1f))

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The per-gesture flags are reset on every touch-down.
                    horizDidDrag = false
                    didFlingThisGesture = false
                    horizDragStartPage = currentPage
                    val top = thumbTop()
                    // The touch zone is four thumb widths wide from the right edge and spans the
                    // thumb's height. A press there takes the gesture away from the scale and
                    // gesture detectors.
                    if (thumbVisible && event.x >= width - thumbWidth * 4 && event.y in top..(top + thumbHeight)) {
                        isDraggingFastScroll = true
                        stopFling()
                        removeCallbacks(hideThumb)
                        return true
                    }
                }
                MotionEvent.ACTION_MOVE -> if (isDraggingFastScroll) {
                    // The finger holds the thumb's centre. For example, with height 2000, a thumb
                    // of 100 and y 1000, (1000 − 50) / 1900 = 0.5, so the view scrolls to half of
                    // maxScrollY.
                    scrollOffsetY = ((event.y - thumbHeight / 2) / (height - thumbHeight)).coerceIn(0f, 1f) * maxScrollY()
                    updateCurrentPageFromScroll()
                    invalidate()
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (isDraggingFastScroll) {
                    isDraggingFastScroll = false
                    // The thumb stays visible for another 1200 ms after the drag.
                    showFastScrollThumb(true)
                    onScrollSettled()
                    return true
                }
            }
            // The scale detector sees each event before the gesture detector.
            scaleDetector.onTouchEvent(event)
            gestureDetector.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                // An unzoomed horizontal drag that did not fling settles on the nearest page.
                if (horizontalPageMode && userScale <= 1.02f && horizDidDrag && !didFlingThisGesture && width > 0) {
                    // The nearest slot is chosen by rounding. For example, width 1000 and scrollX
                    // 1600 gives 1.6, which rounds to page 2; the 1.02 limit lets a scale that is
                    // almost 1 snap too.
                    smoothSnapToHorizontalPage((scrollOffsetX / width).roundToInt().coerceIn(0, totalPages - 1))
                } else if (!isFlinging) {
                    onScrollSettled()
                }
            }
            return true
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            // The fit width depends on the view size, so the bitmaps at the old width are dropped.
            basePages.evictAll()
            hiResPages.evictAll()
            clampScroll()
            updateCurrentPageFromScroll()
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(0xFF2A303C.toInt())
            if (totalPages <= 0 || width <= 0) return
            for (page in 0 until totalPages) {
                pageBox(page, rect)
                // The page's content box is mapped to screen pixels.
                rect.set(rect.left * userScale - scrollOffsetX, rect.top * userScale - scrollOffsetY,
                    rect.right * userScale - scrollOffsetX, rect.bottom * userScale - scrollOffsetY)
                // Pages entirely outside the view are skipped, so only visible pages request
                // renders.
                if (rect.bottom < 0 || rect.top > height || rect.right < 0 || rect.left > width) continue
                paint.color = Color.WHITE
                // A white rectangle shows the page while its bitmap is still rendering.
                canvas.drawRect(rect, paint)
                // The hi-res bitmap is used only for the current page and only above 1.05 scale;
                // otherwise the base bitmap is stretched to the rect.
                val bitmap = hiResPages.get(page)?.takeIf { page == currentPage && userScale > 1.05f } ?: basePages.get(page)
                // A missing base bitmap is requested here; requestPage's pending set keeps
                // repeated draws from queueing the page again.
                if (bitmap == null) requestPage(page, fitWidth(page).toInt()) else canvas.drawBitmap(bitmap, null, rect, paint)
                val selection = activeTextSelection
                if (selection != null && selection.page == page) {
                    paint.color = 0x553D8BFF
                    for (word in selection.words) {
                        // The word boxes are page fractions, so they scale with the page
                        // rectangle.
                        canvas.drawRect(rect.left + word.x * rect.width(), rect.top + word.y * rect.height(),
                            rect.left + (word.x + word.w) * rect.width(), rect.top + (word.y + word.h) * rect.height(), paint)
                    }
                }
            }
            if (thumbVisible) {
                paint.color = 0xFFB8C0CC.toInt()
                val top = thumbTop()
                rect.set(width - thumbWidth - 3 * density, top, width - 3 * density, top + thumbHeight)
                canvas.drawRoundRect(rect, thumbWidth, thumbWidth, paint)
            }
        }
    }

    /** The page thumbnails in a row; a tap on one jumps to its page. */
    inner class PdfThumbnailStripView(context: Context) : View(context) {
        val scroller = OverScroller(context)
        val totalPages: Int get() = pageSizes.size
        var scrollOffsetX = 0f
        private val density = resources.displayMetrics.density
        val sidePad = 10f * density
        val slotW = 46f * density
        val slotGap = 10f * density
        val slotStep = slotW + slotGap
        private val gestureDetector = GestureDetector(context, PdfThumbnailStripGestureListener(this, this@CarbonPdfViewerActivity))
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val rect = RectF()

        /**
         * For example, at density 2 the side pad is 20, slotW 92 and slotGap 20. With 10 pages, 40
         * + 1120 − 20 = 1140, so a 1080 px wide strip scrolls 60 px.
         */
        fun maxScrollX(): Float = (2 * sidePad + totalPages * slotStep - slotGap - width).coerceAtLeast(0f)

        /**
         * The view always claims the touch, so it keeps receiving the rest of the gesture.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event) || true

        override fun computeScroll() {
            if (scroller.computeScrollOffset()) {
                // Each scroller frame is clamped to the strip's range.
                scrollOffsetX = scroller.currX.toFloat().coerceIn(0f, maxScrollX())
                postInvalidateOnAnimation()
            }
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(0xFF1E2430.toInt())
            paint.textSize = 11f * density
            for (page in 0 until totalPages) {
                // Slot x positions follow from the page index, so off-screen slots are skipped
                // without being measured.
                val left = sidePad + page * slotStep - scrollOffsetX
                if (left > width || left + slotW < 0) continue
                val (w, h) = pageSize(page)
                val slotH = (height - 2 * sidePad).coerceAtLeast(1f)
                // The thumbnail keeps the page aspect but never exceeds the slot height, and it is
                // centred vertically in the slot.
                val thumbH = minOf(slotH, slotW * h / w)
                rect.set(left, sidePad + (slotH - thumbH) / 2, left + slotW, sidePad + (slotH + thumbH) / 2)
                paint.color = Color.WHITE
                canvas.drawRect(rect, paint)
                // The thumbnail width is the slot width in pixels; a base bitmap is used first
                // when one is cached.
                thumbnail(page, rect.width().toInt())?.let { canvas.drawBitmap(it, null, rect, paint) }
                if (page == currentPage) {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 2 * density
                    paint.color = ACCENT
                    canvas.drawRect(rect, paint)
                    paint.style = Paint.Style.FILL
                }
                // The page number is drawn in a dark colour at the thumbnail's bottom-left, over
                // the white page.
                paint.color = 0xFF1E232C.toInt()
                canvas.drawText("${page + 1}", rect.left + 4 * density, rect.bottom - 4 * density, paint)
            }
        }
    }
}
