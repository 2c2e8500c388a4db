/*
 * Tests the spreadsheet viewer on CSV files written into the documents folder and opened from the
 * home screen. The center helper computes a cell's screen point from the grid's own header sizes,
 * column and row offsets and scroll positions, so taps follow the current layout. Tests cover lazy
 * row loading, scroll, fling and zoom limits, and editing and saving through the formula bar. They
 * also cover range drag, new sheets and workbook search, function insertion, print preview and
 * printing, draft recovery, hit testing with frozen panes and merges, and the failure dialog.
 */
package top.drarivan.carbonoffice.ui

import java.io.File
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.drarivan.carbonoffice.host.HostUi
import top.drarivan.carbonoffice.host.ShadowPrintManager

@RunWith(RobolectricTestRunner::class)
class SheetViewerTest {
    private val home = HomeFixture()

    /**
     * Joins the rows with newlines and ends the file with one, the same form the save test expects
     * back.
     */
    private fun csv(name: String, rows: List<String>): File = File(home.documents, name).apply { writeText(rows.joinToString("\n") + "\n") }

    private fun ventas() = csv("ventas.csv", listOf("Mes,Importe", "Enero,120", "Febrero,95"))

    private fun open(name: String) = home.openFromHome(name, CarbonSheetViewerActivity::class.java)

    /**
     * x is the row header width plus the midpoint of the column's left and right edges, minus the
     * horizontal scroll. y adds half of rowTopPx(1) (the first row's height) to the row's top, for
     * every row. Example: header 40, column edges 100 and 200, scroll 0 gives x = 190.
     */
    private fun CarbonSheetViewerActivity.SheetGridView.center(row: Int, col: Int): Pair<Float, Float> =
        rowHeaderW() + (colLeftPx(col) + colLeftPx(col + 1)) / 2 - scrollXPos to colHeaderH() + rowTopPx(row) + rowTopPx(1) / 2 - scrollYPos

    private fun CarbonSheetViewerActivity.tapCell(row: Int, col: Int) {
        val (x, y) = grid.center(row, col)
        Touch.tap(grid, x, y)
        Touch.advance(400)
    }

    @Test
    fun cellsShowUnderTheirHeadersScrollFetchMoreAndZoom() {
        // 300 rows are written, but row 250 is not loaded until the grid scrolls near it.
        csv("largo.csv", (1..300).map { "fila $it,${it * 10}" })
        val viewer = open("largo.csv")
        val grid = viewer.grid
        assertEquals("fila 1", viewer.cellAt(0, 0)!!.display)
        assertNull("rows past the first window wait for the scroll", viewer.cellAt(250, 0))
        // B2 holds "fila 2,20"'s second field, so its address and value 20 both show.
        viewer.tapCell(1, 1)
        assertTrue(home.texts(viewer).containsAll(listOf("B2", "20")))

        // A 200 px drag moves the scroll by 200 px, within 20. A fling must keep scrolling after
        // release, and repeated flings end exactly at maxScrollY, where the last row has been
        // fetched.
        Touch.drag(grid, 200f, 500f, 200f, 300f)
        assertEquals(200f, grid.scrollYPos, 20f)
        Touch.fling(grid, 200f, 700f, 200f, 300f)
        val atRelease = grid.scrollYPos
        Touch.advance(1500)
        assertTrue("the fling goes on", grid.scrollYPos > atRelease + 100f)
        repeat(20) { Touch.fling(grid, 200f, 700f, 200f, 100f); Touch.advance(1500) }
        assertEquals(grid.maxScrollY(), grid.scrollYPos, 1f)
        assertEquals("fila 300", viewer.cellAt(299, 0)!!.display)

        val fitted = grid.fittedReadZoom
        // Double tap zoom is the larger of 1.65 × the fitted zoom and 1.35. Example: fitted 0.7
        // gives 1.155, so 1.35 is used; fitted 1 gives 1.65. Pinches clamp at 3 and 0.45.
        Touch.doubleTap(grid, 200f, 300f)
        assertEquals(maxOf(fitted * 1.65f, 1.35f), grid.zoom, 0.001f)
        repeat(4) { Touch.pinch(grid, 200f, 300f, 180f, 390f) }
        assertEquals(3f, grid.zoom, 0.001f)
        repeat(6) { Touch.pinch(grid, 200f, 300f, 390f, 180f) }
        assertEquals(0.45f, grid.zoom, 0.001f)
    }

