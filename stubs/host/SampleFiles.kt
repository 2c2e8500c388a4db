/*
 * Host stand-in: makes the documents a user would have on the device (PDFs with text pages,
 * a form with a link, pictures), for the start command's sample storage and for the tests.
 */
package top.drarivan.carbonoffice.host

import android.graphics.Bitmap
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField

object SampleFiles {
    /** An A4 PDF whose page i says "[title] i". */
    fun pdf(file: File, pages: Int, title: String = "Página"): File {
        file.parentFile?.mkdirs()
        PDDocument().use { doc ->
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
            repeat(pages) { i ->
                val page = PDPage(PDRectangle.A4)
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(font, 36f)
                    it.newLineAtOffset(72f, 700f)
                    it.showText("$title ${i + 1}")
                    it.endText()
                }
            }
            doc.save(file)
        }
        return file
    }

    /**
     * A one-page A4 form: "Solicitud 1" at the top, a line "Ayuda: [url]" that links to [url]
     * (its box 72..332 x 595..615 pt from the bottom left), an empty text field "Nombre"
     * (72..372 x 450..480 pt) and a choice field "Tipo" holding "Obra mayor" of three works
     * (72..372 x 380..410 pt).
     */
    fun form(file: File, url: String = "https://ayuda.example/"): File {
        pdf(file, 1, "Solicitud")
        Loader.loadPDF(file.readBytes()).use { doc ->
            val page = doc.getPage(0)
            PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, false).use {
                it.beginText()
                it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 14f)
                it.newLineAtOffset(72f, 600f)
                it.showText("Ayuda: $url")
                it.endText()
            }
            val link = PDAnnotationLink().apply {
                rectangle = PDRectangle(72f, 595f, 260f, 20f)
                action = PDActionURI().apply { uri = url }
            }
            val form = PDAcroForm(doc).apply {
                defaultResources = PDResources().apply { put(COSName.getPDFName("Helv"), PDType1Font(Standard14Fonts.FontName.HELVETICA)) }
                defaultAppearance = "/Helv 14 Tf 0 g"
            }
            doc.documentCatalog.acroForm = form
            val field = PDTextField(form).apply { partialName = "Nombre" }
            val choice = PDComboBox(form).apply {
                partialName = "Tipo"
                setOptions(listOf("Obra menor", "Obra mayor", "Derribo"))
            }
            form.fields = listOf(field, choice)
            val widgets = listOf(field to 450f, choice to 380f).map { (it, bottom) ->
                it.widgets.single().apply {
                    rectangle = PDRectangle(72f, bottom, 300f, 30f)
                    this.page = page
                    isPrinted = true
                }
            }
            choice.setValue("Obra mayor")
            page.annotations = listOf(link) + widgets
            file.outputStream().use { doc.save(it) }
        }
        return file
    }

    /** A picture filled with [color]. */
    fun png(file: File, width: Int, height: Int, color: Int): File {
        file.parentFile?.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
