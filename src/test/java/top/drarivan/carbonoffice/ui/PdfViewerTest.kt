/*
 * Drives the PDF viewer through simulated touches and taps on labelled controls, then checks its
 * scroll and zoom state, rendered page pixels, started intents, toasts and dialogs. Each test
 * writes a sample PDF or form into the home fixture's documents folder and opens it from the home
 * screen. Two helpers convert PDF-point positions on page 1 into screen points and into pixel
 * boxes on the rendered page bitmap. These let the tests hit links, words and form fields and look
 * for drawn marks. The tests cover scrolling and zoom limits, horizontal paging and the thumbnail
 * strip, links and text copy, form filling and stamps, which tap handler wins, and the failure
 * dialog for an unreadable file.
 */
package top.drarivan.carbonoffice.ui

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.drarivan.carbonoffice.host.HostUi
import top.drarivan.carbonoffice.host.SampleFiles
import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.Field
import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.PdfLinkBox
import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.PdfWordBox
import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.TextSelection

@RunWith(RobolectricTestRunner::class)
class PdfViewerTest {
    /**
     * Supplies the app, the documents folder and the tap, text and dialog helpers every test here
     * uses.
     */
    private val home = HomeFixture()

    /**
     * Writes a PDF with the given page count and the title text "Contrato", then opens it from the
     * home screen, so the viewer gets the intent a user's tap would start.
     */
    private fun open(pages: Int = 3): CarbonPdfViewerActivity {
        SampleFiles.pdf(File(home.documents, "contrato.pdf"), pages, "Contrato")
        return home.openFromHome("contrato.pdf", CarbonPdfViewerActivity::class.java)
    }

    /**
     * Taps at screen coordinates and then advances the clock and settles the UI, so callers assert
     * on what the tap led to.
     */
    private fun CarbonPdfViewerActivity.tapCanvas(x: Float, y: Float) {
        Touch.tap(canvasView, x, y)
        Touch.advance(400)
        HostUi.settle()
    }

    @Test
    fun pagesShowScrollFlingAndZoom() {
        val viewer = open()
        val canvas = viewer.canvasView
        val first = viewer.basePages.get(0)!!
        // An ARGB pixel of -1 is opaque white, so any other value in the top third of page 1 means
        // something was drawn there.
        assertTrue("page 1 shows its text", (0 until first.width).any { x -> (0 until first.height / 3).any { y -> first.getPixel(x, y) != -1 } })
        assertTrue(home.texts(viewer).contains("1 / 3"))

        // Flinging upward by 300 px has to keep moving the content after release: the offset must
        // grow by more than 100 px over the next 2000 ms.
        Touch.fling(canvas, 200f, 700f, 200f, 400f)
        val atRelease = canvas.scrollOffsetY
        Touch.advance(2000)
        assertTrue("the fling goes on after the finger lifts", canvas.scrollOffsetY > atRelease + 100f)
        val beforeDrag = canvas.scrollOffsetY
        // A slow 100 px downward drag moves the offset back by about 100 px, within 20 px. The
        // page counter must then match currentPage + 1.
        Touch.drag(canvas, 200f, 400f, 200f, 500f)
        assertEquals(beforeDrag - 100f, canvas.scrollOffsetY, 20f)
        assertTrue(home.texts(viewer).contains("${viewer.currentPage + 1} / 3"))

        // A double tap toggles between the fixed 2.2x zoom and 1x.
        Touch.doubleTap(canvas, 200f, 300f)
        Touch.advance(400)
        assertEquals(2.2f, canvas.userScale, 0.001f)
        Touch.doubleTap(canvas, 200f, 300f)
        Touch.advance(400)
        assertEquals(1f, canvas.userScale, 0.001f)
        // With these start and end points, one pinch must land the scale between 1.1 and 1.5.
        Touch.pinch(canvas, 200f, 300f, 200f, 300f)
        assertTrue(canvas.userScale in 1.1f..1.5f)
    }

