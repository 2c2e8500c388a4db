/*
 * Provides local PDF operations: merge, split, PDF to DOCX or PNG images, images or scans to PDF,
 * compression, password protection and unlocking. Most operations follow one path.
 * resolveLocalPdfFile turns the Uri into a readable file, copying it to the cache when needed.
 * Then RustOfficeEngine does the lossless work. Where a fallback exists, PdfRenderer rasterizes
 * each page into an android PdfDocument. Results go to the public documents folder under a name
 * from allocateUniqueOutputFile and are wrapped by entryForFile. Cache copies are flagged and
 * deleted in finally blocks. Image input goes through decodeScaledBitmap and processScanBitmap
 * before it is placed on A4-sized pages.
 */
package top.drarivan.carbonoffice.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject
import top.drarivan.carbonoffice.model.CarbonFileEntry
import top.drarivan.carbonoffice.model.CarbonFormat
import top.drarivan.carbonoffice.scanner.DeviceDocumentScanner

object PdfLocalTools {
    /**
     * The width and height limits bound PNG export in pdfToImages. The width limit is also the
     * longest-side limit used when decoding scan images.
     */
    private const val MAX_IMAGE_WIDTH_PX = 1600
    private const val MAX_IMAGE_HEIGHT_PX = 2400
    /**
     * This cap limits pdfToImages to the first 50 pages. It also bounds how many pages
     * probeTextPageCount probes.
     */
    private const val MAX_PDF_TO_IMAGES_PAGES = 50
    private const val MAX_PDF_TO_DOCX_PAGES = 500

    /** Modos de mejora para una página escaneada antes de incrustarla en el PDF. */
    enum class ScanEnhanceMode(val label: String) {
        ORIGINAL("Original"),
        ENHANCED("Mejorado"),
        BLACK_AND_WHITE("Blanco y negro")
    }

    /** Página pendiente de convertir a PDF con su rotación y filtro. */
    data class ScanPageSpec(
        val uri: Uri,
        val rotationDeg: Int = 0,
        val filter: ScanEnhanceMode = ScanEnhanceMode.ENHANCED
    )

    /**
     * Returns null when no seekable descriptor can be opened or when PdfRenderer rejects the file.
     */
    fun getPageCount(context: Context, uri: Uri): Int? {
        return openSeekablePfd(context, uri)?.use { pfd ->
            runCatching { PdfRenderer(pfd).use { it.pageCount } }.getOrNull()
        }
    }

    fun mergePdfs(context: Context, uris: List<Uri>): CarbonFileEntry {
        val tempPdfFiles = mutableListOf<File>()
        try {
            // URIs that cannot be resolved to a local file are silently left out of the native
            // merge. Cache copies are recorded so that the outer finally can delete them.
            val nativePdfPaths = uris.mapNotNull { uri ->
                val resolved = resolveLocalPdfFile(context, uri) ?: return@mapNotNull null
                val (file, shouldDeleteTemp) = resolved
                if (shouldDeleteTemp) {
                    tempPdfFiles += file
                }
                file.absolutePath
            }
            if (nativePdfPaths.isNotEmpty() && RustOfficeEngine.isAvailable) {
                val output = allocateUniqueOutputFile(context, "PDF_Unido", "pdf")
                val ok = RustOfficeEngine.mergePdfsLossless(nativePdfPaths, output.absolutePath)
                // A false result or an empty output counts as failure. The partial file is
                // deleted, and the raster fallback below runs on the original URIs.
                if (ok && output.isFile && output.length() > 0L) {
                    return entryForFile(output, CarbonFormat.PDF)
                }
                if (output.exists()) {
                    output.delete()
                }
            }

            val doc = PdfDocument()
            // Numbering starts at 1, so pageNo still being 1 after the loop means no page was
            // added.
            var pageNo = 1
            try {
                uris.forEach { uri ->
                    openSeekablePfd(context, uri)?.use { pfd ->
                        PdfRenderer(pfd).use { renderer ->
                            for (index in 0 until renderer.pageCount) {
                                renderer.openPage(index).use { page ->
                                    val width = page.width.coerceIn(200, 1440)
                                    val height = page.height.coerceIn(200, 2048)
                                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                    try {
                                        // The bitmap is filled white first. Otherwise transparent
                                        // page areas would come out black in the image-only page.
                                        bitmap.eraseColor(Color.WHITE)
                                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                        val pageInfo = PdfDocument.PageInfo.Builder(width, height, pageNo++).create()
                                        val pdfPage = doc.startPage(pageInfo)
                                        pdfPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                                        doc.finishPage(pdfPage)
                                    } finally {
                                        bitmap.recycle()
                                    }
                                }
                            }
                        }
                    }
                }
                if (pageNo == 1) error("No se encontraron páginas legibles en los PDF seleccionados")
                return writePdfFile(context, doc, "PDF_Unido")
            } finally {
                doc.close()
            }
        } finally {
            // Runs on every exit path, including the early return from the native merge.
            tempPdfFiles.forEach { file -> runCatching { file.delete() } }
        }
    }

