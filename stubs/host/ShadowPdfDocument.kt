/*
 * Stand-in for android.graphics.pdf.PdfDocument, which does nothing under Robolectric: a
 * Robolectric shadow (registered in robolectric.properties). Each page hands out a Canvas over a
 * bitmap of the page's size in points; writeTo writes the finished pages as a PDF with Apache
 * PDFBox, one full-page image each, on white.
 */
package top.drarivan.carbonoffice.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val finished = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.Page, Bitmap>? = null
    private var closed = false

    /**
     * The constructor does nothing here, while Android's creates a native document behind the
     * object.
     */
    @Implementation
    protected fun __constructor__() = Unit

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        // Each page is a bitmap with one pixel per point, so writeTo gives raster pages at 72 dots
        // per inch. Android instead writes what is drawn on the page canvas as vector PDF content.
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ReflectionHelpers.ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
        current = page to bitmap
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        val open = current
        require(open != null && open.first === page) { "invalid page" }
        ReflectionHelpers.setField(page, "mCanvas", null)
        finished.add(page.info to open.second)
        current = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = finished.map { it.first }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        PDDocument().use { doc ->
            for ((info, bitmap) in finished) {
                val w = bitmap.width
                val h = bitmap.height
                val pixels = IntArray(w * h)
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
                val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                val drawn = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
                image.createGraphics().apply {
                    color = java.awt.Color(Color.WHITE)
                    fillRect(0, 0, w, h)
                    drawImage(drawn, 0, 0, null)
                    dispose()
                }
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.drawImage(LosslessFactory.createFromImage(doc, image), 0f, 0f, info.pageWidth.toFloat(), info.pageHeight.toFloat())
                }
            }
            doc.save(out)
        }
    }

    @Implementation
    protected fun close() {
        closed = true
        finished.forEach { it.second.recycle() }
        finished.clear()
        current = null
    }
}