    @Test
    fun zoomStaysBetweenOneAndFiveAndTheZoomButtonsFollowIt() {
        val viewer = open()
        val canvas = viewer.canvasView
        // Four pinches one way clamp the scale at 5, and four the other way clamp it at 1.
        repeat(4) { Touch.pinch(canvas, 200f, 300f, 180f, 390f) }
        assertEquals(5f, canvas.userScale, 0.001f)
        repeat(4) { Touch.pinch(canvas, 200f, 300f, 390f, 180f) }
        assertEquals(1f, canvas.userScale, 0.001f)

        // The tools panel shows zoom as a percentage. Each "Acercar" step adds 25 points (100% →
        // 125%, scale 1.25). After twenty more steps the value stops at 500% and the button is
        // disabled.
        home.tap(viewer, "Herramientas")
        assertTrue(home.texts(viewer).contains("100%"))
        home.tap(viewer, "Acercar")
        Touch.advance(400)
        assertTrue(home.texts(viewer).contains("125%"))
        assertEquals(1.25f, canvas.userScale, 0.001f)
        repeat(20) { home.tap(viewer, "Acercar"); Touch.advance(400) }
        assertTrue(home.texts(viewer).contains("500%"))
        assertFalse(HostUi.find(viewer.window.decorView, "Acercar")!!.isEnabled)
    }

    @Test
    fun horizontalPagesSnapToAWholePageAndTheStripJumps() {
        val viewer = open()
        val canvas = viewer.canvasView
        home.tap(viewer, "Herramientas")
        home.tap(viewer, "Páginas horizontales")
        home.tap(viewer, "Herramientas")
        // In horizontal mode a drag is compared with half the canvas width. A 0.3-width drag snaps
        // back to 0, and a 0.7-width drag snaps to one full width. A quick 0.2-width fling still
        // turns one page, reaching 2 × width and page index 2.
        val width = canvas.width.toFloat()
        Touch.drag(canvas, width * 0.8f, 300f, width * 0.5f, 300f)
        Touch.advance(600)
        assertEquals("less than half a page goes back", 0f, canvas.scrollOffsetX, 0.5f)
        Touch.drag(canvas, width * 0.9f, 300f, width * 0.2f, 300f)
        Touch.advance(600)
        assertEquals("more than half goes on", width, canvas.scrollOffsetX, 0.5f)
        Touch.fling(canvas, width * 0.6f, 300f, width * 0.4f, 300f)
        Touch.advance(600)
        assertEquals("a quick swipe turns one page", 2 * width, canvas.scrollOffsetX, 0.5f)
        assertEquals(2, viewer.currentPage)

        // The strip is the fourth child of the canvas's grandparent. x = 10 dp + 5 px falls inside
        // the first thumbnail, which starts 10 dp from the left in the layout
        // everyThumbnailShowsItsPage checks. Tapping it must return to page 0 at offset 0 and show
        // "1 / 3".
        val stripView = (viewer.canvasView.parent.parent as android.view.ViewGroup).getChildAt(3)
        Touch.tap(stripView, 10f * stripView.resources.displayMetrics.density + 5f, stripView.height / 2f)
        Touch.advance(400)
        assertEquals(0, viewer.currentPage)
        assertEquals(0f, canvas.scrollOffsetX, 0.5f)
        assertTrue(home.texts(viewer).contains("1 / 3"))
    }

    /** The screen point of a point of page 1 given in PDF points from the page's bottom left. */
    private fun CarbonPdfViewerActivity.pointOf(x: Float, y: Float): Pair<Float, Float> =
        canvasView.pagePointOnScreen(0, x / 595f, (842f - y) / 842f)

    /** Whether the rendered page 1 has a pixel of [color] within the PDF-point box. */
    private fun CarbonPdfViewerActivity.pageShows(x0: Float, y0: Float, x1: Float, y1: Float, color: (Int) -> Boolean): Boolean {
        // Scales PDF points to bitmap pixels by bitmap width / 595. Rows are flipped, because PDF
        // y grows upward and bitmap rows grow downward. Example: a 1190 px wide bitmap gives scale
        // 2, so y 455..475 maps to rows (842-475)·2 = 734 through (842-455)·2 = 774.
        val page = basePages.get(0)!!
        val scale = page.width / 595f
        return (((x0 * scale).toInt())..((x1 * scale).toInt())).any { x ->
            (((842f - y1) * scale).toInt()..((842f - y0) * scale).toInt()).any { y -> color(page.getPixel(x, y)) }
        }
    }

    /**
     * Writes the sample form as solicitud.pdf and opens it the same way as open().
     */
    private fun openForm(): CarbonPdfViewerActivity {
        SampleFiles.form(File(home.documents, "solicitud.pdf"))
        return home.openFromHome("solicitud.pdf", CarbonPdfViewerActivity::class.java)
    }

