package top.drarivan.carbonoffice.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.drarivan.carbonoffice.host.HostUi
import top.drarivan.carbonoffice.host.SampleFiles
import top.drarivan.carbonoffice.host.ShadowPrintManager

@RunWith(RobolectricTestRunner::class)
class PdfToolsTest {
    private val home = HomeFixture()
    /**
     * Every tool writes its result into this folder under Documents.
     */
    private val output = File(home.documents, "CarbonOffice")

    /**
     * Opens the file with PDFBox only to count its pages; use closes the document afterwards.
     */
    private fun pages(file: File): Int = Loader.loadPDF(file).use { it.numberOfPages }

    private fun startOnAllFiles(): Activity = home.start().also {
        HostUi.settle()
        home.tap(it, "Todos")
    }

    private fun moreMenu(activity: Activity, name: String, action: String) {
        home.tap(activity, "Más opciones@$name")
        home.tap(activity, action)
    }

    @Test
    fun mergeJoinsTheSelectedPdfsWithAllTheirPagesAndListsTheResult() {
        SampleFiles.pdf(File(home.documents, "a.pdf"), 2)
        SampleFiles.pdf(File(home.documents, "b.pdf"), 3)
        val activity = startOnAllFiles()
        HostUi.longTap(activity, "a.pdf")
        home.tap(activity, "b.pdf")
        home.tap(activity, "Unir PDF")
        // Two plus three pages merge into five.
        Loader.loadPDF(File(output, "PDF_Unido.pdf")).use { doc ->
            assertEquals(5, doc.numberOfPages)
            val page = PDFRenderer(doc).renderImage(4)
            // Page index 4 is the last page. Some pixel in its top quarter must differ from white.
            assertTrue("the last page has its text", (0 until page.width).any { x -> (0 until page.height / 4).any { y -> page.getRGB(x, y) != 0xFFFFFFFF.toInt() } })
        }
        assertEquals("Guardado: PDF_Unido.pdf", ShadowToast.getTextOfLatestToast())
        assertTrue(home.texts(activity).contains("PDF_Unido.pdf"))
    }

    @Test
    fun splitKeepsTheRangeAndRejectsOneThatIsNotANumber() {
        SampleFiles.pdf(File(home.documents, "informe.pdf"), 4)
        val activity = startOnAllFiles()
        moreMenu(activity, "informe.pdf", "Dividir")
        // The split dialog's title shows the source's page count.
        assertTrue(home.dialogTexts().contains("Dividir (4 páginas)"))
        HostUi.type(activity, "Desde la página", "x")
        HostUi.type(activity, "Hasta la página", "3")
        // "x" is not a number, so the dialog stays open with an error.
        home.tap(activity, "Aceptar")
        assertTrue(home.dialogTexts().contains("Rango no válido"))
        HostUi.type(activity, "x", "2")
        assertFalse(home.dialogTexts().contains("Rango no válido"))
        home.tap(activity, "Aceptar")
        // The range 2 to 3 is inclusive, giving two pages and a file name with both ends.
        assertEquals(2, pages(File(output, "PDF_Paginas_2_3.pdf")))
    }

    @Test
    fun compressRendersEveryPageWithoutTheEngine() {
        SampleFiles.pdf(File(home.documents, "grande.pdf"), 3)
        val activity = startOnAllFiles()
        moreMenu(activity, "grande.pdf", "Comprimir")
        assertEquals("Guardado: PDF_Comprimido.pdf", ShadowToast.getTextOfLatestToast())
        // Compressing keeps all three pages.
        assertEquals(3, pages(File(output, "PDF_Comprimido.pdf")))
    }

    @Test
    fun imagesAndScansBecomeOnePagePerPictureAndARotatedScanTurnsLandscape() {
        // Both pictures are 40 by 80, so each makes a portrait page.
        SampleFiles.png(File(home.documents, "uno.png"), 40, 80, Color.RED)
        SampleFiles.png(File(home.documents, "dos.png"), 40, 80, Color.BLUE)
        val activity = startOnAllFiles()
        HostUi.longTap(activity, "uno.png")
        home.tap(activity, "dos.png")
        home.tap(activity, "Imágenes a PDF")
        assertEquals(2, pages(File(output, "Imagenes_PDF.pdf")))

        HostUi.longTap(activity, "uno.png")
        home.tap(activity, "dos.png")
        home.tap(activity, "Escaneos a PDF")
        // Rotating the second scan turns its page landscape: page 0 stays 595 points wide and page
        // 1 becomes 842.
        home.tap(activity, "Girar dos.png")
        home.tap(activity, "Crear PDF")
        Loader.loadPDF(File(output, "Escaneo_PDF.pdf")).use { doc ->
            assertEquals(595f, doc.getPage(0).mediaBox.width)
            assertEquals(842f, doc.getPage(1).mediaBox.width)
        }
    }