    @Test
    fun aCellEditedFromTheFormulaBarIsSavedAndReopens() {
        val file = ventas()
        val viewer = open("ventas.csv")
        home.tap(viewer, "Editar")
        // Editing B2 through the formula bar and saving rewrites the whole CSV, with only Enero's
        // amount changed. A fresh open reads 150 back.
        viewer.tapCell(1, 1)
        viewer.formulaInput.setText("150")
        home.tap(viewer, "Aplicar")
        assertEquals("150", viewer.cellAt(1, 1)!!.display)
        home.tap(viewer, "Guardar")
        assertEquals("Mes,Importe\nEnero,150\nFebrero,95\n", file.readText())
        assertEquals("150", open("ventas.csv").cellAt(1, 1)!!.display)
    }

    @Test
    fun aDoubleTapEditsAndALongPressDragsARange() {
        ventas()
        val viewer = open("ventas.csv")
        home.tap(viewer, "Editar")
        val grid = viewer.grid
        val (x, y) = grid.center(2, 0)
        // A double tap on A3 in edit mode moves focus to the formula bar with the cell's text.
        Touch.doubleTap(grid, x, y)
        Touch.advance(400)
        assertTrue(viewer.formulaInput.hasFocus())
        assertEquals("Febrero", viewer.formulaInput.text.toString())

        val (x0, y0) = grid.center(0, 0)
        val (x1, y1) = grid.center(2, 1)
        // Raw events hold the finger down for 700 ms before moving from A1 to B3 and lifting. The
        // drag must select the range A1:B3.
        val down = android.os.SystemClock.uptimeMillis()
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0))
        Touch.advance(700)
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 700, android.view.MotionEvent.ACTION_MOVE, x1, y1, 0))
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 750, android.view.MotionEvent.ACTION_UP, x1, y1, 0))
        assertTrue(home.texts(viewer).contains("A1:B3"))
    }

    @Test
    fun aNewSheetGetsItsTabAndSearchJumpsToHitsInOrder() {
        // "total" is in A1 and B3 of the first sheet. The new sheet gets "total general" in C1, so
        // the workbook has three hits.
        csv("buscar.csv", listOf("total,x", "x,1", "2,total"))
        val viewer = open("buscar.csv")
        home.tap(viewer, "Editar")
        home.tap(viewer, "Añadir hoja")
        assertTrue(home.texts(viewer).containsAll(listOf("Hoja1", "Hoja 2")))
        assertEquals(1, viewer.currentSheet)
        viewer.tapCell(0, 2)
        viewer.formulaInput.setText("total general")
        home.tap(viewer, "Aplicar")

        home.tap(viewer, "Buscar")
        HostUi.type(viewer, "Buscar en el libro", "total")
        // Each entry records the position before "Siguiente" is pressed. Hits are visited sheet by
        // sheet, then by row: (0,0,0), (0,2,1), (1,0,2).
        val visits = (1..3).map {
            val at = Triple(viewer.currentSheet, viewer.selRow, viewer.selCol)
            home.tap(viewer, "Siguiente")
            at
        }
        assertEquals(listOf(Triple(0, 0, 0), Triple(0, 2, 1), Triple(1, 0, 2)), visits)
        assertTrue(home.texts(viewer).contains("1/3"))

        // Turning off the whole-workbook scope leaves only the current sheet's two hits; the next
        // one is B3 at (0,2,1).
        home.tap(viewer, "Todo el libro")
        assertTrue("this sheet's hits only", home.texts(viewer).contains("1/2"))
        home.tap(viewer, "Siguiente")
        assertEquals(Triple(0, 2, 1), Triple(viewer.currentSheet, viewer.selRow, viewer.selCol))
    }

    @Test
    fun theInsertFunctionDialogPutsAFunctionAtTheCursorOfTheFormulaBar() {
        ventas()
        val viewer = open("ventas.csv")
        home.tap(viewer, "Editar")
        viewer.tapCell(1, 1)
        // The cursor is put at 3, the end of "=1+". The statistics category hides SUMA and the
        // "prom" filter shows PROMEDIO. Choosing it inserts "PROMEDIO(" at the cursor and closes
        // the dialog.
        viewer.formulaInput.setText("=1+")
        viewer.formulaInput.setSelection(3)
        home.tap(viewer, "Insertar función")
        home.tap(viewer, "Estadística")
        assertFalse(home.dialogTexts().contains("SUMA"))
        HostUi.type(viewer, "Buscar función", "prom")
        assertTrue(home.dialogTexts().contains("PROMEDIO"))
        home.tap(viewer, "PROMEDIO")
        assertEquals("=1+PROMEDIO(", viewer.formulaInput.text.toString())
        assertFalse(HostUi.topDialog()?.isShowing == true)
    }

    @Test
    fun thePreviewPagesThroughTheSheetsAndPansAndZooms() {
        ventas()
        val viewer = open("ventas.csv")
        home.tap(viewer, "Editar")
        home.tap(viewer, "Añadir hoja")
        // A tap after adding the sheet, then the Hoja1 tab, make the preview start from the first
        // sheet. "Hoja siguiente" goes to 2 of 2 and stays there on the last sheet.
        viewer.tapCell(0, 0)
        home.tap(viewer, "Hoja1")
        home.tap(viewer, "Vista previa")
        assertTrue(home.dialogTexts().contains("Hoja 1 de 2 · Hoja1"))
        home.tap(viewer, "Hoja siguiente")
        assertTrue(home.dialogTexts().contains("Hoja 2 de 2 · Hoja 2"))
        home.tap(viewer, "Hoja siguiente")
        assertTrue(home.dialogTexts().contains("Hoja 2 de 2 · Hoja 2"))

        // Walks the dialog's views depth-first for the first ZoomableBitmapView.
        val image = HostUi.topDialog()!!.window!!.decorView.let { root ->
            fun find(v: android.view.View): CarbonSheetViewerActivity.ZoomableBitmapView? =
                v as? CarbonSheetViewerActivity.ZoomableBitmapView ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(root)!!
        }
        // A double tap zooms the preview to 2.35, and a 50 px drag to the left lowers panX.
        Touch.doubleTap(image, 100f, 100f)
        assertEquals(2.35f, image.userScale, 0.001f)
        val panBefore = image.panX
        Touch.drag(image, 150f, 150f, 100f, 150f)
        assertTrue(image.panX < panBefore)
    }

    @Test
    fun printWritesThePrintPagesOfTheSheet() {
        // 120 one-column rows print as three pages. Exactly one new job is spooled, and PDFBox
        // reads the last one.
        csv("impresion.csv", (1..120).map { "fila $it" })
        val viewer = open("impresion.csv")
        val before = ShadowPrintManager.spooled.size
        home.tap(viewer, "Imprimir")
        HostUi.settle()
        assertEquals(before + 1, ShadowPrintManager.spooled.size)
        Loader.loadPDF(ShadowPrintManager.spooled.last()).use { assertEquals(3, it.numberOfPages) }
    }

    @Test
    fun unsavedEditsComeBackAsADraftCopy() {
        ventas()
        // The first open only provides the intent. A separate controller lets the activity be
        // paused, stopped and destroyed with the edit applied but not saved.
        val intent = home.openFromHome("ventas.csv", CarbonSheetViewerActivity::class.java).intent
        val controller = Robolectric.buildActivity(CarbonSheetViewerActivity::class.java, intent).setup()
        val viewer = controller.get()
        home.tap(viewer, "Editar")
        viewer.tapCell(2, 1)
        viewer.formulaInput.setText("99")
        home.tap(viewer, "Aplicar")
        controller.pause().stop().destroy()

        // Reopening shows the saved 95 until "Recuperar" brings back the draft value 99.
        val again = open("ventas.csv")
        assertEquals("95", again.cellAt(2, 1)!!.display)
        home.tap(again, "Recuperar")
        assertEquals("99", again.cellAt(2, 1)!!.display)
    }

    @Test
    fun screenToCellSkipsHeadersFollowsTheFrozenPanesAndMerges() {
        csv("rejilla.csv", (1..200).map { r -> (1..30).joinToString(",") { c -> "$r-$c" } })
        val viewer = open("rejilla.csv")
        val grid = viewer.grid
        val out = IntArray(2)
        // Points inside the row header or column header map to no cell.
        assertFalse(grid.screenToCell(grid.rowHeaderW() / 2, 200f, out))
        assertFalse(grid.screenToCell(200f, grid.colHeaderH() / 2, out))

        // Freezing with C3 selected keeps rows 0–1 and columns 0–1 fixed. So a point 2 px inside
        // B2 still maps to (1,1) with scroll 300 and 400.
        viewer.tapCell(2, 2)
        home.tap(viewer, "Inmovilizar paneles")
        grid.scrollXPos = 300f
        grid.scrollYPos = 400f
        val (frozenX, frozenY) = grid.rowHeaderW() + grid.colLeftPx(1) + 2f to grid.colHeaderH() + grid.rowTopPx(1) + 2f
        assertTrue(grid.screenToCell(frozenX, frozenY, out))
        assertEquals(listOf(1, 1), out.toList())
        // Past the frozen columns the 300 px scroll is added, and the expected column uses
        // colLeftPx(1) as the width. Example: 80 px columns give (160 + 2 + 300) / 80 = 5.775,
        // column 5, while the row stays frozen row 1.
        val scrolledX = grid.rowHeaderW() + grid.colLeftPx(2) + 2f
        assertTrue(grid.screenToCell(scrolledX, frozenY, out))
        assertEquals("past the frozen columns the scroll counts", listOf(1, ((grid.colLeftPx(2) + 2f + 300f) / grid.colLeftPx(1)).toInt()), out.toList())
        home.tap(viewer, "Inmovilizar paneles")
        grid.scrollXPos = 0f
        grid.scrollYPos = 0f

        // The merge covers rows 4–5 and columns 0–1. A tap on its lower-right cell (5,1) selects
        // the top-left (4,0).
        viewer.merges = listOf(intArrayOf(4, 0, 5, 1))
        viewer.tapCell(5, 1)
        assertEquals("a tap in a merge selects its top-left cell", 4 to 0, viewer.selRow to viewer.selCol)
        // After sorting, viewRowMap gives the display row of data row 5. The merge no longer
        // applies there, so the tapped cell itself is selected.
        home.tap(viewer, "Ordenar por columna")
        viewer.tapCell(grid.viewRowMap!!.indexOf(5), 1)
        assertEquals("with rows reordered a merge over rows no longer holds", 5 to 1, viewer.selRow to viewer.selCol)
    }

    @Test
    fun aWorkbookThatCannotBeReadShowsTheFailureDialog() {
        val file = ventas()
        val main = home.start()
        HostUi.settle()
        home.tap(main, "Todos")
        // The file is deleted after the listing shows it but before it is opened, so reading fails
        // and the dialog names CSV.
        file.delete()
        home.tap(main, "ventas.csv")
        Robolectric.buildActivity(CarbonSheetViewerActivity::class.java, shadowOf(home.app).nextStartedActivity).setup()
        HostUi.settle()
        assertTrue(home.dialogTexts().toString(), home.dialogTexts().contains("Reportar fallo al abrir (CSV)"))
    }
}
