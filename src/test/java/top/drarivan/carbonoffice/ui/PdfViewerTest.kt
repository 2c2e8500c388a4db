package top.drarivan.carbonoffice.ui

import android.content.Intent
import java.io.File
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.drarivan.carbonoffice.host.HostUi
import top.drarivan.carbonoffice.host.SampleFiles
import top.drarivan.carbonoffice.host.ShadowPrintManager
import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.Field
import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.PdfLinkBox
import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.PdfWordBox
import top.drarivan.carbonoffice.ui.CarbonPdfViewerActivity.TextSelection

@RunWith(RobolectricTestRunner::class)
class PdfViewerTest {
    private val home = HomeFixture()

    private fun open(pages: Int = 3): CarbonPdfViewerActivity {
        SampleFiles.pdf(File(home.documents, "contrato.pdf"), pages, "Contrato")
        return home.openFromHome("contrato.pdf", CarbonPdfViewerActivity::class.java)
    }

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
        assertTrue("page 1 shows its text", (0 until first.width).any { x -> (0 until first.height / 3).any { y -> first.getPixel(x, y) != -1 } })
        assertTrue(home.texts(viewer).contains("1 / 3"))

        Touch.fling(canvas, 200f, 700f, 200f, 400f)
        val atRelease = canvas.scrollOffsetY
        Touch.advance(2000)
        assertTrue("the fling goes on after the finger lifts", canvas.scrollOffsetY > atRelease + 100f)
        val beforeDrag = canvas.scrollOffsetY
        Touch.drag(canvas, 200f, 400f, 200f, 500f)
        assertEquals(beforeDrag - 100f, canvas.scrollOffsetY, 20f)
        assertTrue(home.texts(viewer).contains("${viewer.currentPage + 1} / 3"))

        Touch.doubleTap(canvas, 200f, 300f)
        Touch.advance(400)
        assertEquals(2.2f, canvas.userScale, 0.001f)
        Touch.doubleTap(canvas, 200f, 300f)
        Touch.advance(400)
        assertEquals(1f, canvas.userScale, 0.001f)
        Touch.pinch(canvas, 200f, 300f, 200f, 300f)
        assertTrue(canvas.userScale in 1.1f..1.5f)
    }

    @Test
    fun zoomStaysBetweenOneAndFiveAndTheZoomButtonsFollowIt() {
        val viewer = open()
        val canvas = viewer.canvasView
        repeat(4) { Touch.pinch(canvas, 200f, 300f, 180f, 390f) }
        assertEquals(5f, canvas.userScale, 0.001f)
        repeat(4) { Touch.pinch(canvas, 200f, 300f, 390f, 180f) }
        assertEquals(1f, canvas.userScale, 0.001f)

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

        val stripView = (viewer.canvasView.parent.parent as android.view.ViewGroup).getChildAt(3)
        Touch.tap(stripView, 10f * stripView.resources.displayMetrics.density + 5f, stripView.height / 2f)
        Touch.advance(400)
        assertEquals(0, viewer.currentPage)
        assertEquals(0f, canvas.scrollOffsetX, 0.5f)
        assertTrue(home.texts(viewer).contains("1 / 3"))
    }

    @Test
    fun printFromTheViewerSpoolsItsPages() {
        val viewer = open(2)
        home.tap(viewer, "Imprimir")
        HostUi.settle()
        Loader.loadPDF(ShadowPrintManager.spooled.last()).use { assertEquals(2, it.numberOfPages) }
    }

    @Test
    fun linksSelectionFormsAndStampsRunOnTheEnginesEmptyAnswers() {
        val viewer = open(1)
        viewer.tapCanvas(200f, 200f)
        assertNull(shadowOf(home.app).nextStartedActivity)
        assertNotNull(viewer.pageLinksCache.get(0))

        val canvas = viewer.canvasView
        val down = android.os.SystemClock.uptimeMillis()
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 200f, 200f, 0))
        Touch.advance(800)
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 800, android.view.MotionEvent.ACTION_UP, 200f, 200f, 0))
        HostUi.settle()
        assertEquals("No hay texto seleccionable aquí", ShadowToast.getTextOfLatestToast())

        home.tap(viewer, "Herramientas")
        home.tap(viewer, "Rellenar y firmar")
        assertTrue(home.texts(viewer).contains("Este PDF no tiene campos de formulario"))
        home.tap(viewer, "Aprobado")
        viewer.tapCanvas(200f, 200f)
        assertEquals("No se pudo añadir el sello «Aprobado»", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTapGoesToPlacementThenSelectionThenFormsThenLinks() {
        val viewer = open(1)
        viewer.pageLinksCache.put(0, listOf(PdfLinkBox(0f, 0f, 1f, 1f, "https://ayuda.example/", -1)))
        viewer.tapCanvas(200f, 200f)
        assertEquals(Intent.ACTION_VIEW, shadowOf(home.app).nextStartedActivity.action)

        viewer.acroFormFieldsByPage = mapOf(0 to listOf(Field("Nombre", "text", 0, 0f, 0f, 1f, 1f, "", emptyList())))
        viewer.tapCanvas(200f, 200f)
        assertNull("a field takes the tap before a link", shadowOf(home.app).nextStartedActivity)
        assertTrue(home.dialogTexts().contains("Nombre"))
        home.tap(viewer, "Cancelar")

        val word = PdfWordBox("Contrato", 0.1f, 0.1f, 0.3f, 0.05f, 36f)
        viewer.activeTextSelection = TextSelection(0, listOf(word))
        viewer.tapCanvas(200f, 200f)
        assertNull("a tap first clears the selection", viewer.activeTextSelection)
        assertFalse(HostUi.topDialog()?.isShowing == true)

        home.tap(viewer, "Herramientas")
        home.tap(viewer, "Rellenar y firmar")
        home.tap(viewer, "Firma")
        viewer.tapCanvas(200f, 200f)
        assertEquals("a chosen stamp takes the tap", "No se pudo añadir el sello «Firma»", ShadowToast.getTextOfLatestToast())
        assertFalse(HostUi.topDialog()?.isShowing == true)

        home.tap(viewer, "Solo lectura")
        home.tap(viewer, "Rellenar y firmar")
        viewer.tapCanvas(200f, 200f)
        assertFalse("a read-only document takes no field input", HostUi.topDialog()?.isShowing == true)
    }

    @Test
    fun aBrokenPdfShowsTheFailureDialog() {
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
