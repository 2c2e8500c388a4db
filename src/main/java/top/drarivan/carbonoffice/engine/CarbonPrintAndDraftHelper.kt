/*
 * Prints a PDF file through the Android print framework and keeps per-document drafts, either text
 * or binary, in app-private storage. printPdfFile checks the file and builds a
 * PrintDocumentAdapter, then hands that adapter to PrintManager. The adapter's onWrite streams
 * either the whole PDF or a page subset into the print destination. The subset is chosen by
 * resolveRequestedZeroBasedPages and cut out by RustOfficeEngine. All draft helpers share one
 * naming scheme: files in the carbon_drafts folder, named from the editor key plus a truncated
 * SHA-256 of the editor key and document id. So save, load or find, and clear for the same pair
 * always reach the same file. A draft older than seven days is deleted when it is read.
 */
package top.drarivan.carbonoffice.engine

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Impresión PDF vía PrintManager (adapter con rangos) + helpers de borradores por documento.
 * Si se pasan rangos explícitos distintos a "todas las páginas", generamos un PDF temporal con el motor Rust seleccionando
 * únicamente esas páginas antes de mandar a imprimir (si falla, fallback al archivo entero). Esto da impresión “sin archivo intermedio”
 * desde el punto de vista del usuario (no pide guardar nada).
 */
object CarbonPrintAndDraftHelper {
    /**
     * When deleteAfterPrint is true, the source file is removed in two cases: when the print
     * framework calls onFinish, or when opening the print job throws. Callers can therefore pass a
     * throwaway file and leave its cleanup to this method.
     */
    fun printPdfFile(activity: Activity, pdfFile: File, jobName: String, deleteAfterPrint: Boolean = false) {
        // A missing, non-regular or zero-length file is rejected with a toast before any print
        // service is touched.
        if (!pdfFile.isFile || pdfFile.length() <= 0L) {
            Toast.makeText(activity, "No hay archivo PDF listo para imprimir", Toast.LENGTH_SHORT).show()
            return
        }
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager

        if (printManager == null) {
            Toast.makeText(activity, "Servicio de impresión no disponible", Toast.LENGTH_SHORT).show()
            return
        }

        // A blank job name falls back to the file name without its extension, and the result is
        // cut to 64 characters. This one value names both the print job and the document reported
        // in onLayout.
        val jobNameSafe = jobName.ifBlank { pdfFile.nameWithoutExtension }.take(64)
        val adapter = object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback,
                extras: Bundle?,
            ) {
                if (cancellationSignal?.isCanceled == true) {
                    callback.onLayoutCancelled()
                    return
                }
                // The page count is reported as unknown because the adapter never parses the PDF.
                // The print framework works the pages out from the bytes that onWrite produces.
                val info = PrintDocumentInfo.Builder("$jobNameSafe.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build()
                // Passing true marks the layout as changed, so the framework calls onWrite again
                // after every layout pass.
                callback.onLayoutFinished(info, true)
            }

            override fun onWrite(
                pages: Array<out PageRange>?,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback,
            ) {
                if (cancellationSignal?.isCanceled == true) {
                    callback.onWriteCancelled()
                    return
                }
                // Prioridad: extracción lossless de las páginas pedidas con el motor Rust.
                // Fallback: se escribe el archivo entero.
                var tempTargetFile: File? = null
                try {
                    var fileToWrite = pdfFile
                    // Returns null when the request is all pages, unbounded, or empty. In those
                    // cases the whole file is sent.
                    val requestedPagesZeroBased = resolveRequestedZeroBasedPages(pages)
                    if (!requestedPagesZeroBased.isNullOrEmpty() && RustOfficeEngine.isAvailable) {
                        // The timestamped cache name keeps concurrent or repeated writes from
                        // sharing one subset file.
                        val tmp = File(activity.cacheDir, "print_subset_${System.currentTimeMillis()}.pdf")
                        val ok = RustOfficeEngine.extractReorderPdfPagesLossless(
                            pdfFile.absolutePath,
                            tmp.absolutePath,
                            requestedPagesZeroBased.joinToString(","),
                        )
                        // Both a false result and an empty or missing output file count as
                        // failure. The half-written subset is removed, and fileToWrite stays on
                        // the original PDF.
                        if (ok && tmp.isFile && tmp.length() > 0L) {
                            tempTargetFile = tmp
                            fileToWrite = tmp
                        } else {
                            runCatching { tmp.delete() }
                        }
                    }

                    // Copies in 16 KiB chunks and checks for cancellation before each read. A
                    // cancelled job therefore stops mid-copy, and the finally block below still
                    // runs.
                    FileInputStream(fileToWrite).use { input ->
                        FileOutputStream(destination.fileDescriptor).use { output ->
                            val buffer = ByteArray(16 * 1024)
                            while (true) {
                                if (cancellationSignal?.isCanceled == true) {
                                    callback.onWriteCancelled()
                                    return
                                }
                                val read = input.read(buffer)
                                if (read <= 0) break
                                output.write(buffer, 0, read)
                            }
                            output.flush()
                        }
                    }
                    // Si generamos un archivo temporal, significa que solicitamos rangos específicos y notificamos los rangos originales;
                    // si imprimimos el archivo entero, notificamos todas las páginas.
                    callback.onWriteFinished(if (tempTargetFile != null && !pages.isNullOrEmpty()) pages else arrayOf(PageRange.ALL_PAGES))
                } catch (t: Throwable) {
                    // Any exception, including an I/O error on the destination descriptor, is
                    // reported to the framework as a write failure instead of escaping the
                    // callback.
                    callback.onWriteFailed(t.message ?: "Error al escribir documento de impresión")
                } finally {
                    // The subset file is deleted only after its bytes have been copied into the
                    // destination. This holds on success, on cancellation and on failure.
                    tempTargetFile?.let { runCatching { it.delete() } }
                }
            }

            override fun onFinish() {
                // Runs once the print job is done with the adapter, so the source file is not
                // deleted while onWrite may still need it.
                if (deleteAfterPrint) runCatching { pdfFile.delete() }
            }
        }