    /**
     * Both bounds are 1-based and inclusive. Out-of-range values are clamped instead of rejected,
     * and a "to" below "from" yields just the single page at "from".
     */
    fun splitPdf(context: Context, uri: Uri, from1Based: Int, to1Based: Int): CarbonFileEntry {
        val resolved = resolveLocalPdfFile(context, uri)
        try {
            if (resolved != null && RustOfficeEngine.isAvailable) {
                val (source, _) = resolved
                // The page count is read from the resolved local file so the clamping matches what
                // the native engine will see.
                val totalPages = getPageCount(context, Uri.fromFile(source)) ?: 0
                if (totalPages > 0) {
                    // For a 10-page file with from 3 and to 20, this gives start 2 and end 9, so
                    // the engine receives "2,3,4,5,6,7,8,9".
                    val start = (from1Based - 1).coerceIn(0, totalPages - 1)
                    val end = (to1Based - 1).coerceIn(start, totalPages - 1)
                    val pageIndexes = (start..end).joinToString(",")
                    // The output name uses the numbers as requested, not the clamped ones.
                    val output = allocateUniqueOutputFile(
                        context,
                        "PDF_Paginas_${from1Based}_${to1Based}",
                        "pdf"
                    )
                    val ok = RustOfficeEngine.extractReorderPdfPagesLossless(
                        source.absolutePath,
                        output.absolutePath,
                        pageIndexes
                    )
                    if (ok && output.isFile && output.length() > 0L) {
                        return entryForFile(output, CarbonFormat.PDF)
                    }
                    if (output.exists()) {
                        output.delete()
                    }
                }
            }

            val doc = PdfDocument()
            try {
                openSeekablePfd(context, uri)?.use { pfd ->
                    PdfRenderer(pfd).use { renderer ->
                        val lastIndex = (renderer.pageCount - 1).coerceAtLeast(0)
                        val start = (from1Based - 1).coerceIn(0, lastIndex)
                        val end = (to1Based - 1).coerceIn(start, lastIndex)
                        var pageNo = 1
                        for (index in start..end) {
                            renderer.openPage(index).use { page ->
                                val width = page.width.coerceIn(200, 1440)
                                val height = page.height.coerceIn(200, 2048)
                                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                try {
                                    bitmap.eraseColor(Color.WHITE)
                                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                    val pageInfo = PdfDocument.PageInfo.Builder(width, height, pageNo++).create()
                                    val pdfPage = doc.startPage(pageInfo)
                                    pdfPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                                    doc.finishPage(pdfPage)
                                } finally {
                                    bitmap.recycle()
                                }
                            }
                        }
                    }
                } ?: error("No se pudo abrir el archivo PDF")
                return writePdfFile(context, doc, "PDF_Paginas_${from1Based}_${to1Based}")
            } finally {
                doc.close()
            }
        } finally {
            if (resolved?.second == true) {
                runCatching { resolved.first.delete() }
            }
        }
    }

    /**
     * Convierte un PDF a DOCX con flujo editable: extrae encabezados, párrafos y listas por página.
     */
    fun pdfToDocx(context: Context, uri: Uri): CarbonFileEntry {
        // No raster fallback exists for this conversion, so it fails at once without the native
        // engine.
        if (!RustOfficeEngine.isAvailable) {
            error("Motor Rust no disponible para convertir PDF a Word")
        }
        val resolved = resolveLocalPdfFile(context, uri) ?: error("No se pudo abrir el archivo PDF")
        val (source, shouldDeleteTemp) = resolved
        try {
            // The page count is capped at 500. When PdfRenderer gives nothing, probeTextPageCount
            // estimates the count from extracted text instead.
            val pageCount = (getPageCount(context, Uri.fromFile(source)) ?: 0)
                .coerceAtLeast(0)
                .coerceAtMost(MAX_PDF_TO_DOCX_PAGES)
            val totalPages = if (pageCount > 0) pageCount else probeTextPageCount(source.absolutePath)
            if (totalPages <= 0) error("No se encontraron páginas legibles en el PDF")

            val blocks = JSONArray()
            var hasContent = false
            // Pages whose text is blank are skipped. A pagebreak block is inserted only before a
            // page that follows content already written, so the document never starts with a
            // break.
            for (index in 0 until totalPages) {
                val pageText = RustOfficeEngine.extractPdfPageText(source.absolutePath, index)
                if (pageText.isBlank()) continue
                if (hasContent) {
                    blocks.put(JSONObject().put("type", "pagebreak"))
                }
                if (appendExtractedPageBlocks(blocks, pageText, isFirstPage = !hasContent)) {
                    hasContent = true
                }
            }
            // If no page produced text, the document still gets one placeholder paragraph instead
            // of being empty.
            if (blocks.length() == 0) {
                blocks.put(
                    JSONObject()
                        .put("type", "paragraph")
                        .put("text", "(Documento PDF sin texto seleccionable)")
                )
            }

            // The output name is derived from the source's display name, with the extension
            // removed and the name sanitized. "PDF_a_Word" is used when none is available.
            val baseName = resolveSafeBaseName(context, uri, "PDF_a_Word")
            val output = allocateUniqueOutputFile(context, baseName, "docx")
            val result = RustOfficeEngine.saveWordDocument("", output.absolutePath, "docx", blocks.toString())
            // Only the exact string "OK" together with a non-empty file counts as success. Any
            // other returned string is put into the error message.
            if (result != "OK" || !output.isFile || output.length() <= 0L) {
                if (output.exists()) {
                    output.delete()
                }
                error("Error al generar el documento Word: $result")
            }
            return entryForFile(output, CarbonFormat.DOCX)
        } finally {
            if (shouldDeleteTemp) {
                runCatching { source.delete() }
            }
        }
    }