    @Test
    fun aLinkOnThePageOpensAndALongPressSelectsItsLineToCopy() {
        val viewer = openForm()
        // The form has a link at PDF point (200, 605). Tapping it must start an activity whose
        // data is the link address.
        val (lx, ly) = viewer.pointOf(200f, 605f)
        viewer.tapCanvas(lx, ly)
        assertEquals("https://ayuda.example/", shadowOf(home.app).nextStartedActivity.dataString)

        // A long press on the word at (100, 710) selects its whole line, "Solicitud 1", and
        // "Copiar" puts exactly that text on the clipboard.
        val (wx, wy) = viewer.pointOf(100f, 710f)
        Touch.longPress(viewer.canvasView, wx, wy)
        HostUi.settle()
        assertEquals("Solicitud 1", viewer.activeTextSelection?.text)
        home.tap(viewer, "Copiar")
        val clipboard = home.app.getSystemService(android.content.ClipboardManager::class.java)
        assertEquals("Solicitud 1", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aFilledValueAndAStampShowOnThePageAfterSavingAndAfterReopening() {
        val viewer = openForm()
        home.tap(viewer, "Herramientas")
        home.tap(viewer, "Rellenar y firmar")
        // Fill mode reports the form's two fields. Before filling, the text field's box has no
        // pixel with red below 100.
        assertTrue(home.texts(viewer).contains("2 campo(s): toca uno para rellenarlo"))
        val dark = { pixel: Int -> android.graphics.Color.red(pixel) < 100 }
        assertFalse(viewer.pageShows(80f, 455f, 360f, 475f, dark))
        // Tapping inside the text field at y 465 opens a dialog. Its first EditText, found by a
        // depth-first walk of the dialog's views, gets the value.
        val (fx, fy) = viewer.pointOf(200f, 465f)
        viewer.tapCanvas(fx, fy)
        fun input(view: android.view.View): android.widget.EditText? = view as? android.widget.EditText
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { input(group.getChildAt(it)) } }
        input(HostUi.topDialog()!!.window!!.decorView)!!.setText("Ana Ruiz")
        // Applying saves the file at once, as the toast shows. The advance and settle let the page
        // redraw before its pixels are checked.
        home.tap(viewer, "Aplicar")
        assertEquals("Formulario guardado", ShadowToast.getTextOfLatestToast())
        Touch.advance(400)
        HostUi.settle()
        assertTrue("the value shows in the field", viewer.pageShows(80f, 455f, 360f, 475f, dark))
        // The second field, at y 395, is applied without change. The reopen check below expects it
        // to keep its option "Obra mayor".
        val (cx, cy) = viewer.pointOf(200f, 395f)
        viewer.tapCanvas(cx, cy)
        home.tap(viewer, "Aplicar")
        Touch.advance(400)
        HostUi.settle()

        // Stamp pixels are strongly red with little green. After "Aprobado" is chosen, a tap at
        // (300, 300) places the stamp, and the 100 × 40 point box around it must show red.
        val red = { pixel: Int -> android.graphics.Color.red(pixel) > 150 && android.graphics.Color.green(pixel) < 80 }
        home.tap(viewer, "Aprobado")
        val (sx, sy) = viewer.pointOf(300f, 300f)
        viewer.tapCanvas(sx, sy)
        assertEquals("Sello «Aprobado» añadido", ShadowToast.getTextOfLatestToast())
        assertTrue("the stamp shows where it was placed", viewer.pageShows(250f, 280f, 350f, 320f, red))

        // A second activity built from the same intent loads the document again from the file, so
        // the stamp and the filled value must both come from what was saved.
        val again = org.robolectric.Robolectric.buildActivity(CarbonPdfViewerActivity::class.java, viewer.intent).setup().get()
        Touch.advance(400)
        HostUi.settle()
        assertTrue(again.pageShows(250f, 280f, 350f, 320f, red) && again.pageShows(80f, 455f, 360f, 475f, dark))
        assertEquals("a choice applied unchanged keeps its option", "Obra mayor", again.acroFormFieldsByPage[0]!!.single { it.name == "Tipo" }.value)
    }

    @Test
    fun everyThumbnailShowsItsPage() {
        val viewer = open(4)
        // The strip is drawn once, the UI is settled, and it is drawn again; only the second
        // capture is checked.
        val strip = (viewer.canvasView.parent.parent as android.view.ViewGroup).getChildAt(3)
        val density = strip.resources.displayMetrics.density
        val shot = android.graphics.Bitmap.createBitmap(strip.width, strip.height, android.graphics.Bitmap.Config.ARGB_8888)
        strip.draw(android.graphics.Canvas(shot))
        HostUi.settle()
        strip.draw(android.graphics.Canvas(shot))
        // Thumbnail n starts at (10 + 56n) dp. Columns 3..43 dp inside it, between 20% and 45% of
        // the strip height, must hold a pixel with red below 200. Example at density 1: page 2
        // starts at 122, so columns 125..165 are scanned.
        for (page in 0 until 4) {
            val left = (10f + page * 56f) * density
            val titleRows = (strip.height * 0.2f).toInt()..(strip.height * 0.45f).toInt()
            assertTrue("page ${page + 1}", ((left + 3f * density).toInt()..(left + 43f * density).toInt()).any { x ->
                titleRows.any { y -> android.graphics.Color.red(shot.getPixel(x, y)) < 200 }
            })
        }
    }

    @Test
    fun aTapGoesToPlacementThenSelectionThenFormsThenLinks() {
        val viewer = open(1)
        // A link box with 0..1 bounds, which the tap at (200, 200) falls in, opens a VIEW intent
        // when nothing else claims the tap.
        viewer.pageLinksCache.put(0, listOf(PdfLinkBox(0f, 0f, 1f, 1f, "https://ayuda.example/", -1)))
        viewer.tapCanvas(200f, 200f)
        assertEquals(Intent.ACTION_VIEW, shadowOf(home.app).nextStartedActivity.action)

        // A field with the same bounds takes the tap before the link. No activity starts and the
        // field's dialog, named "Nombre", opens.
        viewer.acroFormFieldsByPage = mapOf(0 to listOf(Field("Nombre", "text", 0, 0f, 0f, 1f, 1f, "", emptyList())))
        viewer.tapCanvas(200f, 200f)
        assertNull("a field takes the tap before a link", shadowOf(home.app).nextStartedActivity)
        assertTrue(home.dialogTexts().contains("Nombre"))
        home.tap(viewer, "Cancelar")

        // With a text selection active, the same tap only clears it and opens neither the field
        // dialog nor the link.
        val word = PdfWordBox("Contrato", 0.1f, 0.1f, 0.3f, 0.05f, 36f)
        viewer.activeTextSelection = TextSelection(0, listOf(word))
        viewer.tapCanvas(200f, 200f)
        assertNull("a tap first clears the selection", viewer.activeTextSelection)
        assertFalse(HostUi.topDialog()?.isShowing == true)

        // A stamp chosen in fill mode takes the tap before the field, and adds the stamp without a
        // dialog.
        home.tap(viewer, "Herramientas")
        home.tap(viewer, "Rellenar y firmar")
        home.tap(viewer, "Firma")
        viewer.tapCanvas(200f, 200f)
        assertEquals("a chosen stamp takes the tap", "Sello «Firma» añadido", ShadowToast.getTextOfLatestToast())
        assertFalse(HostUi.topDialog()?.isShowing == true)

        // After read-only is turned on, the tap in fill mode must not open the field dialog.
        home.tap(viewer, "Solo lectura")
        home.tap(viewer, "Rellenar y firmar")
        viewer.tapCanvas(200f, 200f)
        assertFalse("a read-only document takes no field input", HostUi.topDialog()?.isShowing == true)
    }

    @Test
    fun aBrokenPdfShowsTheFailureDialog() {
        // The file starts with a PDF header but the rest is not a PDF. The activity built from the
        // intent the home started must show the failure dialog labelled for PDF.
        File(home.documents, "roto.pdf").writeText("%PDF-1.7 esto no es un PDF")
        val main = home.start()
        HostUi.settle()
        home.tap(main, "Todos")
        home.tap(main, "roto.pdf")
        org.robolectric.Robolectric.buildActivity(CarbonPdfViewerActivity::class.java, shadowOf(home.app).nextStartedActivity).setup()
        HostUi.settle()
        assertTrue(home.dialogTexts().contains("Reportar fallo al abrir (PDF)"))
    }
}
