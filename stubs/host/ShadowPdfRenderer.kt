/*
 * Stand-in for android.graphics.pdf.PdfRenderer, which does nothing under Robolectric: a
 * Robolectric shadow (registered in robolectric.properties) that reads the document with Apache
 * PDFBox and renders its pages into the caller's Bitmap. As on a device, a page's size is in
 * points, only ARGB_8888 bitmaps are accepted, a document that is not a PDF raises an IOException
 * and a password-protected one a SecurityException.
 */
package top.drarivan.carbonoffice.host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.IOException
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal var document: PDDocument? = null
    private var openPage: PdfRenderer.Page? = null

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val channel = FileInputStream(input.fileDescriptor).channel
        val bytes = ByteArray(channel.size().toInt())
        channel.read(java.nio.ByteBuffer.wrap(bytes), 0L)
        document = try {
            Loader.loadPDF(bytes)
        } catch (e: InvalidPasswordException) {
            throw SecurityException("password required or incorrect password")
        } catch (e: IOException) {
            throw IOException("file not in PDF format or corrupted", e)
        }
    }

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor, params: LoadParams?) = __constructor__(input)

    @Implementation
    protected fun getPageCount(): Int = checkNotNull(document) { "Already closed" }.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        val doc = checkNotNull(document) { "Already closed" }
        check(openPage == null) { "Current page not closed" }
        require(index in 0 until doc.numberOfPages) { "Invalid page index" }
        val page = ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ReflectionHelpers.ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
        openPage = page
        return page
    }

    /**
     * Only the PDFBox document is released here, and the ParcelFileDescriptor stays open.
     * Android's renderer takes ownership of that descriptor and closes it when the renderer is
     * closed.
     */
    @Implementation
    protected fun close() {
        document?.close()
        document = null
    }

    internal fun pageClosed() {
        openPage = null
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var owner: ShadowPdfRenderer
        private var pageIndex = 0
        private var widthPt = 0f
        private var heightPt = 0f

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            owner = Shadow.extract(renderer)
            pageIndex = index
            val page = checkNotNull(owner.document).getPage(index)
            val box = page.cropBox
            val turned = page.rotation % 180 != 0
            widthPt = if (turned) box.height else box.width
            heightPt = if (turned) box.width else box.height
        }

        @Implementation
        protected fun getIndex(): Int = pageIndex

        @Implementation
        protected fun getWidth(): Int = widthPt.toInt()

        @Implementation
        protected fun getHeight(): Int = heightPt.toInt()

        /** Without [transform] the page is scaled to fill [destClip], or the whole bitmap. */
        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            // renderMode is ignored, and neither destClip nor transform is checked. Android throws
            // IllegalArgumentException for a mode other than display or print, for a clip outside
            // the destination bitmap and for a transform that is not affine.
            require(destination.config == Bitmap.Config.ARGB_8888) { "Unsupported pixel format" }
            val doc = checkNotNull(owner.document) { "Already closed" }
            val clip = destClip ?: Rect(0, 0, destination.width, destination.height)
            val matrix = transform ?: Matrix().apply {
                setScale(clip.width() / widthPt, clip.height() / heightPt)
                postTranslate(clip.left.toFloat(), clip.top.toFloat())
            }
            val w = destination.width
            val h = destination.height
            val pixels = IntArray(w * h)
            destination.getPixels(pixels, 0, w, 0, 0, w, h)
            val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            image.setRGB(0, 0, w, h, pixels, 0, w)
            // The page is drawn on a clear layer, then over what the bitmap holds, as on a device.
            val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            val graphics = layer.createGraphics()
            try {
                graphics.background = java.awt.Color(0, 0, 0, 0)
                graphics.clip(Rectangle(clip.left, clip.top, clip.width(), clip.height()))
                val v = FloatArray(9).also { matrix.getValues(it) }
                graphics.transform(
                    AffineTransform(
                        v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                        v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                    ),
                )
                PDFRenderer(doc).renderPageToGraphics(pageIndex, graphics, 1f)
            } finally {
                graphics.dispose()
            }
            image.createGraphics().apply {
                drawImage(layer, 0, 0, null)
                dispose()
            }
            image.getRGB(0, 0, w, h, pixels, 0, w)
            destination.setPixels(pixels, 0, w, 0, 0, w, h)
        }

        @Implementation
        protected fun close() = owner.pageClosed()
    }
}
