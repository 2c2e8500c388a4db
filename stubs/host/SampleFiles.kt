/*
 * Host stand-in: makes the documents a user would have on the device (PDFs with text pages,
 * pictures), for the start command's sample storage and for the tests.
 */
package top.drarivan.carbonoffice.host

import android.graphics.Bitmap
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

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

    /** A picture filled with [color]. */
    fun png(file: File, width: Int, height: Int, color: Int): File {
        file.parentFile?.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
