/*
 * Opens a presentation by copying it to a working file in the cache and loading that copy through
 * RustOfficeEngine. It shows one slide at a time as a bitmap, rendered on a single background
 * thread and cached in an LruCache keyed by slide and by the animated objects still hidden.
 * Reading, slideshow and edit modes share currentSlide, animationStep and the flags
 * isPresentationMode, isEditMode and readOnly. goToSlide resets zoom, reloads links and objects
 * and requests the bitmap, and starting or ending the slideshow and switching edit mode each call
 * it. Edits are written to the working copy, which is reopened after each change; only save copies
 * it back over the opened file, while onPause keeps it as a draft when modified.
 */
package top.drarivan.carbonoffice.ui

import android.app.Activity
import android.app.AlertDialog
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
import android.util.LruCache
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import top.drarivan.carbonoffice.data.CarbonPrefsStore
import top.drarivan.carbonoffice.engine.CarbonPrintAndDraftHelper
import top.drarivan.carbonoffice.engine.OfficeEngineBridge
import top.drarivan.carbonoffice.engine.RustOfficeEngine
import top.drarivan.carbonoffice.model.CarbonFormat
import top.drarivan.carbonoffice.theme.CarbonColors
import top.drarivan.carbonoffice.theme.CarbonGlyph
import top.drarivan.carbonoffice.theme.CarbonVectorDrawable

/**
 * Presentation viewer: the current slide on a zoomable canvas, swipe between slides, links; a
 * slideshow with its HUD and tools; and, for PPTX, an editor of the slides' texts and notes with
 * the objects of the slide and their animation order drawn over it.
 */
class CarbonRustViewerActivity : Activity() {

    /**
     * NAVIGATE is the default; selectTool switches between them, and picking the active tool again
     * from the HUD returns to NAVIGATE.
     */
    enum class SlideshowTool { NAVIGATE, LASER_POINTER, BLACKOUT, AUTO_ADVANCE }

    /** An animation of an object of a slide; [order] is its place in the slide's sequence. */
    class SlideAnimationMeta(val slideIndex: Int, val nvId: String, val effect: String, val order: Int, val durMs: Int)

    /** A link area of a slide, in slide fractions. */
    internal class Link(val x: Float, val y: Float, val w: Float, val h: Float, val url: String)

    /** An object of a slide, in slide fractions. */
    internal class SlideObject(val nvId: String, val name: String, val x: Float, val y: Float, val w: Float, val h: Float)