        // If print throws, the adapter's onFinish never runs. That is why the deleteAfterPrint
        // cleanup is repeated here.
        runCatching {
            printManager.print(jobNameSafe, adapter, PrintAttributes.Builder().build())
        }.onFailure { e ->
            if (deleteAfterPrint) runCatching { pdfFile.delete() }
            Toast.makeText(activity, e.message ?: "No se pudo abrir la cola de impresión", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Convierte los rangos del framework Android (0-based inclusivo) a índices 0-based sin duplicados, en el orden pedido.
     * Devuelve null si hay rangos no acotados o equivalentes a "todas las páginas".
     */
    private fun resolveRequestedZeroBasedPages(pages: Array<out PageRange>?): List<Int>? {
        // A null or empty array, any ALL_PAGES entry, or any range ending at Int.MAX_VALUE means
        // the whole document, and yields null.
        if (pages.isNullOrEmpty()) return null
        if (pages.any { it == PageRange.ALL_PAGES || it.end == Int.MAX_VALUE }) return null
        val out = ArrayList<Int>()
        // Límite de páginas por rango.
        val maxPerRange = 2000
        // Ranges are expanded in the order given, and pages already seen are skipped. For example,
        // [2-4] followed by [3-5] gives 2,3,4,5. Starts below zero are raised to 0.
        for (r in pages) {
            val start = r.start.coerceAtLeast(0)
            // The end is kept at or after the start and capped at start + 2000. So a single range
            // adds at most 2001 pages.
            val end = r.end.coerceAtLeast(start).coerceAtMost(start + maxPerRange)
            for (p in start..end) {
                if (!out.contains(p)) out.add(p)
            }
        }
        return out.takeIf { it.isNotEmpty() }
    }

    // --- Borradores ---

    private fun draftKeyHash(editorKey: String, docId: String): String {
        // Hashes "editorKey::docId" and keeps the first 12 digest bytes as 24 lowercase hex
        // characters. The same pair always maps to the same name, and the raw docId never appears
        // in a file name.
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = "$editorKey::$docId".toByteArray(Charsets.UTF_8)
        return md.digest(bytes).take(12).joinToString("") { "%02x".format(it) }
    }

    /**
     * The folder lives under the app's private filesDir and is created on first use by any draft
     * call.
     */
    private fun draftsDir(context: Context): File =
        File(context.filesDir, DRAFTS_DIR).apply { if (!exists()) mkdirs() }


    /**
     * Returns false for a blank docId or a blank payload, and also when any file step throws.
     * Otherwise it returns the rename result.
     */
    fun saveDraftText(context: Context, editorKey: String, docId: String, payload: String): Boolean {
        if (docId.isBlank() || payload.isBlank()) return false
        return runCatching {
            val dir = draftsDir(context)
            val h = draftKeyHash(editorKey, docId)
            // Writes a .tmp file first and only then replaces the .draft file. This way an
            // existing draft is never emptied by a failed write of the new text.
            val tmp = File(dir, "${editorKey}_$h.tmp")
            val dest = File(dir, "${editorKey}_$h.draft")
            tmp.writeText(payload, Charsets.UTF_8)
            if (dest.exists()) dest.delete()
            tmp.renameTo(dest)
        }.getOrDefault(false)
    }

    /**
     * Returns the draft text paired with its last-modified time in milliseconds. Returns null for
     * a blank docId, a missing or empty file, an expired draft or a read error.
     */
    fun loadDraftText(context: Context, editorKey: String, docId: String): Pair<String, Long>? {
        if (docId.isBlank()) return null
        return runCatching {
            val f = File(draftsDir(context), "${editorKey}_${draftKeyHash(editorKey, docId)}.draft")
            if (!f.isFile || f.length() <= 0L) return null
            // The age is measured from the file's last-modified time. A draft older than
            // MAX_DRAFT_AGE_MS is deleted here instead of being returned.
            if (System.currentTimeMillis() - f.lastModified() > MAX_DRAFT_AGE_MS) {
                f.delete()
                return null
            }
            f.readText(Charsets.UTF_8) to f.lastModified()
        }.getOrNull()
    }

    /**
     * Removes only the text .draft file for the pair. A binary draft is cleared separately through
     * clearDraftBinary.
     */
    fun clearDraftText(context: Context, editorKey: String, docId: String) {
        if (docId.isBlank()) return
        runCatching {
            val f = File(draftsDir(context), "${editorKey}_${draftKeyHash(editorKey, docId)}.draft")
            if (f.exists()) f.delete()
        }
    }

    /**
     * Guarda una copia binaria de [srcFile] como borrador del documento.
     */
    fun saveDraftBinaryCopy(context: Context, editorKey: String, docId: String, srcFile: File, ext: String): Boolean {
        // Refuses a blank docId and a source that is missing, not a regular file or empty.
        if (docId.isBlank() || !srcFile.isFile || srcFile.length() <= 0L) return false
        return runCatching {
            val dir = draftsDir(context)
            val h = draftKeyHash(editorKey, docId)
            // The extension is trimmed and becomes "bin" when blank. findDraftBinaryFile and
            // clearDraftBinary compute it the same way, so the three calls agree on the file name.
            val cleanExt = ext.trim().trimStart(*charArrayOf()).ifBlank { "bin" }
            val tmp = File(dir, "${editorKey}_$h.$cleanExt.tmp")
            val dest = File(dir, "${editorKey}_$h.$cleanExt")
            // Copies into the .tmp name first, so the existing draft survives if the copy fails.
            // It is then replaced by delete and rename.
            srcFile.copyTo(tmp, overwrite = true)
            if (dest.exists()) dest.delete()
            tmp.renameTo(dest)
        }.getOrDefault(false)
    }

    /**
     * Returns the draft file itself rather than its contents. Callers read it directly. The same
     * expiry rule as loadDraftText deletes stale copies.
     */
    fun findDraftBinaryFile(context: Context, editorKey: String, docId: String, ext: String): File? {
        if (docId.isBlank()) return null
        return runCatching {
            val cleanExt = ext.trim().trimStart(*charArrayOf()).ifBlank { "bin" }
            val f = File(draftsDir(context), "${editorKey}_${draftKeyHash(editorKey, docId)}.$cleanExt")
            if (!f.isFile || f.length() <= 0L) return null
            if (System.currentTimeMillis() - f.lastModified() > MAX_DRAFT_AGE_MS) {
                f.delete()
                return null
            }
            f
        }.getOrNull()
    }

    /**
     * Each extension is a separate draft slot, so clearing one extension leaves drafts saved under
     * other extensions in place.
     */
    fun clearDraftBinary(context: Context, editorKey: String, docId: String, ext: String) {
        if (docId.isBlank()) return
        runCatching {
            val cleanExt = ext.trim().trimStart(*charArrayOf()).ifBlank { "bin" }
            val f = File(draftsDir(context), "${editorKey}_${draftKeyHash(editorKey, docId)}.$cleanExt")
            if (f.exists()) f.delete()
        }
    }

    private const val DRAFTS_DIR = "carbon_drafts"
    /**
     * Seven days expressed in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private const val MAX_DRAFT_AGE_MS = 7L * 24 * 60 * 60 * 1000
}