    @Test
    fun toImagesWritesAPicturePerPage() {
        SampleFiles.pdf(File(home.documents, "fotos.pdf"), 2)
        val activity = startOnAllFiles()
        moreMenu(activity, "fotos.pdf", "Convertir a imágenes")
        // Exactly one folder starting with PDF_Imagenes_ must exist.
        val folder = output.listFiles()!!.single { it.name.startsWith("PDF_Imagenes_") }
        // Pages are numbered from 001 with three digits.
        assertEquals(listOf("pagina_001.png", "pagina_002.png"), folder.list()!!.sorted())
        assertTrue(home.texts(activity).contains("pagina_001.png"))
    }

    @Test
    fun printSpoolsAFileWithThePages() {
        SampleFiles.pdf(File(home.documents, "factura.pdf"), 2)
        val activity = startOnAllFiles()
        // The spool list is read from the shadow class and can hold earlier entries, so only its
        // growth by one is checked.
        val before = ShadowPrintManager.spooled.size
        moreMenu(activity, "factura.pdf", "Imprimir")
        HostUi.settle()
        assertEquals(before + 1, ShadowPrintManager.spooled.size)
        assertEquals(2, pages(ShadowPrintManager.spooled.last()))
    }

    @Test
    fun shareSendsAContentUriThatOpensTheFileAndTakesARewrite() {
        val pdf = SampleFiles.pdf(File(home.documents, "envio.pdf"), 1)
        val activity = startOnAllFiles()
        moreMenu(activity, "envio.pdf", "Compartir")
        val chooser = shadowOf(home.app).nextStartedActivity
        // The chooser carries the send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        val bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertTrue(bytes.contentEquals(pdf.readBytes()))
        // A client that rewrites the shared file leaves only what it wrote.
        activity.contentResolver.openOutputStream(uri)!!.use { it.write("corto".toByteArray()) }
        // Mode "wa" appends to the file, so the result is the rewrite followed by "+".
        activity.contentResolver.openOutputStream(uri, "wa")!!.use { it.write("+".toByteArray()) }
        assertEquals("corto+", activity.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
    }

    @Test
    fun aProtectedCopyOpensOnlyWithItsPasswordAndUnlockingTakesTheRightOne() {
        SampleFiles.pdf(File(home.documents, "clave.pdf"), 2)
        val activity = startOnAllFiles()
        moreMenu(activity, "clave.pdf", "Proteger con contraseña")
        home.tap(activity, "Aceptar")
        // An empty password is rejected with an error in the dialog.
        assertTrue(home.dialogTexts().contains("Ingresa una contraseña válida"))
        HostUi.type(activity, "Contraseña", "secreta")
        home.tap(activity, "Aceptar")
        assertEquals("Guardado: PDF_Protegido.pdf", ShadowToast.getTextOfLatestToast())
        val locked = File(output, "PDF_Protegido.pdf")
        // Without the password, PDFBox refuses to load the copy.
        assertThrows(InvalidPasswordException::class.java) { Loader.loadPDF(locked) }

        moreMenu(activity, "PDF_Protegido.pdf", "Quitar contraseña")
        HostUi.type(activity, "Contraseña actual", "otra")
        home.tap(activity, "Aceptar")
        // A wrong current password keeps the dialog open with an error. The correct one writes an
        // unlocked copy that keeps both pages.
        assertTrue(home.dialogTexts().contains("Contraseña incorrecta"))
        HostUi.type(activity, "otra", "secreta")
        home.tap(activity, "Aceptar")
        assertEquals("Guardado: PDF_SinClave.pdf", ShadowToast.getTextOfLatestToast())
        assertEquals(2, pages(File(output, "PDF_SinClave.pdf")))
    }

    @Test
    fun toWordGivesADocumentWithThePdfsTextAndItsPageBreaksOutliveAnEdit() {
        SampleFiles.pdf(File(home.documents, "acta.pdf"), 3, "Acta")
        val activity = startOnAllFiles()
        moreMenu(activity, "acta.pdf", "Convertir a Word")
        assertEquals("Guardado: acta.docx", ShadowToast.getTextOfLatestToast())
        val viewer = home.openFromHome("acta.docx", CarbonDocViewerActivity::class.java)
        home.tap(viewer, "Editar")
        val shown = listOf("Acta 1", "Salto de página", "Acta 2", "Salto de página", "Acta 3")
        // Between the pages' texts, each page break shows as a "Salto de página" entry while
        // editing.
        assertEquals(shown, home.texts(viewer).filter { it in shown })
        viewer.blockEditTexts[0]!!.setText("Acta primera")
        home.tap(viewer, "Guardar")

        val again = home.openFromHome("acta.docx", CarbonDocViewerActivity::class.java)
        home.tap(again, "Editar")
        // After an edit to the first block is saved, the reopened document still shows both page
        // breaks.
        assertEquals(listOf("Acta primera") + shown.drop(1), home.texts(again).filter { it in shown || it == "Acta primera" })
    }
}
