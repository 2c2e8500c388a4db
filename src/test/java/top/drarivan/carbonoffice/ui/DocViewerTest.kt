package top.drarivan.carbonoffice.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.drarivan.carbonoffice.data.CarbonPrefsStore
import top.drarivan.carbonoffice.host.HostUi

@RunWith(RobolectricTestRunner::class)
class DocViewerTest {
    /**
     * JUnit builds one instance per test method, so each test gets its own fixture and home.
     */
    private val home = HomeFixture()

    /**
     * Adds a final newline, so the file holds n lines each ending in "\n". The save and draft
     * checks compare against that exact form.
     */
    private fun textFile(name: String, lines: List<String>): File =
        File(home.documents, name).apply { writeText(lines.joinToString("\n") + "\n") }

    /**
     * One hundred lines lay out as three pages in these checks.
     */
    private fun hundredLines() = textFile("largo.txt", (1..100).map { "Línea $it del informe" })

    private fun open(name: String) = home.openFromHome(name, CarbonDocViewerActivity::class.java)

    /**
     * Editors exist only in edit mode. The !! fails the test at once when the block has no editor.
     */
    private fun CarbonDocViewerActivity.editor(index: Int): EditText = blockEditTexts[index]!!

    @Test
    fun aTextAndADocxOpenWithTheirPages() {
        hundredLines()
        // A zip holding only an empty word/document.xml still opens, as a single page.
        ZipOutputStream(File(home.documents, "carta.docx").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("word/document.xml"))
            zip.write("<w:document/>".toByteArray())
            zip.closeEntry()
        }
        val text = open("largo.txt")
        // The page indicator reads "current / total" with spaces, counting from 1.
        assertEquals(3, text.canvasView.totalPages)
        assertTrue(home.texts(text).contains("1 / 3"))
        val docx = open("carta.docx")
        assertEquals(1, docx.canvasView.totalPages)
        assertTrue(home.texts(docx).contains("1 / 1"))
    }

    @Test
    fun pagesScrollFlingAndZoomByDoubleTapAndPinch() {
        hundredLines()
        val viewer = open("largo.txt")
        val canvas = viewer.canvasView
        // Swipes up 300 px quickly, so the release starts a fling.
        Touch.fling(canvas, 200f, 700f, 200f, 400f)
        val atRelease = canvas.scrollOffsetY
        // After 2000 ms of simulated time the momentum must have carried the offset more than 100
        // px past the release point.
        Touch.advance(2000)
        assertTrue("the fling goes on after the finger lifts", canvas.scrollOffsetY > atRelease + 100f)

        val beforeDrag = canvas.scrollOffsetY
        // A downward drag of 100 px lowers the offset by about 100, within 20 px of tolerance.
        Touch.drag(canvas, 200f, 400f, 200f, 500f)
        assertEquals("a drag scrolls by the finger's way", beforeDrag - 100f, canvas.scrollOffsetY, 20f)
        // currentPage is zero-based, so the indicator shows it plus one.
        assertTrue(home.texts(viewer).contains("${canvas.currentPage + 1} / 3"))
        // The thumb is fully opaque right after a scroll. It is fully transparent once 2000 ms
        // pass with no scroll.
        assertEquals("the fast-scroll thumb shows while scrolling", 1f, canvas.thumbAlpha, 0.01f)
        Touch.advance(2000)
        assertEquals("and fades out after", 0f, canvas.thumbAlpha, 0f)

        Touch.drag(canvas, 200f, 400f, 200f, 450f)
        // Six pixels in from the right edge is on the thumb's track.
        val thumbX = canvas.width - 6f
        // The start y maps the offset onto the track: offset / maxScrollY × (height − 44) + 20. On
        // an 844 px view scrolled halfway, that gives 0.5 × 800 + 20 = 420, so the drag grabs the
        // thumb where it sits. Ending at the view's bottom must take the offset to maxScrollY.
        Touch.drag(canvas, thumbX, canvas.scrollOffsetY / canvas.maxScrollY() * (canvas.height - 44f) + 20f, thumbX, canvas.height.toFloat())
        assertEquals("dragging the thumb to the bottom reaches the end", canvas.maxScrollY(), canvas.scrollOffsetY, 0.5f)
        assertTrue(home.texts(viewer).contains("3 / 3"))

        // A double tap toggles zoom between 1 and 2.2. The 400 ms advance lets the animated change
        // finish before the scale is read.
        Touch.doubleTap(canvas, 200f, 300f)
        Touch.advance(400)
        assertEquals(2.2f, canvas.userScale, 0.001f)
        Touch.doubleTap(canvas, 200f, 300f)
        Touch.advance(400)
        assertEquals(1f, canvas.userScale, 0.001f)

        Touch.pinch(canvas, 200f, 300f, 200f, 300f)
        assertTrue("spreading two fingers zooms in", canvas.userScale in 1.1f..1.5f)
    }

    @Test
    fun zoomStaysBetweenOneAndFourAndScrollWithinTheDocument() {
        hundredLines()
        val canvas = open("largo.txt").canvasView
        // Repeating the same pinch three times is expected to overshoot. The scale clamps at 4,
        // and the reversed pinch below clamps at 1.
        repeat(3) { Touch.pinch(canvas, 200f, 300f, 180f, 390f) }
        assertEquals(4f, canvas.userScale, 0.001f)
        repeat(3) { Touch.pinch(canvas, 200f, 300f, 390f, 180f) }
        assertEquals(1f, canvas.userScale, 0.001f)

        // Twelve upward drags of 700 px each (8400 px in all) must stop exactly at maxScrollY and
        // go no further.
        repeat(12) { Touch.drag(canvas, 200f, 750f, 200f, 50f, steps = 4, durationMs = 400) }
        assertEquals(canvas.maxScrollY(), canvas.scrollOffsetY, 0.5f)
        // At scale 1 a diagonal drag never moves sideways, so the X offset stays exactly 0.
        Touch.drag(canvas, 200f, 100f, 300f, 700f)
        assertEquals(0f, canvas.scrollOffsetX, 0f)
    }

    @Test
    fun aTapOnALinkOpensItsAddress() {
        textFile("enlaces.txt", listOf("Portal", "https://portal.example/ayuda"))
        val viewer = open("enlaces.txt")
        val canvas = viewer.canvasView
        // Horizontal points scale by pageWidthPx / 595 and vertical points by pageHeightPx / 842.
        val page = canvas.pageWidthPx()
        // Second line, first characters: MARGIN + LINE_PT of the stand-in's layout.
        Touch.tap(canvas, canvas.pageTop(0) + (72f + 12f) / 595f * page, canvas.pageTop(0) + (72f + 15f + 6f) / 842f * canvas.pageHeightPx())
        Touch.advance(400)
        // The link tap is expected to start a view intent carrying the address verbatim.
        val view = shadowOf(home.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://portal.example/ayuda", view.dataString)
    }

    @Test
    fun searchCountsHitsJumpsToTheirPageAndHighlightsTheWords() {
        textFile("busqueda.txt", (1..100).map { if (it == 3 || it == 95) "Total de ventas $it" else "Línea $it" })
        val viewer = open("busqueda.txt")
        home.tap(viewer, "Buscar")
        HostUi.type(viewer, "Buscar en el documento", "ventas")
        // The hit counter reads "index/total" without spaces, which keeps it distinct from the
        // page indicator.
        assertTrue(home.texts(viewer).contains("1/2"))
        home.tap(viewer, "Siguiente")
        assertTrue(home.texts(viewer).contains("2/2"))
        assertTrue(home.texts(viewer).contains("3 / 3"))

        home.tap(viewer, "Anterior")
        val canvas = viewer.canvasView
        val shot = Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888)
        canvas.draw(Canvas(shot))
        // x is the margin 72, plus the nine 6 pt characters of "Total de ", plus 3 pt, which lands
        // inside "ventas". y is the margin 72, plus two 15 pt lines and 6 pt, which is the third
        // line, less the current scroll.
        val wordX = canvas.pageTop(0) + (72f + 9 * 6f + 3f) / 595f * canvas.pageWidthPx()
        val wordY = canvas.pageTop(0) + (72f + 2 * 15f + 6f) / 842f * canvas.pageHeightPx() - canvas.scrollOffsetY
        val highlighted = shot.getPixel(wordX.toInt(), wordY.toInt())
        // One line lower is "Línea 4", where the same spot must stay plain white (0xFFFFFFFF).
        val plain = shot.getPixel(wordX.toInt(), (wordY + 15f / 842f * canvas.pageHeightPx()).toInt())
        assertEquals(0xFFFFFFFF.toInt(), plain)
        assertTrue(highlighted != plain)
    }

    @Test
    fun anEditSplitUndoFindReplaceAndSaveShowsAfterReopening() {
        textFile("acta.txt", listOf("Primera parte segunda parte", "Cierre"))
        val viewer = open("acta.txt")
        home.tap(viewer, "Editar")
        val first = viewer.editor(0)
        // A single newline typed right after "Primera parte" splits the block, and the second
        // block keeps the leading space.
        first.text.insert("Primera parte".length, "\n")
        HostUi.settle()
        assertEquals(listOf("Primera parte", " segunda parte", "Cierre"), viewer.editableBlocks.map { it.text })

        // Undo merges the split back into one block, and Redo restores the three blocks.
        home.tap(viewer, "Deshacer")
        assertEquals(listOf("Primera parte segunda parte", "Cierre"), viewer.editableBlocks.map { it.text })
        home.tap(viewer, "Rehacer")
        assertEquals(3, viewer.editableBlocks.size)

        home.tap(viewer, "Buscar y reemplazar")
        HostUi.type(viewer, "Buscar", "parte")
        // "parte" occurs twice, once in each of the first two blocks.
        assertTrue(home.texts(viewer).contains("1/2"))
        HostUi.type(viewer, "Reemplazar por", "sección")
        home.tap(viewer, "Todo")
        assertEquals(listOf("Primera sección", " segunda sección", "Cierre"), viewer.editableBlocks.map { it.text })

        home.tap(viewer, "Guardar")
        // Saving writes each block followed by a newline.
        assertEquals("Primera sección\n segunda sección\nCierre\n", File(home.documents, "acta.txt").readText())
        val again = open("acta.txt")
        home.tap(again, "Editar")
        assertEquals("Primera sección", again.editor(0).text.toString())
    }

    @Test
    fun unsavedEditsComeBackAsADraftOnReopening() {
        textFile("borrador.txt", listOf("Texto original"))
        // Built through a controller so the test can pause, stop and destroy the viewer without
        // saving.
        val controller = Robolectric.buildActivity(CarbonDocViewerActivity::class.java,
            home.openFromHome("borrador.txt", CarbonDocViewerActivity::class.java).intent).setup()
        val viewer = controller.get()
        home.tap(viewer, "Editar")
        viewer.editor(0).text.append(" cambiado")
        controller.pause().stop().destroy()

        val again = open("borrador.txt")
        // Reopening offers the unsaved edit as a draft. Recovering it fills the editor while the
        // file on disk keeps its old text.
        assertTrue(home.dialogTexts().contains("Borrador sin guardar"))
        home.tap(again, "Recuperar")
        assertEquals("Texto original cambiado", again.editor(0).text.toString())
        assertEquals("Texto original\n", File(home.documents, "borrador.txt").readText())
    }

    @Test
    fun onlyATypedNewlineAtTheEndOfAShortInsertSplitsTheBlock() {
        textFile("reglas.txt", listOf("uno dos"))
        val viewer = open("reglas.txt")
        home.tap(viewer, "Editar")
        // A pasted chunk holding newlines, inserted at offset 3, is not a typed split, so the
        // block count stays at 1.
        viewer.editor(0).text.insert(3, "\nA\nB")
        HostUi.settle()
        assertEquals("a pasted chunk stays in its block", 1, viewer.editableBlocks.size)

        viewer.editor(0).setSelection(0)
        // An Enter key press with Shift held puts a line break at position 0 inside the block.
        viewer.editor(0).dispatchKeyEvent(android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER, 0, android.view.KeyEvent.META_SHIFT_ON))
        HostUi.settle()
        assertEquals("Shift+Enter is a line break", 1, viewer.editableBlocks.size)
        assertTrue(viewer.editableBlocks[0].text.startsWith("\n"))

        // A short insert that ends with a newline splits the block, leaving "x" as the first
        // block.
        viewer.editor(0).text.insert(0, "x\n")
        HostUi.settle()
        assertEquals(2, viewer.editableBlocks.size)
        assertEquals("x", viewer.editableBlocks[0].text)
    }

    @Test
    fun typingIsUndoneAWordAtATime() {
        textFile("deshacer.txt", listOf(""))
        // With edit mode as the default, the editors exist without tapping "Editar".
        CarbonPrefsStore(home.app).setEditModeDefault(true)
        val viewer = open("deshacer.txt")
        "Hola mundo".forEach { viewer.editor(0).text.append(it.toString()) }
        home.tap(viewer, "Deshacer")
        assertEquals("Hola ", viewer.editor(0).text.toString())
        home.tap(viewer, "Deshacer")
        assertEquals("", viewer.editor(0).text.toString())
        // Undoing all the text still leaves one empty block.
        assertFalse(viewer.editableBlocks.isEmpty())
    }

    @Test
    fun aDocumentTheEngineCannotOpenShowsTheFailureDialog() {
        // Writes 404 bytes under a .docx name, which the engine cannot open.
        File(home.documents, "roto.docx").writeBytes(byteArrayOf(0x50, 0x4B, 3, 4) + ByteArray(400) { 1 })
        val main = home.start()
        HostUi.settle()
        home.tap(main, "Todos")
        home.tap(main, "roto.docx")
        // The viewer is built from the intent that the home's tap started.
        val viewer = Robolectric.buildActivity(CarbonDocViewerActivity::class.java, shadowOf(home.app).nextStartedActivity).setup().get()
        HostUi.settle()
        assertTrue(home.dialogTexts().toString(), home.dialogTexts().contains("Reportar fallo al abrir (DOCX)"))
        home.tap(viewer, "Cancelar")
        // Cancelling the failure dialog finishes the viewer.
        assertTrue(viewer.isFinishing)
    }
}