    /**
     * Runs the auto-advance timer and receives the rendered bitmaps, so slideBitmaps and the views
     * are only touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so slide renders run one at a time in the order requested; onDestroy
     * shuts it down with shutdownNow.
     */
    private val renderExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "carbon-slide-render") }
    /** Slides drawn, by "slide:hidden objects" (see [slideKey]). */
    internal val slideBitmaps = LruCache<String, Bitmap>(6)
    private lateinit var prefs: CarbonPrefsStore
    /**
     * file is the opened document and working is its copy under cacheDir/opened_docs named
     * edit_<name>; all engine reads and edits use working, and only save writes it back to file.
     */
    private lateinit var file: File
    private lateinit var working: File
    private lateinit var format: CarbonFormat
    /**
     * Engine handle of the open working copy; onPause checks it against 0 and onDestroy resets it
     * to 0. openWorking closes the old handle before opening a new one.
     */
    private var handle = 0L
    private var slideCount = 0
    /**
     * Width over height of the slides, from the document info; it sets the render height and the
     * fitted rect. Example: 16/9 gives a 1280x720 bitmap.
     */
    private var aspect = 16f / 9f
    /**
     * Set only after the working copy opened; isPptxEditable requires it.
     */
    private var supported = false
    /**
     * True once the working copy differs from the saved file, after a recovered draft or applied
     * slide edits; save clears it.
     */
    private var modified = false

    internal var isPresentationMode = false
    internal var slideshowTool = SlideshowTool.NAVIGATE
    internal var isEditMode = false
    internal var readOnly = false
    internal var currentSlide = 0
    /**
     * Animations of all slides from the last openWorking; animationsFor picks and orders one
     * slide's.
     */
    internal var animations: List<SlideAnimationMeta> = emptyList()
    /**
     * How many of the current slide's animations have played, from 0 up to that slide's count;
     * goToSlide resets it to 0, and slideKey hides the animations from this index on.
     */
    internal var animationStep = 0
    /**
     * Filled only in edit mode by goToSlide; the overlay boxes, hit tests and objectFor read it.
     */
    internal var slideObjects: List<SlideObject> = emptyList()
    /**
     * Links of the current slide, reloaded on each goToSlide and hit-tested by
     * findTappedSlideLink.
     */
    private var slideLinks: List<Link> = emptyList()

    internal lateinit var canvasView: SlideCanvasView
    internal lateinit var slideOverlayView: SlideOverlayView
    private lateinit var toolbar: LinearLayout
    private lateinit var readActions: LinearLayout
    private lateinit var editActions: LinearLayout
    private lateinit var editButton: ImageView
    private lateinit var lockButton: ImageView
    private lateinit var counter: TextView
    private lateinit var hud: LinearLayout
    private lateinit var hudStatus: TextView
    private lateinit var blackout: View
    /**
     * HUD tool buttons by tool, filled in buildHud; selectTool dims every button but the active
     * one to 0.6 alpha.
     */
    private val toolButtons = HashMap<SlideshowTool, ImageView>()
    /**
     * Timer for the auto-advance tool: each run steps forward and reposts itself after
     * AUTO_ADVANCE_MS, and it stops once the last slide has played all its animations.
     */
    private val autoAdvance = object : Runnable {
        override fun run() {
            // A run still queued after the slideshow ended or the tool changed does nothing;
            // selectTool and stopSlideshowAutoAdvance also remove it.
            if (!isPresentationMode || slideshowTool != SlideshowTool.AUTO_ADVANCE) return
            // Example: with 3 slides and 2 animations on the last, it stops at currentSlide 2 and
            // animationStep 2, before stepSlideshowForward would show the end toast.
            if (currentSlide >= slideCount - 1 && animationStep >= animationsFor(currentSlide).size) {
                stopSlideshowAutoAdvance()
                return
            }
            stepSlideshowForward()
            mainHandler.postDelayed(this, AUTO_ADVANCE_MS)
        }
    }

    /**
     * Converts density-independent pixels to pixels via CarbonColors, as a Float for drawing
     * sizes.
     */
    internal fun dp(v: Float): Float = CarbonColors.dp(this, v).toFloat()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = CarbonPrefsStore(this)
        window.decorView.setBackgroundColor(CarbonColors.BACKGROUND)
        // The title extra names the file and picks the format; when it is blank, the local file's
        // name is used.
        val name = intent.getStringExtra(Intent.EXTRA_TITLE).orEmpty()
        val local = ViewerSupport.localFile(this)
        format = CarbonFormat.fromFileName(name.ifBlank { local?.name.orEmpty() })
        // A missing local file and a preflight that is not supported both end at showOpenFailure,
        // and onCreate returns before any layout is built.
        val preflight = local?.let { RustOfficeEngine.preflight(it.absolutePath) }
        if (local == null || preflight?.supported != true) {
            ViewerSupport.showOpenFailure(this, local, format, "CarbonRustViewerActivity")
            return
        }
        file = local
        // Every edit happens on this copy, so the opened file stays as it was until save.
        working = File(File(cacheDir, "opened_docs").apply { mkdirs() }, "edit_${file.name}")
        file.copyTo(working, overwrite = true)
        // If openWorking fails, onCreate returns here and the layout is never built.
        if (!openWorking()) {
            ViewerSupport.showOpenFailure(this, local, format, "CarbonRustViewerActivity")
            return
        }
        supported = true
        buildLayout(name.ifBlank { file.name })
        // The layout must exist before goToSlide, which uses canvasView, the overlay and the
        // counter.
        goToSlide(0)
        // Edit mode starts by default only where setEditMode would allow it, that is for an
        // editable PPTX.
        if (prefs.isEditModeDefault() && isPptxEditable()) setEditMode(true)
        // A draft stored for this file in an earlier session is offered to recover or discard.
        CarbonPrintAndDraftHelper.findDraftBinaryFile(this, DRAFT_KEY, file.absolutePath, file.extension)?.let { offerDraft(it) }
    }

    override fun onPause() {
        super.onPause()
        // Unsaved edits in the working copy are kept as a draft under DRAFT_KEY, so the next
        // onCreate can offer them.
        if (handle != 0L && modified) CarbonPrintAndDraftHelper.saveDraftBinaryCopy(this, DRAFT_KEY, file.absolutePath, working, file.extension)
    }

    override fun onDestroy() {
        // Stops the timer and the render queue before closing the document handle; a finished
        // render posted to mainHandler is dropped by its isDestroyed check.
        mainHandler.removeCallbacks(autoAdvance)
        renderExecutor.shutdownNow()
        RustOfficeEngine.closeDocument(handle)
        handle = 0L
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android API")
    override fun onBackPressed() {
        // Back first leaves the slideshow; only outside it does Back close the activity.
        if (isPresentationMode) endSlideshow() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    /** (Re)opens the working copy: slides, their size and animations. */
    private fun openWorking(): Boolean {
        // Closing first means a reopen, as after edits or a recovered draft, does not leave the
        // old handle open.
        RustOfficeEngine.closeDocument(handle)
        handle = RustOfficeEngine.openDocument(working.absolutePath)
        // A null info reports failure, and the new handle stays in handle.
        val info = RustOfficeEngine.getDocumentInfo(handle) ?: return false
        slideCount = info.slideCount
        aspect = info.aspectRatio.toFloat()
        // Animations are read by the working file's path rather than through the handle.
        animations = parseAnimations(RustOfficeEngine.getPptxTransitionsAndAnimationsJson(working.absolutePath))
        // Cached bitmaps show the old contents, so all of them are dropped.
        slideBitmaps.evictAll()
        return true
    }

    private fun parseAnimations(json: String): List<SlideAnimationMeta> {
        // Malformed JSON or a missing "slides" array gives an empty list instead of an error.
        val slides = runCatching { JSONObject(json).optJSONArray("slides") }.getOrNull() ?: JSONArray()
        val out = ArrayList<SlideAnimationMeta>()
        for (i in 0 until slides.length()) {
            val slide = slides.optJSONObject(i) ?: continue
            val list = slide.optJSONArray("animations") ?: continue
            for (k in 0 until list.length()) {
                val a = list.optJSONObject(k) ?: continue
                // Missing fields fall back: the slide index to the position i, order to the
                // position k, duration to 500 ms. Example: the second entry of a slide with no
                // order gets order 1.
                out.add(SlideAnimationMeta(slide.optInt("index", i), a.optString("nvId"), a.optString("effect"), a.optInt("order", k), a.optInt("durMs", 500)))
            }
        }
        return out
    }

    /**
     * Recover copies the draft over the working copy and reopens it; discard deletes the stored
     * draft.
     */
    private fun offerDraft(draft: File) = ViewerSupport.offerDraft(this, "Esta presentación", recover = {
        draft.copyTo(working, overwrite = true)
        if (openWorking()) {
            // Marked modified so a later onPause stores it again as a draft until save writes it
            // out.
            modified = true
            goToSlide(currentSlide)
        }
    }, discard = { CarbonPrintAndDraftHelper.clearDraftBinary(this, DRAFT_KEY, file.absolutePath, file.extension) })

    // ---------------------------------------------------------------- layout

    private fun buildLayout(title: String) {
        // Vertical root: the toolbar above a stage that stacks the canvas, the object overlay, the
        // counter, the blackout curtain and the HUD.
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        toolbar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(6f).toInt(), dp(6f).toInt(), dp(6f).toInt(), dp(6f).toInt())
        }
        toolbar.addView(iconButton(CarbonGlyph.BACK, "Atrás") { finish() })
        toolbar.addView(TextView(this).apply {
            text = title
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(TEXT)
            maxLines = 1
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Read actions and edit actions share the toolbar; setEditMode shows one group and hides
        // the other.
        readActions = LinearLayout(this).apply {
            addView(iconButton(CarbonGlyph.PLAY_SLIDESHOW, "Presentar") { startSlideshow(0) })
            addView(iconButton(PlayFromCurrentDrawable(TEXT, dp(22f).toInt()), "Presentar desde la actual") { startSlideshow(currentSlide) })
        }
        toolbar.addView(readActions)
        editActions = LinearLayout(this).apply {
            visibility = View.GONE
            addView(iconButton(CarbonGlyph.NOTES_DOC, "Editar diapositiva") { showSlideEditorSheet() })
            addView(iconButton(CarbonGlyph.SAVE_FLOPPY, "Guardar") { save() })
        }
        toolbar.addView(editActions)
        // Toggles read-only: the lock's alpha shows the state, and turning it on leaves edit mode
        // and hides the edit button.
        lockButton = iconButton(CarbonGlyph.LOCK_READONLY, "Solo lectura") {
            readOnly = !readOnly
            lockButton.alpha = if (readOnly) 1f else 0.45f
            if (readOnly && isEditMode) setEditMode(false)
            updateEditButton()
        }.apply { alpha = 0.45f }
        toolbar.addView(lockButton)
        editButton = iconButton(CarbonGlyph.EDIT_PEN, "Editar") { setEditMode(!isEditMode) }
        toolbar.addView(editButton)
        root.addView(toolbar)

        // Later children draw on top: the overlay over the canvas, then the counter, the blackout
        // and the HUD.
        val stage = FrameLayout(this)
        canvasView = SlideCanvasView(this)
        slideOverlayView = SlideOverlayView(this)
        stage.addView(canvasView)
        stage.addView(slideOverlayView)
        counter = TextView(this).apply {
            textSize = 13f
            setTextColor(TEXT)
            background = CarbonColors.roundedBg(this@CarbonRustViewerActivity, 0xCC242C3A.toInt(), 12f)
            setPadding(dp(10f).toInt(), dp(4f).toInt(), dp(10f).toInt(), dp(4f).toInt())
        }
        stage.addView(counter, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ).apply { bottomMargin = dp(12f).toInt() })
        // Full black curtain for the BLACKOUT tool; a tap on it goes back to NAVIGATE.
        blackout = View(this).apply {
            setBackgroundColor(Color.BLACK)
            visibility = View.GONE
            contentDescription = "Pantalla en negro"
            setOnClickListener { selectTool(SlideshowTool.NAVIGATE) }
        }
        stage.addView(blackout)
        hud = buildHud()
        stage.addView(hud, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        root.addView(stage, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        updateEditButton()
    }

    /**
     * Slideshow controls, hidden until toggleSlideshowHud shows them: a status line above
     * previous/next, the three tool toggles and exit.
     */
    private fun buildHud(): LinearLayout {
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setBackgroundColor(0xCC101317.toInt())
            setPadding(dp(8f).toInt(), dp(6f).toInt(), dp(8f).toInt(), dp(6f).toInt())
        }
        hudStatus = TextView(this).apply {
            textSize = 13f
            setTextColor(TEXT)
            gravity = Gravity.CENTER
        }
        bar.addView(hudStatus)
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER }
        row.addView(iconButton(PrevNextArrowDrawable(TEXT, dp(22f).toInt(), false), "Anterior") { stepSlideshowBackward() })
        row.addView(iconButton(PrevNextArrowDrawable(TEXT, dp(22f).toInt(), true), "Siguiente") { stepSlideshowForward() })
        val tools = listOf(
            Triple(SlideshowTool.LASER_POINTER, LaserPointerIconDrawable(dp(22f).toInt(), TEXT), "Puntero láser"),
            Triple(SlideshowTool.BLACKOUT, BlackoutCurtainIconDrawable(TEXT, dp(22f).toInt()), "Pantalla negra"),
            Triple(SlideshowTool.AUTO_ADVANCE, AutoAdvanceIconDrawable(TEXT, dp(22f).toInt()), "Avance automático"),
        )
        for ((tool, icon, label) in tools) {
            // Tapping the active tool returns to NAVIGATE, so each button toggles its own tool.
            val button = iconButton(icon, label) { selectTool(if (slideshowTool == tool) SlideshowTool.NAVIGATE else tool) }
            toolButtons[tool] = button
            row.addView(button)
        }
        row.addView(iconButton(CarbonGlyph.CLOSE, "Salir de la presentación") { endSlideshow() })
        bar.addView(row)
        return bar
    }

    private fun updateEditButton() {
        // Shown only for an editable PPTX, outside read-only and the slideshow; the icon shows the
        // mode it switches to.
        editButton.visibility = if (isPptxEditable() && !readOnly && !isPresentationMode) View.VISIBLE else View.GONE
        editButton.setImageDrawable(CarbonVectorDrawable(if (isEditMode) CarbonGlyph.READ_BOOK else CarbonGlyph.EDIT_PEN, TEXT, dp(22f).toInt()))
        editButton.contentDescription = if (isEditMode) "Leer" else "Editar"
    }

    private fun updateCounter() {
        counter.text = "${currentSlide + 1} / $slideCount"
        val anims = animationsFor(currentSlide).size
        // Example: slide 2 of 5 with 3 animations and one played reads "2 / 5 · animación 1 de 3".
        hudStatus.text = if (anims > 0) "${currentSlide + 1} / $slideCount · animación $animationStep de $anims" else "${currentSlide + 1} / $slideCount"
    }

    // ---------------------------------------------------------------- slides

    internal fun isPptxEditable(): Boolean = supported && format == CarbonFormat.PPTX

    /** Shows slide [index], held to the slides there are (so -1 and the count are fine). */
    internal fun goToSlide(index: Int) {
        // Example: with 5 slides, -1 becomes 0 and 5 becomes 4; with 0 slides the range is 0..0.
        currentSlide = index.coerceIn(0, (slideCount - 1).coerceAtLeast(0))
        animationStep = 0
        // Each new slide starts unzoomed and centred.
        canvasView.userScale = 1f
        canvasView.panX = 0f
        canvasView.panY = 0f
        slideLinks = parseLinks(RustOfficeEngine.getPptxSlideLinksJson(handle, currentSlide))
        // Objects are loaded only in edit mode, so outside it the overlay and objectFor see none.
        slideObjects = if (isEditMode) parseObjects(RustOfficeEngine.getPptxSlideCanvasObjectsJson(working.absolutePath, currentSlide)) else emptyList()
        slideOverlayView.clearSelection()
        // Requests the bitmap for the reset animationStep, so in the slideshow all animated
        // objects start hidden.
        requestSlide(currentSlide)
        updateCounter()
        onCanvasTransformChanged()
    }

    /**
     * The slide and, in the slideshow, the objects of the current slide's animations not played
     * yet (in their order), which are drawn hidden.
     */
    private fun slideKey(slide: Int): String {
        // Only the current slide in the slideshow gets hidden objects; any other slide or mode
        // keys to the full slide.
        val pending = if (isPresentationMode && slide == currentSlide) animationsFor(slide).drop(animationStep) else emptyList()
        // Example: slide 3 with animations on a, b and c after one step gives "3:b,c"; with none
        // pending, "3:".
        return "$slide:" + pending.joinToString(",") { it.nvId }
    }

    private fun requestSlide(slide: Int) {
        val key = slideKey(slide)
        // Already cached under this key, so nothing is rendered.
        if (slideBitmaps.get(key) != null) return
        // The ids after the colon are the objects to leave out; empty means the whole slide is
        // rendered.
        val hidden = key.substringAfter(':')
        val width = 1280
        // Fixed 1280 px wide, with the height from the aspect and at least 1. Example: aspect 4/3
        // gives 960.
        val height = (width / aspect).toInt().coerceAtLeast(1)
        // The handle is captured now, so the render uses the document open at request time.
        val docHandle = handle
        renderExecutor.execute {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            if (hidden.isEmpty()) RustOfficeEngine.renderSlideToBitmap(docHandle, slide, bitmap)
            else RustOfficeEngine.renderSlideFilteredToBitmap(docHandle, slide, hidden, bitmap)
            // Back on the main thread the bitmap is stored under the key computed at request time
            // and the canvas redraws; nothing is stored once the activity is destroyed.
            mainHandler.post {
                if (isDestroyed) return@post
                slideBitmaps.put(key, bitmap)
                canvasView.invalidate()
            }
        }
    }

    /**
     * Null until the render for the current key lands; until then the canvas shows only the white
     * base rect.
     */
    internal fun slideBitmap(slide: Int): Bitmap? = slideBitmaps.get(slideKey(slide))

    private fun parseLinks(json: String): List<Link> {
        // Bad JSON gives no links; missing coordinates read as NaN from optDouble, and such a link
        // never matches a tap since comparisons with NaN are false.
        val array = runCatching { JSONArray(json) }.getOrElse { JSONArray() }
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            Link(o.optDouble("x").toFloat(), o.optDouble("y").toFloat(), o.optDouble("w").toFloat(), o.optDouble("h").toFloat(), o.optString("url"))
        }
    }

    /**
     * EMU positions become slide fractions by dividing by the slide size; without a size, 9144000
     * by 5143500 EMU is used.
     */
    private fun parseObjects(json: String): List<SlideObject> {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyList()
        val w = root.optDouble("slideWidthEmu", 9_144_000.0)
        val h = root.optDouble("slideHeightEmu", 5_143_500.0)
        val list = root.optJSONArray("objects") ?: return emptyList()
        return (0 until list.length()).mapNotNull { i ->
            val o = list.optJSONObject(i) ?: return@mapNotNull null
            // Example: xEmu 914400 on a slide 9144000 wide gives x 0.1.
            SlideObject(o.optString("nvId"), o.optString("name"), (o.optDouble("xEmu") / w).toFloat(), (o.optDouble("yEmu") / h).toFloat(),
                (o.optDouble("cxEmu") / w).toFloat(), (o.optDouble("cyEmu") / h).toFloat())
        }
    }

    /** The link under a screen point of the canvas, if any. */
    internal fun findTappedSlideLink(x: Float, y: Float): Link? {
        // Maps the tap through the inverse of the canvas zoom and pan; the link edges count as
        // inside.
        val (fx, fy) = canvasView.toSlideFraction(x, y)
        // Where links overlap, the first in the list wins.
        return slideLinks.firstOrNull { fx >= it.x && fx <= it.x + it.w && fy >= it.y && fy <= it.y + it.h }
    }

    internal fun openSlideExternalLink(link: Link) {
        OfficeEngineBridge.openUrl(this, link.url)
    }

    /** The overlay follows the canvas' zoom and pan. */
    internal fun onCanvasTransformChanged() {
        // Overlay boxes are computed from the canvas transform at draw time, so both views redraw
        // together.
        slideOverlayView.invalidate()
        canvasView.invalidate()
    }

    // ---------------------------------------------------------------- slideshow

    internal fun animationsFor(slide: Int): List<SlideAnimationMeta> =
        animations.filter { it.slideIndex == slide }.sortedWith(SlideAnimationOrderComparator())

    /**
     * Leaves edit mode first so the slideshow never shows object boxes; goToSlide runs after
     * isPresentationMode is set, so its key hides the pending animations.
     */
    private fun startSlideshow(from: Int) {
        if (isEditMode) setEditMode(false)
        isPresentationMode = true
        toolbar.visibility = View.GONE
        canvasView.setBackgroundColor(Color.BLACK)
        goToSlide(from)
        // Starts on NAVIGATE, which also cancels any timer and hides the blackout.
        selectTool(SlideshowTool.NAVIGATE)
        updateEditButton()
    }

    /**
     * Stops the timer and the tool before clearing the mode, then shows the slide again; goToSlide
     * now keys to the full slide since isPresentationMode is false.
     */
    private fun endSlideshow() {
        stopSlideshowAutoAdvance()
        selectTool(SlideshowTool.NAVIGATE)
        isPresentationMode = false
        hud.visibility = View.GONE
        toolbar.visibility = View.VISIBLE
        canvasView.setBackgroundColor(Color.TRANSPARENT)
        updateEditButton()
        goToSlide(currentSlide)
    }

    /** Plays the next animation of the slide; with none left, goes to the next slide. */
    internal fun stepSlideshowForward() {
        // Each step changes slideKey, so a new bitmap is requested with one fewer object hidden.
        if (animationStep < animationsFor(currentSlide).size) {
            animationStep++
            updateCounter()
            requestSlide(currentSlide)
            slideOverlayView.invalidate()
        } else if (currentSlide < slideCount - 1) {
            goToSlide(currentSlide + 1)
        } else {
            // At the last slide with all animations played, nothing moves and a toast says so.
            Toast.makeText(this, "Fin de la presentación", Toast.LENGTH_SHORT).show()
        }
    }

    /** Takes back the last animation played; with none, goes to the previous slide as it ended. */
    internal fun stepSlideshowBackward() {
        // Stepping back from step 0 on the first slide changes nothing but requests the slide
        // again.
        if (animationStep > 0) {
            animationStep--
        } else if (currentSlide > 0) {
            // goToSlide resets animationStep to 0 and requests that key first; setting the step to
            // the full count then shows the previous slide fully built.
            goToSlide(currentSlide - 1)
            animationStep = animationsFor(currentSlide).size
        }
        updateCounter()
        // Requests the key for the new step; on the previous slide with all animations played, the
        // key has no hidden objects.
        requestSlide(currentSlide)
    }

    internal fun toggleSlideshowHud() {
        hud.visibility = if (hud.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    internal fun stopSlideshowAutoAdvance() {
        // Stops the timer and, only if auto-advance was the tool, falls back to NAVIGATE.
        mainHandler.removeCallbacks(autoAdvance)
        if (slideshowTool == SlideshowTool.AUTO_ADVANCE) selectTool(SlideshowTool.NAVIGATE)
    }

    private fun selectTool(tool: SlideshowTool) {
        // Every tool change cancels a pending auto-advance first, so at most one run is queued.
        mainHandler.removeCallbacks(autoAdvance)
        slideshowTool = tool
        blackout.visibility = if (tool == SlideshowTool.BLACKOUT) View.VISIBLE else View.GONE
        toolButtons.forEach { (t, button) -> button.alpha = if (t == tool) 1f else 0.6f }
        // The first auto-advance step comes AUTO_ADVANCE_MS (5 s) after the tool is picked.
        if (tool == SlideshowTool.AUTO_ADVANCE) mainHandler.postDelayed(autoAdvance, AUTO_ADVANCE_MS)
        // Any tool change clears the laser dot.
        canvasView.laserAt = null
        canvasView.invalidate()
    }

    // ---------------------------------------------------------------- editing

    private fun setEditMode(edit: Boolean) {
        // The request is granted only for an editable PPTX outside read-only; otherwise edit mode
        // ends up off.
        isEditMode = edit && isPptxEditable() && !readOnly
        readActions.visibility = if (isEditMode) View.GONE else View.VISIBLE
        editActions.visibility = if (isEditMode) View.VISIBLE else View.GONE
        updateEditButton()
        // Reloads the slide so slideObjects are fetched or cleared for the new mode.
        goToSlide(currentSlide)
    }

    /** The slide's texts and notes in a sheet; "N" makes a text bold (a styled edit). */
    internal fun showSlideEditorSheet() {
        // Reads the current slide from the working copy; null shows a toast and no sheet.
        val data = RustOfficeEngine.getSlideEditableData(working.absolutePath, currentSlide)
        if (data == null) {
            Toast.makeText(this, "No se pudo leer la diapositiva", Toast.LENGTH_SHORT).show()
            return
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18f).toInt(), dp(8f).toInt(), dp(18f).toInt(), 0)
        }
        // Each item gets a label, a text field and a bold box; the triples keep them together for
        // the apply step.
        val fields = data.items.map { item ->
            box.addView(TextView(this).apply { text = item.name })
            val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            val field = EditText(this).apply {
                setText(item.text)
                hint = item.name
            }
            val bold = CheckBox(this).apply { text = "N" }
            row.addView(field, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(bold)
            box.addView(row)
            Triple(item, field, bold)
        }
        box.addView(TextView(this).apply { text = "Notas del orador" })
        val notes = EditText(this).apply {
            setText(data.notes)
            hint = "Notas del orador"
        }
        box.addView(notes)
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Diapositiva ${currentSlide + 1}")
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("Aplicar") { _, _ ->
                val styled = fields.filter { it.third.isChecked }.map { (item, field, _) ->
                    PendingStyledEdit(objectFor(item.shapeIndex)?.nvId.orEmpty(), field.text.toString(), JSONObject().put("bold", true).toString(), item)
                }
                // Unchecked items take their new text directly; checked ones go as styled edits
                // with bold set and keep their old text here.
                fields.filter { !it.third.isChecked }.forEach { (item, field, _) -> item.text = field.text.toString() }
                // For a checked item, applySlideEdits sets the new text only if the styled call
                // refuses it.
                applySlideEdits(data, styled, notes.text.toString())
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Pairs an editable item with the slide object at the same index; it is null when there is
     * none, and the styled edit then gets an empty nvId.
     */
    private fun objectFor(shapeIndex: Int): SlideObject? = slideObjects.getOrNull(shapeIndex)

    /**
     * Styled edits go to the engine's styled call; those it refuses fall back to the plain save,
     * which leaves out the items whose styled edit it took.
     */
    private fun applySlideEdits(data: RustOfficeEngine.EditableSlideData, styled: List<PendingStyledEdit>, notes: String) {
        // Items whose styled edit the engine took, compared by identity below.
        val styledItems = ArrayList<RustOfficeEngine.EditableSlideItem>()
        for (edit in styled) {
            if (!RustOfficeEngine.setPptxShapeTextStyled(working.absolutePath, currentSlide, edit.nvId, edit.newText, edit.styleJson)) {
                // Refused: the new text goes into the item, so the plain save writes it without
                // the style.
                edit.fallbackItem?.text = edit.newText
            } else {
                edit.fallbackItem?.let { styledItems.add(it) }
            }
        }
        // Example: items A, B and C, with B checked and taken by the styled call, leave A and C
        // for the plain save.
        val plain = data.items.filter { item -> styledItems.none { it === item } }
        // Reads and writes the same working path; the notes always go through this call.
        val result = RustOfficeEngine.saveSlideEdits(working.absolutePath, working.absolutePath, currentSlide, plain, notes)
        // An ERROR result is shown as it is, and the document is neither reopened nor marked
        // modified.
        if (result.startsWith("ERROR")) {
            Toast.makeText(this, result, Toast.LENGTH_LONG).show()
            return
        }
        modified = true
        // The slide number is kept and shown again after the reopen, which drops the cached
        // bitmaps.
        val slide = currentSlide
        openWorking()
        goToSlide(slide)
        Toast.makeText(this, "Diapositiva actualizada", Toast.LENGTH_SHORT).show()
    }

    private fun save() {
        // Copies the working copy over the opened file; the stored draft is then cleared.
        working.copyTo(file, overwrite = true)
        modified = false
        CarbonPrintAndDraftHelper.clearDraftBinary(this, DRAFT_KEY, file.absolutePath, file.extension)
        Toast.makeText(this, "Presentación guardada", Toast.LENGTH_SHORT).show()
    }

    private companion object {
        const val DRAFT_KEY = "slides"
        /**
         * Delay between auto-advance steps, in milliseconds.
         */
        const val AUTO_ADVANCE_MS = 5000L
        /**
         * Light ARGB colour for toolbar text and icons.
         */
        const val TEXT = 0xFFF3F5F8.toInt()
    }

    /** The current slide fitted in [baseRect], zoomed by [userScale] about the centre and panned. */
    inner class SlideCanvasView(context: Context) : View(context) {
        /**
         * Zoom and pan on top of the fitted rect; goToSlide resets them to 1 and 0.
         */
        var userScale = 1f
        var panX = 0f
        var panY = 0f
        /**
         * Slide area at zoom 1, fitted in onSizeChanged.
         */
        val baseRect = RectF()
        /**
         * Laser dot in screen pixels while pressed with the laser tool; null hides it.
         */
        var laserAt: Pair<Float, Float>? = null
        private val scaleDetector = ScaleGestureDetector(context, SlideCanvasScaleListener(this@CarbonRustViewerActivity, this))
        private val gestureDetector = GestureDetector(context, SlideCanvasGestureListener(this@CarbonRustViewerActivity, this))
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        /**
         * Pan is limited on each axis to half of how far the zoomed slide overflows the view, and
         * to 0 when it fits. Example: a rect 1000 px wide at zoom 2 in a 1080 px view allows panX
         * within ±460.
         */
        fun clampPan() {
            val maxX = ((baseRect.width() * userScale - width) / 2).coerceAtLeast(0f)
            val maxY = ((baseRect.height() * userScale - height) / 2).coerceAtLeast(0f)
            panX = panX.coerceIn(-maxX, maxX)
            panY = panY.coerceIn(-maxY, maxY)
        }

        /** A screen point as fractions of the slide. */
        fun toSlideFraction(x: Float, y: Float): Pair<Float, Float> {
            val cx = width / 2f
            val cy = height / 2f
            // Undoes onDraw's transform: remove the centre and pan, divide by the zoom, add the
            // centre back. Points off the slide give fractions outside 0..1.
            val sx = (x - cx - panX) / userScale + cx
            val sy = (y - cy - panY) / userScale + cy
            return (sx - baseRect.left) / baseRect.width() to (sy - baseRect.top) / baseRect.height()
        }

        /** A slide fraction as a screen point. */
        fun toScreen(fx: Float, fy: Float): Pair<Float, Float> {
            val cx = width / 2f
            val cy = height / 2f
            // The forward form of onDraw's transform, so toScreen of toSlideFraction of a point
            // returns that point.
            return (baseRect.left + fx * baseRect.width() - cx) * userScale + cx + panX to (baseRect.top + fy * baseRect.height() - cy) * userScale + cy + panY
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            val margin = dp(12f)
            val availW = w - 2 * margin
            val availH = h - 2 * margin
            // Fits the slide at its aspect inside the view less a 12 dp margin on each side, then
            // centres it. Example: 1080x1920 with a 36 px margin and aspect 16/9 gives 1008x567.
            val slideW = minOf(availW, availH * aspect)
            val slideH = slideW / aspect
            baseRect.set((w - slideW) / 2, (h - slideH) / 2, (w + slideW) / 2, (h + slideH) / 2)
            // The new size changes the overflow limits, so the pan is clamped again.
            clampPan()
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (isPresentationMode && slideshowTool == SlideshowTool.LASER_POINTER) {
                // With the laser tool every touch only moves the dot, which disappears on lift or
                // cancel; zoom, pan and taps are skipped.
                laserAt = if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) null else event.x to event.y
                invalidate()
                return true
            }
            scaleDetector.onTouchEvent(event)
            // Single-finger gestures are passed on only while no pinch is in progress.
            if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
            return true
        }

        override fun onDraw(canvas: Canvas) {
            // Zooms about the view centre, then pans; toScreen and toSlideFraction use the same
            // transform.
            canvas.save()
            canvas.translate(width / 2f + panX, height / 2f + panY)
            canvas.scale(userScale, userScale)
            canvas.translate(-width / 2f, -height / 2f)
            paint.color = Color.WHITE
            // The white rect comes first, so the slide area shows while its bitmap is still
            // rendering.
            canvas.drawRect(baseRect, paint)
            // The bitmap is scaled into the rect.
            slideBitmap(currentSlide)?.let { canvas.drawBitmap(it, null, baseRect, paint) }
            canvas.restore()
            // The laser dot is drawn after restore, in untransformed screen coordinates.
            laserAt?.let { (x, y) ->
                paint.color = 0xCCFF1744.toInt()
                canvas.drawCircle(x, y, dp(9f), paint)
            }
        }
    }

    /** The slide's objects over the canvas (edit mode): their boxes, the selection, the animation order. */
    inner class SlideOverlayView(context: Context) : View(context) {
        /**
         * Only a press on this view and clearSelection change it; goToSlide calls clearSelection.
         */
        internal var selected: SlideObject? = null
            private set
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        fun clearSelection() {
            selected = null
            invalidate()
        }

        /**
         * Maps both corners through the canvas transform, so the box follows zoom and pan.
         */
        private fun boxOf(o: SlideObject): RectF {
            val (l, t) = canvasView.toScreen(o.x, o.y)
            val (r, b) = canvasView.toScreen(o.x + o.w, o.y + o.h)
            return RectF(l, t, r, b)
        }

        /** A press on an object selects it; any other touch goes on to the canvas. */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Outside edit mode, in read-only, and for every event but a press, returning false
            // lets the touch through to the canvas.
            if (!isEditMode || readOnly || event.actionMasked != MotionEvent.ACTION_DOWN) return false
            // Where boxes overlap the last object in the list wins; a press on no object also
            // falls through.
            val hit = slideObjects.lastOrNull { boxOf(it).contains(event.x, event.y) } ?: return false
            selected = hit
            invalidate()
            return true
        }

        override fun onDraw(canvas: Canvas) {
            if (!isEditMode) return
            paint.style = Paint.Style.STROKE
            for (o in slideObjects) {
                // The selected box is thicker and opaque; the others are thinner and partly
                // transparent.
                paint.strokeWidth = if (o === selected) dp(2.5f) else dp(1f)
                paint.color = if (o === selected) 0xFF1F73F0.toInt() else 0x991F73F0.toInt()
                canvas.drawRect(boxOf(o), paint)
            }
            paint.style = Paint.Style.FILL
            paint.textSize = dp(11f)
            // Same filter and order as animationsFor; each badge shows the 1-based position.
            val ordered = animations.filter { it.slideIndex == currentSlide }.sortedWith(SlideAnimationOrderComparator())
            ordered.forEachIndexed { i, animation ->
                val o = slideObjects.firstOrNull { it.nvId == animation.nvId } ?: return@forEachIndexed
                val box = boxOf(o)
                paint.color = 0xFF1F73F0.toInt()
                canvas.drawCircle(box.left, box.top, dp(9f), paint)
                paint.color = Color.WHITE
                val label = "${i + 1}"
                // The number is centred on the box's top-left corner.
                canvas.drawText(label, box.left - paint.measureText(label) / 2, box.top + dp(4f), paint)
            }
        }
    }
}