    fun pdfToImages(context: Context, uri: Uri): List<File> {
        val resolved = resolveLocalPdfFile(context, uri) ?: error("No se pudo abrir el archivo PDF")
        val (source, shouldDeleteTemp) = resolved
        val outputFiles = mutableListOf<File>()
        try {
            val baseDir = DeviceDocumentScanner.getPublicDocumentsDir(context)
            // A second-precision timestamp names the folder. If it already exists, _1, _2 and so
            // on are appended until an unused name is found.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            var outputDir = File(baseDir, "PDF_Imagenes_$stamp")
            var dedupe = 1
            while (outputDir.exists()) {
                outputDir = File(baseDir, "PDF_Imagenes_${stamp}_$dedupe")
                dedupe++
            }
            // The mkdirs result alone is not enough, because it is false when the folder already
            // exists. The check also accepts an existing directory.
            if (!outputDir.mkdirs() && !outputDir.isDirectory) {
                error("No se pudo crear la carpeta de imágenes")
            }

            ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    val pageCount = renderer.pageCount.coerceAtMost(MAX_PDF_TO_IMAGES_PAGES)
                    if (pageCount <= 0) error("El PDF no contiene páginas para exportar")
                    for (index in 0 until pageCount) {
                        renderer.openPage(index).use { page ->
                            val scale = minOf(
                                MAX_IMAGE_WIDTH_PX.toFloat() / page.width.coerceAtLeast(1),
                                MAX_IMAGE_HEIGHT_PX.toFloat() / page.height.coerceAtLeast(1),
                                2.5f
                            )
                            val bitmap = Bitmap.createBitmap(
                                (page.width * scale).toInt().coerceIn(200, MAX_IMAGE_WIDTH_PX),
                                (page.height * scale).toInt().coerceIn(200, MAX_IMAGE_HEIGHT_PX),
                                Bitmap.Config.ARGB_8888
                            )
                            try {
                                bitmap.eraseColor(Color.WHITE)
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                // Files are numbered from 1 with three digits, such as
                                // pagina_001.png, so they sort in page order.
                                val pageFile = File(outputDir, String.format(Locale.US, "pagina_%03d.png", index + 1))
                                FileOutputStream(pageFile).use { stream ->
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                                }
                                // Only files that exist and are non-empty after compression are
                                // returned.
                                if (pageFile.isFile && pageFile.length() > 0L) {
                                    outputFiles += pageFile
                                }
                            } finally {
                                bitmap.recycle()
                            }
                        }
                    }
                }
            }
            if (outputFiles.isEmpty()) {
                // Removes the folder only when nothing was exported. delete() on a directory
                // succeeds only when it is empty.
                runCatching { outputDir.delete() }
                error("No se pudieron exportar imágenes desde el PDF")
            }
            return outputFiles
        } finally {
            if (shouldDeleteTemp) {
                runCatching { source.delete() }
            }
        }
    }

    fun imagesToPdf(context: Context, imageUris: List<Uri>): CarbonFileEntry {
        // Uses no rotation and the ORIGINAL filter, so processScanBitmap returns each decoded
        // bitmap as is. EXIF orientation is still applied during decoding.
        val specs = imageUris.map { ScanPageSpec(uri = it, rotationDeg = 0, filter = ScanEnhanceMode.ORIGINAL) }
        return scansToPdf(context, specs, "Imagenes_PDF")
    }

    /**
     * Convierte páginas escaneadas a un PDF en la carpeta pública de documentos.
     * Cada página respeta su rotación y filtro antes de incrustarse ("Escaneo_PDF" por defecto).
     */
    fun scansToPdf(
        context: Context,
        pages: List<ScanPageSpec>,
        outputName: String = "Escaneo_PDF"
    ): CarbonFileEntry {
        val doc = PdfDocument()
        var pageNo = 1
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        try {
            pages.forEach { spec ->
                val source = decodeScaledBitmap(context, spec.uri, MAX_IMAGE_WIDTH_PX) ?: return@forEach
                try {
                    val image = processScanBitmap(source, spec.rotationDeg, spec.filter)
                    try {
                        val landscape = image.width > image.height
                        // Each page is A4 in PDF points, 595×842. The page is turned to landscape
                        // when the image is wider than it is tall.
                        val pageWidth = if (landscape) 842 else 595
                        val pageHeight = if (landscape) 595 else 842
                        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo++).create()
                        val page = doc.startPage(pageInfo)
                        page.canvas.drawColor(Color.WHITE)
                        val margin = 24
                        val maxWidth = (pageWidth - margin * 2).toFloat()
                        val maxHeight = (pageHeight - margin * 2).toFloat()
                        // The image is fitted inside a 24-point margin and centered. For a
                        // 1200×1600 image, scale = min(547/1200, 794/1600) ≈ 0.456, giving 547×729
                        // drawn at left 24, top 56. Smaller images are scaled up the same way.
                        val scale = minOf(maxWidth / image.width, maxHeight / image.height)
                        val drawWidth = (image.width * scale).toInt().coerceAtLeast(1)
                        val drawHeight = (image.height * scale).toInt().coerceAtLeast(1)
                        val left = (pageWidth - drawWidth) / 2
                        val top = (pageHeight - drawHeight) / 2
                        page.canvas.drawBitmap(
                            image,
                            null,
                            Rect(left, top, left + drawWidth, top + drawHeight),
                            paint
                        )
                        doc.finishPage(page)
                    } finally {
                        // processScanBitmap may return the source itself. The processed bitmap is
                        // recycled here only when it is a separate object, and the source is
                        // recycled in the outer finally.
                        if (image !== source) {
                            image.recycle()
                        }
                    }
                } finally {
                    source.recycle()
                }
            }
            if (pageNo == 1) error("No se pudieron leer las imágenes seleccionadas")
            // Strips a .pdf suffix and replaces characters outside letters, digits, Spanish
            // accented letters, space, underscore and hyphen with underscores. The result is
            // trimmed, cut to 64 characters, and falls back to "Escaneo_PDF" when blank.
            val safe = outputName.removeSuffix(".pdf").removeSuffix(".PDF")
                .replace(Regex("[^A-Za-z0-9ÁÉÍÓÚáéíóúÑñ _-]"), "_")
                .trim()
                .take(64)
                .ifBlank { "Escaneo_PDF" }
            return writePdfFile(context, doc, safe)
        } finally {
            doc.close()
        }
    }

    /**
     * Aplica rotación y filtro visual a una copia del bitmap.
     * Nunca reescribe el original: devuelve un bitmap nuevo o, si no hay cambios, el mismo.
     */
    fun processScanBitmap(src: Bitmap, rotationDeg: Int, mode: ScanEnhanceMode): Bitmap {
        // Recycled or zero-sized input is returned untouched rather than raising an error.
        if (src.isRecycled || src.width <= 0 || src.height <= 0) return src
        // Brings any angle into 0–359. For example, -90 becomes 270, and 450 becomes 90.
        val normalizedRotation = ((rotationDeg % 360) + 360) % 360
        if (normalizedRotation == 0 && mode == ScanEnhanceMode.ORIGINAL) return src

        val srcW = src.width
        val srcH = src.height
        // Giros exactos con traslación directa; otros ángulos se ajustan al rectángulo rotado.
        val matrix = Matrix()
        val dstW: Int
        val dstH: Int
        when (normalizedRotation) {
            0 -> { dstW = srcW; dstH = srcH }
            // Rotating by 90° about the origin sends x into the range [-srcH, 0]. Translating by
            // srcH brings the image back onto the canvas, whose width and height are swapped.
            90 -> { matrix.postRotate(90f); matrix.postTranslate(srcH.toFloat(), 0f); dstW = srcH; dstH = srcW }
            180 -> { matrix.postRotate(180f); matrix.postTranslate(srcW.toFloat(), srcH.toFloat()); dstW = srcW; dstH = srcH }
            // Rotating by 270° sends y into the range [-srcW, 0], so the image is moved down by
            // srcW.
            270 -> { matrix.postRotate(270f); matrix.postTranslate(0f, srcW.toFloat()); dstW = srcH; dstH = srcW }
            else -> {
                // For other angles, the rotated bounds decide both the shift and the canvas size.
                // A 100×100 image at 45° needs about 141.4 pixels each way, rounded up to 142×142.
                val rect = RectF(0f, 0f, srcW.toFloat(), srcH.toFloat())
                matrix.postRotate(normalizedRotation.toFloat())
                matrix.mapRect(rect)
                matrix.postTranslate(-rect.left, -rect.top)
                dstW = ceil(rect.width()).toInt().coerceAtLeast(1)
                dstH = ceil(rect.height()).toInt().coerceAtLeast(1)
            }
        }

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        when (mode) {
            ScanEnhanceMode.ORIGINAL -> Unit
            ScanEnhanceMode.ENHANCED -> {
                // Saturación ligera y más contraste para lectura de documentos.
                val cm = ColorMatrix()
                // Saturation is raised first. postConcat then applies contrast after it, so each
                // channel becomes 1.38·c − 30. For example, 128 becomes about 147, and 200 becomes
                // 246.
                cm.setSaturation(1.12f)
                val contrast = 1.38f
                val offset = -30f
                cm.postConcat(
                    ColorMatrix(
                        floatArrayOf(
                            contrast, 0f, 0f, 0f, offset,
                            0f, contrast, 0f, 0f, offset,
                            0f, 0f, contrast, 0f, offset,
                            0f, 0f, 0f, 1f, 0f
                        )
                    )
                )
                paint.colorFilter = ColorMatrixColorFilter(cm)
            }
            ScanEnhanceMode.BLACK_AND_WHITE -> {
                val cm = ColorMatrix()
                // Grayscale first, then 2.5·g − 195 per channel. Grays at or below 78 become
                // black, grays at or above 180 become white, and only the band in between keeps
                // shades.
                cm.setSaturation(0f)
                val contrast = 2.5f
                val offset = -195f
                cm.postConcat(
                    ColorMatrix(
                        floatArrayOf(
                            contrast, 0f, 0f, 0f, offset,
                            0f, contrast, 0f, 0f, offset,
                            0f, 0f, contrast, 0f, offset,
                            0f, 0f, 0f, 1f, 0f
                        )
                    )
                )
                paint.colorFilter = ColorMatrixColorFilter(cm)
            }
        }

        val output = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // The white fill shows in the corners left uncovered by non-right-angle rotations.
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(src, matrix, paint)
        return output
    }

    fun compressPdf(context: Context, uri: Uri): CarbonFileEntry {
        return compressPdfViaNativeOrFallback(context, uri) { input, output ->
            val resultJson = RustOfficeEngine.compressPdfLosslessJson(input, output, 2)
            val root = runCatching { JSONObject(resultJson) }.getOrElse { JSONObject() }
            root.optBoolean("ok", false)
        }
    }

    fun encryptPdf(context: Context, uri: Uri, password: String): CarbonFileEntry {
        // A blank password is rejected before any file is copied.
        if (password.isBlank()) error("Ingresa una contraseña válida")
        val resolved = resolveLocalPdfFile(context, uri) ?: error("No se pudo leer el PDF")
        val (source, shouldDeleteTemp) = resolved
        try {
            val output = allocateUniqueOutputFile(context, "PDF_Protegido", "pdf")
            // The same password is passed for both password parameters of the native call.
            val ok = RustOfficeEngine.encryptPdfFile(
                source.absolutePath,
                output.absolutePath,
                password,
                password
            )
            if (!ok || !output.isFile || output.length() <= 0L) {
                if (output.exists()) {
                    output.delete()
                }
                // The engine's last error text is shown when it is not blank, and a generic
                // message otherwise.
                error(RustOfficeEngine.getLastError().ifBlank { "No se pudo proteger el PDF con contraseña" })
            }
            return entryForFile(output, CarbonFormat.PDF)
        } finally {
            if (shouldDeleteTemp) {
                runCatching { source.delete() }
            }
        }
    }

    fun unlockPdfPermanently(context: Context, uri: Uri, password: String): CarbonFileEntry {
        val resolved = resolveLocalPdfFile(context, uri) ?: error("No se pudo leer el PDF")
        val (source, shouldDeleteTemp) = resolved
        try {
            val output = allocateUniqueOutputFile(context, "PDF_SinClave", "pdf")
            val result = RustOfficeEngine.decryptDocument(
                source.absolutePath,
                output.absolutePath,
                password
            )
            // A wrong password gets its own message. For other failures, any "ERR:" prefix is
            // stripped from the engine's result before it is shown.
            if (result == "WRONG_PASSWORD") {
                if (output.exists()) {
                    output.delete()
                }
                error("Contraseña incorrecta")
            }
            if (result != "OK" || !output.isFile || output.length() <= 0L) {
                if (output.exists()) {
                    output.delete()
                }
                error(result.removePrefix("ERR:").ifBlank { "No se pudo desbloquear el PDF" })
            }
            return entryForFile(output, CarbonFormat.PDF)
        } finally {
            if (shouldDeleteTemp) {
                runCatching { source.delete() }
            }
        }
    }

    fun compressPdfViaNativeOrFallback(
        context: Context,
        uri: Uri,
        nativeCompressor: ((String, String) -> Boolean)? = null
    ): CarbonFileEntry {
        // The native path is tried only when a compressor is supplied, the engine is loaded and
        // the Uri resolves to a file. Any failure there falls through to rasterizing.
        if (nativeCompressor != null && RustOfficeEngine.isAvailable) {
            val resolved = resolveLocalPdfFile(context, uri)
            if (resolved != null) {
                val (source, shouldDeleteTemp) = resolved
                try {
                    val output = allocateUniqueOutputFile(context, "PDF_Comprimido", "pdf")
                    // Exceptions thrown by the supplied compressor are treated as failure instead
                    // of propagating.
                    val nativeOk = runCatching {
                        nativeCompressor(source.absolutePath, output.absolutePath)
                    }.getOrDefault(false)
                    if (nativeOk && output.isFile && output.length() > 0L) {
                        return entryForFile(output, CarbonFormat.PDF)
                    }
                    if (output.exists()) {
                        output.delete()
                    }
                } finally {
                    if (shouldDeleteTemp) {
                        runCatching { source.delete() }
                    }
                }
            }
        }

        val doc = PdfDocument()
        try {
            openSeekablePfd(context, uri)?.use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    for (index in 0 until renderer.pageCount) {
                        renderer.openPage(index).use { page ->
                            val width = (page.width * 0.72f).toInt().coerceIn(320, 820)
                            val height = (page.height * 0.72f).toInt().coerceIn(320, 1160)
                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            try {
                                bitmap.eraseColor(Color.WHITE)
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                val pageInfo = PdfDocument.PageInfo.Builder(width, height, index + 1).create()
                                val pdfPage = doc.startPage(pageInfo)
                                pdfPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                                doc.finishPage(pdfPage)
                            } finally {
                                bitmap.recycle()
                            }
                        }
                    }
                }
            } ?: error("No se pudo abrir el PDF")
            return writePdfFile(context, doc, "PDF_Comprimido")
        } finally {
            doc.close()
        }
    }

    /**
     * Convierte el texto extraído de una página PDF en bloques estructurados para Word.
     */
    private fun appendExtractedPageBlocks(blocks: JSONArray, pageText: String, isFirstPage: Boolean): Boolean {
        // Turns each line into a list item, a heading, or part of a paragraph. The return value
        // tells pdfToDocx whether this page added any block.
        val normalized = pageText
            .replace("\r\n", "\n")
            .replace('\r', '\n')
        if (normalized.isBlank()) return false

        var hasBlocks = false
        var paragraphLines = StringBuilder()
        // True only for the document's first page until its first block is written. That first
        // block may become a level-1 heading; later headings are level 2.
        var isFirstBlock = isFirstPage

        fun flushParagraph() {
            val text = paragraphLines.toString().trim()
            paragraphLines = StringBuilder()
            if (text.isNotEmpty()) {
                blocks.put(
                    JSONObject()
                        .put("type", "paragraph")
                        .put("text", text)
                )
                hasBlocks = true
                isFirstBlock = false
            }
        }

        // Empty lines end the current paragraph. Bullet lines end it too and become level-0 list
        // blocks.
        normalized.split('\n').forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) {
                flushParagraph()
                return@forEach
            }

            val bulletText = stripBulletPrefix(line)
            if (bulletText != null) {
                flushParagraph()
                if (bulletText.isNotEmpty()) {
                    blocks.put(
                        JSONObject()
                            .put("type", "list")
                            .put("level", 0)
                            .put("text", bulletText)
                    )
                    hasBlocks = true
                    isFirstBlock = false
                }
                return@forEach
            }

            // A heading is recognised only at the start of a paragraph, so a short line inside
            // running text is not lifted out.
            if (paragraphLines.isEmpty() && looksLikeHeading(line, isFirstBlock)) {
                blocks.put(
                    JSONObject()
                        .put("type", "heading")
                        .put("level", if (isFirstBlock) 1 else 2)
                        .put("text", line)
                )
                hasBlocks = true
                isFirstBlock = false
                return@forEach
            }

            if (paragraphLines.isNotEmpty()) {
                // A line ending in letter-hyphen followed by a line starting in lowercase is
                // joined without the hyphen. For example, "docu-" and "mento" become "documento".
                // In every other case the lines are joined with a space.
                val endsHyphenated = paragraphLines.endsWith("-") &&
                    paragraphLines.length >= 2 &&
                    paragraphLines[paragraphLines.length - 2].isLetter()
                val nextStartsLower = line.firstOrNull()?.isLowerCase() == true
                if (endsHyphenated && nextStartsLower) {
                    paragraphLines.setLength(paragraphLines.length - 1)
                } else {
                    paragraphLines.append(' ')
                }
            }
            paragraphLines.append(line)

            val endsSentence = line.endsWith('.') ||
                line.endsWith('!') ||
                line.endsWith('?') ||
                line.endsWith(':')
            // A paragraph is closed early once it ends with . ! ? or : and holds at least 48
            // characters. This keeps long pages from collapsing into a single paragraph.
            if (endsSentence && paragraphLines.length >= 48) {
                flushParagraph()
            }
        }

        // Flushes whatever paragraph is left after the last line.
        flushParagraph()
        return hasBlocks
    }

    private fun stripBulletPrefix(line: String): String? {
        return when {
            line.startsWith("• ") -> line.substring(2).trim()
            // A bare "•" is accepted without a following space as long as text follows it. The
            // other markers need a space.
            line.startsWith("•") && line.length > 1 -> line.substring(1).trim()
            line.startsWith("▪ ") -> line.substring(2).trim()
            line.startsWith("· ") -> line.substring(2).trim()
            line.startsWith("- ") -> line.substring(2).trim()
            line.startsWith("* ") -> line.substring(2).trim()
            line.startsWith("– ") -> line.substring(2).trim()
            else -> null
        }
    }

    private fun looksLikeHeading(line: String, isFirstBlock: Boolean): Boolean {
        // Only lines of 2 to 85 characters that do not end in . , ; or : can be headings.
        if (line.length < 2 || line.length >= 86) return false
        val last = line.last()
        if (last == '.' || last == ',' || last == ';' || last == ':') return false

        // On the first block, any line that passes the length and punctuation checks is taken as
        // the title.
        if (isFirstBlock) return true

        val letters = line.count { it.isLetter() }
        if (letters >= 3) {
            val upper = line.count { it.isUpperCase() }
            // At least 80% uppercase among at least three letters counts as a heading. "ANEXO A"
            // has 6 of 6.
            if (upper.toFloat() / letters >= 0.80f) {
                return true
            }
        }

        val firstSpace = line.indexOf(' ')
        // A numbered prefix of 2 to 8 characters made of digits and dots, holding at least one
        // digit and followed by an uppercase word, also counts. For example, "2.1 Alcance"
        // qualifies, while "1 Alcance" does not because its prefix is a single character.
        if (firstSpace in 2..8) {
            val prefix = line.substring(0, firstSpace)
            if (prefix.all { it.isDigit() || it == '.' } && prefix.any { it.isDigit() }) {
                val rest = line.substring(firstSpace + 1).trimStart()
                return rest.isNotEmpty() && rest.first().isUpperCase()
            }
        }
        return false
    }

    private fun probeTextPageCount(path: String): Int {
        var count = 0
        for (index in 0 until MAX_PDF_TO_IMAGES_PAGES) {
            val text = RustOfficeEngine.extractPdfPageText(path, index)
            // Probing stops at the first empty page after page 0, and the count is the last page
            // that had text. If pages 0 and 1 have text and page 2 is empty, the result is 2.
            if (text.isEmpty() && index > 0) break
            if (text.isNotEmpty()) {
                count = index + 1
            }
        }
        // Never returns less than 1, so pdfToDocx still runs and can produce the placeholder
        // paragraph.
        return count.coerceAtLeast(1)
    }

    private fun resolveSafeBaseName(context: Context, uri: Uri, fallback: String): String {
        val displayName = runCatching {
            if (uri.scheme == "file") {
                File(uri.path.orEmpty()).name
            } else {
                // For content URIs, the display name comes from the first cursor row. Any failure
                // leaves the name empty, which leads to the fallback.
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    }
            }
        }.getOrNull().orEmpty()
        val base = displayName.substringBeforeLast('.')
        // Uses the same character filter as scansToPdf, but cuts the name to 48 characters.
        val sanitized = base.replace(Regex("[^A-Za-z0-9ÁÉÍÓÚáéíóúÑñ _-]"), "_").trim().take(48)
        return sanitized.ifBlank { fallback }
    }

    /**
     * Tries name.ext, then name_1.ext, name_2.ext and so on. This only picks an unused name; the
     * file itself is created later by the writer.
     */
    private fun allocateUniqueOutputFile(context: Context, baseName: String, extension: String): File {
        val baseDir = DeviceDocumentScanner.getPublicDocumentsDir(context)
        if (!baseDir.exists()) baseDir.mkdirs()
        var out = File(baseDir, "$baseName.$extension")
        var dedupe = 1
        while (out.exists()) {
            out = File(baseDir, "${baseName}_$dedupe.$extension")
            dedupe++
        }
        return out
    }

    private fun entryForFile(file: File, format: CarbonFormat): CarbonFileEntry {
        // Passes the file URI string, name, format, length, last-modified time and absolute path,
        // in that order. The length and time are read after the output is written.
        return CarbonFileEntry(
            Uri.fromFile(file).toString(),
            file.name,
            format,
            file.length(),
            file.lastModified(),
            file.absolutePath
        )
    }

    private fun resolveLocalPdfFile(context: Context, uri: Uri): Pair<File, Boolean>? {
        if (uri.scheme == "file") {
            val path = uri.path ?: return null
            val file = File(path)
            if (file.isFile && file.canRead() && file.length() > 0L) {
                return file to false
            }
        }
        // Everything else, including unreadable file paths, is copied into the cache. The true
        // flag makes the caller responsible for deleting the copy.
        val temp = File(context.cacheDir, "tmp_pdf_tool_${System.nanoTime()}.pdf")
        val copied = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(temp).use { output -> input.copyTo(output) }
            }
        }.getOrNull()
        return if (copied != null && temp.isFile && temp.length() > 0L) {
            temp to true
        } else {
            // A failed or empty copy is removed, and null is returned so callers can fall back or
            // raise an error.
            temp.delete()
            null
        }
    }

    private fun writePdfFile(context: Context, doc: PdfDocument, baseName: String): CarbonFileEntry {
        val output = allocateUniqueOutputFile(context, baseName, "pdf")
        // The PdfDocument must still be open here. Callers close it in their own finally blocks
        // only after this returns.
        FileOutputStream(output).use { fileOutputStream ->
            doc.writeTo(fileOutputStream)
        }
        return entryForFile(output, CarbonFormat.PDF)
    }

    /**
     * PdfRenderer needs a seekable descriptor. This method tries a direct file open, then the
     * content resolver's descriptor, and last a cache copy.
     */
    private fun openSeekablePfd(context: Context, uri: Uri): ParcelFileDescriptor? {
        if (uri.scheme == "file") {
            val file = File(uri.path ?: return null)
            return runCatching { ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) }.getOrNull()
        }

        val direct = runCatching { context.contentResolver.openFileDescriptor(uri, "r") }.getOrNull()
        if (direct != null) {
            return direct
        }

        // Sin descriptor directo: se copia el contenido a caché y se abre la copia.
        val tempFile = File(context.cacheDir, "tmp_pdf_${System.nanoTime()}.pdf")
        return runCatching {
            val stream = context.contentResolver.openInputStream(uri) ?: return null
            stream.use { input ->
                FileOutputStream(tempFile).use { output -> input.copyTo(output) }
            }
            ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
        }.getOrNull()
    }

    fun decodeScaledBitmap(context: Context, uri: Uri, maxDim: Int): Bitmap? {
        val limit = maxDim.coerceAtLeast(64)
        val orientation = readExifOrientation(context, uri)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the dimensions. If the stream fails or the data is not an
        // image, outWidth stays at -1 and the method returns null.
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
            }
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // Doubles the sample size until both sides fit within the limit. A 4000×3000 image with
        // limit 1600 goes 1 → 2 → 4 and decodes at about 1000×750. Limits below 64 are raised to
        // 64.
        while (bounds.outWidth / sample > limit || bounds.outHeight / sample > limit) {
            sample *= 2
        }
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, decodeOptions)
            }
        }.getOrNull() ?: return null

        // The orientation is read before decoding and applied afterwards, so rotated camera photos
        // arrive upright. The bitmap may then exceed the limit on neither side, since only whole
        // rotations or flips are applied.
        return applyExifOrientation(decoded, orientation)
    }

    private fun readExifOrientation(context: Context, uri: Uri): Int {
        return runCatching {
            val path = uri.path
            val exif = if (uri.scheme == "file" && !path.isNullOrBlank()) {
                ExifInterface(path)
            } else {
                context.contentResolver.openInputStream(uri)?.use { input -> ExifInterface(input) }
            }
            // A missing tag, an unreadable stream or any exception all count as
            // ORIENTATION_NORMAL.
            exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                ?: ExifInterface.ORIENTATION_NORMAL
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    }

    private fun applyExifOrientation(src: Bitmap, orientation: Int): Bitmap {
        if (src.isRecycled || src.width <= 0 || src.height <= 0) return src
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // TRANSPOSE and TRANSVERSE are a 90° or 270° rotation followed by a horizontal mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            else -> return src
        }
        return try {
            // The filtered copy replaces the input, and the input is recycled only when a new
            // bitmap was produced.
            val rotated = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
            if (rotated !== src) src.recycle()
            rotated
        } catch (e: OutOfMemoryError) {
            src
        }
    }
}
