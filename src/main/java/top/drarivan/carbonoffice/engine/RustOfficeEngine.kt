/*
 * Wraps a native office library behind one Kotlin object. Initialization loads the library once
 * and records the outcome in isAvailable, and each public method checks that flag and its own
 * arguments before calling the matching private external function. Native results arrive as ints,
 * longs or JSON strings: some methods parse the JSON with org.json into the nested data classes,
 * and others pass the string straight through. Any Throwable from a native call is caught in the
 * wrapper and turned into that method's fixed fallback value, so callers test return values
 * instead of handling exceptions. Presentations, Word documents and workbooks are used through
 * long handles from their open methods, where 0 means failure and every handle-taking method
 * returns its fallback for 0. PDF and most editing calls work on file paths instead, reading one
 * path and often writing a separate output path.
 */
package top.drarivan.carbonoffice.engine

import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Puente Kotlin → libcarbonoffice_engine.so (motor Rust).
 */
object RustOfficeEngine {

    /**
     * Maps a persisted preference string (prefValue) to an engine choice; label and summary are
     * user-facing text, and declaration order matters because fromPref scans entries front to
     * back.
     */
    enum class EngineMode(val prefValue: String, val label: String, val summary: String) {
        AUTO("auto", "Automático", "Rust V2 con respaldo clásico"),
        RUST_PREFERRED("rust", "Rust V2", "Motor nuevo; si falla, usa el clásico"),
        CLASSIC("classic", "Clásico", "Motor anterior (liboffice.so)");

        companion object {
            /**
             * Matching is exact and case-sensitive, and null or any unknown value falls back to
             * AUTO. For example, "rust" gives RUST_PREFERRED, but "Rust" or null gives AUTO.
             */
            fun fromPref(value: String?): EngineMode =
                entries.firstOrNull { it.prefValue == value } ?: AUTO
        }
    }

    @Volatile
    var isAvailable: Boolean = false
        private set

    /**
     * Empty when the library loaded; otherwise it holds the load failure text that the unavailable
     * branches of several methods embed in their messages.
     */
    @Volatile
    private var loadError: String = ""

    /**
     * Runs once, when the object is first accessed. Throwable is caught rather than Exception
     * because System.loadLibrary reports a missing or incompatible library with
     * UnsatisfiedLinkError, which is an Error.
     */
    init {
        loadError = ""
        isAvailable = try {
            System.loadLibrary("carbonoffice_engine")
            true
        } catch (t: Throwable) {
            // The throwable's message can be null, so the exception's simple class name is used
            // instead to keep the recorded reason non-empty.
            loadError = t.message ?: t.javaClass.simpleName
            false
        }
    }

    /**
     * Returns the raw recorded reason, so an empty string here means the library loaded.
     */
    fun lastLoadError(): String = loadError

    /**
     * Has three distinct outcomes: the native version text, the literal "error" if the native call
     * throws, or "unavailable (...)" carrying the load failure when the library never loaded.
     */
    fun engineVersion(): String =
        if (isAvailable) runCatching { nativeEngineVersion() }.getOrDefault("error")
        else "unavailable ($loadError)"

    /**
     * When loaded, returns whatever the native side reports, or "" if that call throws; when not
     * loaded, it returns a message built from loadError instead.
     */
    fun getLastError(): String =
        if (isAvailable) runCatching { nativeGetLastError() }.getOrDefault("")
        else "libcarbonoffice_engine not loaded: $loadError"

    /**
     * Returns 0 both when the library is missing and when the native call throws, so a 0 result
     * cannot be told apart from a genuine native 0.
     */
    fun setCustomFontsDir(dirPath: String): Int {
        if (!isAvailable) return 0
        return runCatching { nativeSetCustomFontsDir(dirPath) }.getOrDefault(0)
    }

    /**
     * A failure on any path yields supported = false, with reason holding the explanation and the
     * numeric fields zeroed.
     */
    data class PreflightResult(
        val supported: Boolean,
        val kind: String,
        val slides: Int,
        val widthEmu: Long,
        val heightEmu: Long,
        val reason: String
    )

    /**
     * Nothing is thrown to the caller: guard failures, a JSON parse error and a native exception
     * all come back as an unsupported result.
     */
    fun preflight(path: String): PreflightResult {
        /**
         * Availability is checked before the path, so a missing library wins over a blank path
         * when choosing the reason text.
         */
        if (!isAvailable || path.isBlank()) {
            return PreflightResult(
                supported = false,
                kind = "",
                slides = 0,
                widthEmu = 0L,
                heightEmu = 0L,
                reason = if (!isAvailable) "libcarbonoffice_engine not loaded: $loadError" else "empty path"
            )
        }
        return try {
            // The JSONObject constructor throws JSONException on non-JSON text, which the catch
            // below turns into a result. Missing keys do not throw, because each opt* call
            // supplies a default.
            val json = JSONObject(nativePreflight(path))
            PreflightResult(
                supported = json.optBoolean("supported", false),
                kind = json.optString("kind", ""),
                slides = json.optInt("slides", 0),
                widthEmu = json.optLong("widthEmu", 0L),
                heightEmu = json.optLong("heightEmu", 0L),
                reason = json.optString("reason", "")
            )
        } catch (t: Throwable) {
            // Uses the exception message as the reason, or "preflight exception" when the message
            // is null.
            PreflightResult(false, "", 0, 0L, 0L, t.message ?: "preflight exception")
        }
    }

    /**
     * Built only by getDocumentInfo, which guarantees slideCount > 0 and aspectRatio within [0.4,
     * 3.5]; titles may hold fewer entries than slideCount.
     */
    data class DocumentInfo(
        val slideCount: Int,
        val widthEmu: Long,
        val heightEmu: Long,
        val aspectRatio: Double,
        val loadTimeMs: Long,
        val titles: List<String>
    )

    /**
     * Returns the native handle, or 0 on a guard failure or exception. Because 0 is also the value
     * every handle method rejects, an unchecked failed open degrades into fallback results rather
     * than native calls.
     */
    fun openDocument(path: String): Long {
        if (!isAvailable || path.isBlank()) return 0L
        return try {
            nativeOpenDocument(path)
        } catch (_: Throwable) {
            0L
        }
    }

    /**
     * Keeps no record of which handles are open, so tracking handle lifetime (one close per
     * successful open) is left to the caller. Errors during close are swallowed.
     */
    fun closeDocument(handle: Long) {
        if (!isAvailable || handle == 0L) return
        try {
            nativeCloseDocument(handle)
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns null on any failure and also when the reported slide count is zero or negative, so
     * an empty presentation looks the same as an unreadable one.
     */
    fun getDocumentInfo(handle: Long): DocumentInfo? {
        if (!isAvailable || handle == 0L) return null
        return try {
            val json = JSONObject(nativeGetDocumentInfoJson(handle))
            val slides = json.optInt("slideCount", 0)
            // This return exits getDocumentInfo itself, not just the try expression.
            if (slides <= 0) return null
            // A missing "titles" array becomes an empty list instead of null, so titles can be
            // shorter than slideCount and callers must bounds-check it.
            val titlesArr = json.optJSONArray("titles") ?: JSONArray()
            val titles = ArrayList<String>(titlesArr.length())
            for (i in 0 until titlesArr.length()) {
                // optString returns the fallback for missing or JSON-null entries and converts
                // other values to text. For example, a null at index 0 becomes "Diapositiva 1".
                titles.add(titlesArr.optString(i, "Diapositiva ${i + 1}"))
            }
            // The width and height fallbacks have the same ratio as the aspect fallback (9144000 /
            // 5143500 ≈ 1.778 = 16/9). The aspect ratio is clamped, so a reported 5.0 becomes 3.5
            // and 0.1 becomes 0.4.
            DocumentInfo(
                slideCount = slides,
                widthEmu = json.optLong("widthEmu", 9_144_000L),
                heightEmu = json.optLong("heightEmu", 5_143_500L),
                aspectRatio = json.optDouble("aspectRatio", 16.0 / 9.0).coerceIn(0.4, 3.5),
                loadTimeMs = json.optLong("loadTimeMs", 0L),
                titles = titles
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * slideIndex goes to native unchecked. "" is returned both for failure and for a slide with no
     * notes.
     */
    fun getSlideNotes(handle: Long, slideIndex: Int): String {
        if (!isAvailable || handle == 0L) return ""
        return try {
            nativeGetSlideNotes(handle, slideIndex)
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Like getSlideNotes: slideIndex is not validated here, and an empty result does not tell a
     * text-free slide from a failed call.
     */
    fun getSlideText(handle: Long, slideIndex: Int): String {
        if (!isAvailable || handle == 0L) return ""
        return try {
            nativeGetSlideText(handle, slideIndex)
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * One match from searchSlides; fields missing in the native JSON default to slide 0 and empty
     * strings.
     */
    data class SearchHit(val slideIndex: Int, val title: String, val snippet: String)

    /**
     * One match from searchPdf; a missing pageIndex defaults to 0, so a hit on page 0 cannot be
     * told apart from one with no index.
     */
    data class PdfSearchHit(val pageIndex: Int, val snippet: String)

    /** Búsqueda full-text en todas las diapositivas (motor V2). */
    fun searchSlides(handle: Long, query: String): List<SearchHit> {
        /**
         * A blank query short-circuits without a native call.
         */
        if (!isAvailable || handle == 0L || query.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(nativeSearchSlides(handle, query))
            val out = ArrayList<SearchHit>(arr.length())
            for (i in 0 until arr.length()) {
                // Elements that are not JSON objects are skipped, so the list can be shorter than
                // the native array, whose length only sizes the buffer.
                val o = arr.optJSONObject(i) ?: continue
                out.add(SearchHit(
                    o.optInt("slideIndex", 0),
                    o.optString("title", ""),
                    o.optString("snippet", "")
                ))
            }
            out
        } catch (_: Throwable) {
            // A parse failure discards every hit, including those already collected before the
            // error.
            emptyList()
        }
    }

    /** Renderiza una diapositiva en [bitmap]. -100 si no hay motor/handle, -101 si el motor falla. */
    fun renderSlideToBitmap(handle: Long, slideIndex: Int, bitmap: Bitmap): Int {
        // On success the native return code is passed through unchanged. slideIndex is not checked
        // here, unlike in the filtered variant below.
        if (!isAvailable || handle == 0L) return -100
        return try {
            nativeRenderSlideToBitmap(handle, slideIndex, bitmap)
        } catch (_: Throwable) { -101 }
    }

    /** Renderiza una diapositiva omitiendo los objetos cuyos nvId van en [hiddenNvIdsCsv]. */
    fun renderSlideFilteredToBitmap(handle: Long, slideIndex: Int, hiddenNvIdsCsv: String, bitmap: Bitmap): Boolean {
        // A negative slideIndex is rejected before the native call. The native int collapses to a
        // Boolean where any value >= 0, including 0, counts as success.
        if (!isAvailable || handle == 0L || slideIndex < 0) return false
        return try {
            nativeRenderSlideFilteredToBitmap(handle, slideIndex, hiddenNvIdsCsv, bitmap) >= 0
        } catch (_: Throwable) { false }
    }

    /**
     * Works from the file path rather than a handle, so each call hands the native side the path
     * afresh.
     */
    fun searchPdf(path: String, query: String): List<PdfSearchHit> {
        if (!isAvailable || path.isBlank() || query.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(nativePdfSearch(path, query))
            val out = ArrayList<PdfSearchHit>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    PdfSearchHit(
                        pageIndex = o.optInt("pageIndex", 0),
                        snippet = o.optString("snippet", "")
                    )
                )
            }
            out
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Unlike the links and word-box extractors, a negative pageIndex is not rejected here and
     * reaches native as given.
     */
    fun extractPdfPageText(path: String, pageIndex: Int): String {
        if (!isAvailable || path.isBlank()) return ""
        return try {
            nativePdfPageText(path, pageIndex)
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * The "[]" fallback is a valid empty JSON array, so callers can parse the result without
     * checking for failure first.
     */
    fun extractPdfOutlinesJson(path: String): String {
        if (!isAvailable || path.isBlank()) return "[]"
        return try {
            nativePdfOutlinesJson(path)
        } catch (_: Throwable) {
            "[]"
        }
    }

    /**
     * Guards and fallback mirror the word-box extractor below: a blank path or negative page gives
     * "[]" without calling native.
     */
    fun extractPdfPageLinksJson(path: String, pageIndex: Int): String {
        if (!isAvailable || path.isBlank() || pageIndex < 0) return "[]"
        return try {
            nativePdfPageLinksJson(path, pageIndex)
        } catch (_: Throwable) {
            "[]"
        }
    }

    fun extractPdfPageWordBoxesJson(path: String, pageIndex: Int): String {
        if (!isAvailable || path.isBlank() || pageIndex < 0) return "[]"
        return try {
            nativePdfPageWordBoxesJson(path, pageIndex)
        } catch (_: Throwable) {
            "[]"
        }
    }

    /**
     * Returns native JSON text untouched; failure reads as "[]", the same as a form with no
     * fields.
     */
    fun extractPdfAcroFormFieldsJson(path: String): String {
        if (!isAvailable || path.isBlank()) return "[]"
        return try {
            nativePdfAcroFormFieldsJson(path)
        } catch (_: Throwable) {
            "[]"
        }
    }

    /**
     * Blank values JSON is rejected before native. Success requires a native return of exactly 1,
     * so any other code, including other positive values, counts as failure.
     */
    fun fillPdfAcroFormIncremental(inputPath: String, outputPath: String, valuesJson: String): Boolean {
        if (!isAvailable || inputPath.isBlank() || outputPath.isBlank() || valuesJson.isBlank()) return false
        return try {
            nativePdfFillAcroFormIncremental(inputPath, outputPath, valuesJson) == 1
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Same contract as the form fill: all three strings must be non-blank, and only a native 1
     * means success.
     */
    fun appendPdfAnnotationsIncremental(inputPath: String, outputPath: String, annotsJson: String): Boolean {
        if (!isAvailable || inputPath.isBlank() || outputPath.isBlank() || annotsJson.isBlank()) return false
        return try {
            nativePdfAppendAnnotationsIncremental(inputPath, outputPath, annotsJson) == 1
        } catch (_: Throwable) {
            false
        }
    }

    /** Descifra un documento protegido con [password] y lo escribe en [outPath]. Errores con prefijo "ERR:". */
    fun decryptDocument(inPath: String, outPath: String, password: String): String {
        // Availability is checked before paths, and the password is not checked at all, so an
        // empty password still reaches native. A thrown exception without a message becomes
        // "ERR:exception".
        if (!isAvailable) return "ERR:motor no cargado"
        if (inPath.isBlank() || outPath.isBlank()) return "ERR:ruta vacía"
        return try {
            nativeDecryptDocument(inPath, outPath, password)
        } catch (t: Throwable) {
            "ERR:${t.message ?: "exception"}"
        }
    }

    /** Capa lienzo PPTX: objetos de la diapositiva y su tamaño en EMU (JSON). */
    fun getPptxSlideCanvasObjectsJson(path: String, slideIndex: Int): String {
        // The fallback describes an empty slide with a 4:3 size (9144000 / 6858000), which differs
        // from the 16:9 default used by getDocumentInfo. The result has the same shape whether the
        // call succeeded or not.
        if (!isAvailable || path.isBlank() || slideIndex < 0) {
            return "{\"slideWidthEmu\":9144000,\"slideHeightEmu\":6858000,\"objects\":[]}"
        }
        return try {
            nativePptxGetSlideCanvasObjectsJson(path, slideIndex)
        } catch (_: Throwable) {
            "{\"slideWidthEmu\":9144000,\"slideHeightEmu\":6858000,\"objects\":[]}"
        }
    }

    /** Mueve/escala/rota un objeto del PPTX y escribe el resultado en [outPath]. */
    fun patchPptxObjectTransform(
        path: String,
        outPath: String,
        slideIndex: Int,
        nvId: String,
        xEmu: Long,
        yEmu: Long,
        cxEmu: Long,
        cyEmu: Long,
        rot60k: Int = 0
    ): Boolean {
        // The coordinates and rot60k are passed unvalidated; rot60k defaults to 0. Only a native
        // return of exactly 1 is success.
        if (!isAvailable || path.isBlank() || outPath.isBlank() || slideIndex < 0 || nvId.isBlank()) return false
        return try {
            nativePptxPatchObjectTransform(path, outPath, slideIndex, nvId, xEmu, yEmu, cxEmu, cyEmu, rot60k) == 1
        } catch (_: Throwable) { false }
    }

    /** Añade una autoforma [preset] con relleno [fillHex] y texto. Devuelve "" si falla. */
    fun addPptxShape(path: String, outPath: String, slideIndex: Int, preset: String,
                     xEmu: Long, yEmu: Long, cxEmu: Long, cyEmu: Long, fillHex: String, text: String): String {
        // preset, fillHex and text are not validated here. The returned string comes straight from
        // native, and "" is the only failure signal the wrapper adds.
        if (!isAvailable || path.isBlank() || outPath.isBlank() || slideIndex < 0) return ""
        return try {
            nativePptxAddShape(path, outPath, slideIndex, preset, xEmu, yEmu, cxEmu, cyEmu, fillHex, text)
        } catch (_: Throwable) { "" }
    }

    /** Inserta la imagen de [imagePath] en la diapositiva. Devuelve "" si falla. */
    fun addPptxImage(path: String, outPath: String, slideIndex: Int, imagePath: String,
                     xEmu: Long, yEmu: Long, cxEmu: Long, cyEmu: Long): String {
        // Also requires a non-blank imagePath. Coordinates reach native unvalidated.
        if (!isAvailable || path.isBlank() || outPath.isBlank() || imagePath.isBlank() || slideIndex < 0) return ""
        return try {
            nativePptxAddImage(path, outPath, slideIndex, imagePath, xEmu, yEmu, cxEmu, cyEmu)
        } catch (_: Throwable) { "" }
    }

    /** Elimina un objeto de la diapositiva del PPTX y escribe el resultado en [outPath]. */
    fun deletePptxObject(path: String, outPath: String, slideIndex: Int, nvId: String): Boolean {
        // Removes by nvId, the same identifier used by the transform and animation calls. Only a
        // native 1 counts as success.
        if (!isAvailable || path.isBlank() || outPath.isBlank() || slideIndex < 0 || nvId.isBlank()) return false
        return try {
            nativePptxDeleteObject(path, outPath, slideIndex, nvId) == 1
        } catch (_: Throwable) { false }
    }

    /** Transiciones de diapositiva y animaciones de objetos (JSON). */
    fun getPptxTransitionsAndAnimationsJson(path: String): String {
        // The fallback {"slides":[]} matches the success shape with no entries, so failure reads
        // as a deck without transitions.
        if (!isAvailable || path.isBlank()) return "{\"slides\":[]}"
        return try { nativePptxGetTransitionsAndAnimationsJson(path) } catch (_: Throwable) { "{\"slides\":[]}" }
    }

    /** Establece la transición de una diapositiva (o de todas con [applyAll]). */
    fun setPptxSlideTransition(path: String, outPath: String, slideIndex: Int, transitionType: String, durMs: Int, applyAll: Boolean): Boolean {
        if (!isAvailable || path.isBlank() || outPath.isBlank()) return false
        // With applyAll true the slideIndex is not checked and is passed as given, so a negative
        // index is allowed only in that case.
        if (!applyAll && slideIndex < 0) return false
        return try {
            nativePptxSetSlideTransition(path, outPath, slideIndex, transitionType, durMs, applyAll) == 1
        } catch (_: Throwable) { false }
    }

    /** Establece la animación [effect] de un objeto por NV_ID. */
    fun setPptxObjectAnimation(path: String, outPath: String, slideIndex: Int, nvId: String, effect: String, durMs: Int): Boolean {
        // effect and durMs are passed unvalidated. Success requires a native 1.
        if (!isAvailable || path.isBlank() || outPath.isBlank() || slideIndex < 0 || nvId.isBlank()) return false
        return try {
            nativePptxSetObjectAnimation(path, outPath, slideIndex, nvId, effect, durMs) == 1
        } catch (_: Throwable) { false }
    }

    /** Color de fondo de diapositiva. [applyAll] aplica a todas las diapositivas. */
    fun setPptxSlideBackground(path: String, outPath: String, slideIndex: Int, hexColor: String, applyAll: Boolean): Boolean {
        if (!isAvailable || path.isBlank() || outPath.isBlank()) return false
        // Same index rule as setPptxSlideTransition: a negative slideIndex is accepted only when
        // applyAll is true. hexColor is not validated.
        if (!applyAll && slideIndex < 0) return false
        return try {
            nativePptxSetSlideBackground(path, outPath, slideIndex, hexColor, applyAll) == 1
        } catch (_: Throwable) { false }
    }

    /** Inspección de las firmas del PDF (JSON). */
    fun inspectPdfSignaturesJson(path: String): String {
        // The fallback reports signatureCount 0, so a failed inspection looks like an unsigned
        // file.
        if (!isAvailable || path.isBlank()) return "{\"signatureCount\":0,\"signatures\":[]}"
        return try {
            nativePdfInspectSignaturesJson(path)
        } catch (_: Throwable) {
            "{\"signatureCount\":0,\"signatures\":[]}"
        }
    }

    /** Rota una página [deltaDeg] grados (incremental). Devuelve -1 si falla. */
    fun rotatePdfPageIncremental(inPath: String, outPath: String, pageIndex: Int, deltaDeg: Int): Int {
        // Returns the native int unchanged. -1 marks both a guard failure and a thrown exception,
        // and deltaDeg is not validated.
        if (!isAvailable || inPath.isBlank() || outPath.isBlank() || pageIndex < 0) return -1
        return try { nativePdfRotatePageIncremental(inPath, outPath, pageIndex, deltaDeg) } catch (_: Throwable) { -1 }
    }

    /** Fusiona varios PDFs sin pérdida (rutas unidas por salto de línea). */
    fun mergePdfsLossless(inputPaths: List<String>, outPath: String): Boolean {
        if (!isAvailable || inputPaths.isEmpty() || outPath.isBlank()) return false
        // Each path is trimmed and blank entries are dropped before joining with newlines. For
        // example, [" a.pdf ", "", "b.pdf"] becomes "a.pdf\nb.pdf". A single remaining path is
        // still sent.
        val joined = inputPaths.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        // A list made only of blank paths joins to "" and fails here without calling native.
        if (joined.isEmpty()) return false
        return try { nativePdfMergeLossless(joined, outPath) == 1 } catch (_: Throwable) { false }
    }

    /** Extrae/reordena páginas (índices 0-based en CSV) sin pérdida. */
    fun extractReorderPdfPagesLossless(inPath: String, outPath: String, zeroBasedPagesCsv: String): Boolean {
        // The CSV is sent as text and not parsed or range-checked here.
        if (!isAvailable || inPath.isBlank() || outPath.isBlank() || zeroBasedPagesCsv.isBlank()) return false
        return try { nativePdfExtractReorderPagesLossless(inPath, outPath, zeroBasedPagesCsv) == 1 } catch (_: Throwable) { false }
    }

    /** Metadatos del documento Word (JSON). */
    fun getWordMetaJson(handle: Long): String {
        // Returns "{}" for a 0 handle or a native exception, which is indistinguishable from a
        // document without metadata.
        if (!isAvailable || handle == 0L) return "{}"
        return try { nativeDocxMetaJson(handle) } catch (_: Throwable) { "{}" }
    }

    /** Añade un comentario a un párrafo. */
    fun addWordComment(path: String, author: String, text: String, paraIndex: Int): Boolean {
        if (!isAvailable || path.isBlank() || text.isBlank()) return false
        // A blank author is replaced with "Usuario", and a negative paraIndex is clamped, so -3 is
        // sent as 0. There is no output path; the call works against the given path alone.
        return try { nativeDocxAddComment(path, author.ifBlank { "Usuario" }, text, paraIndex.coerceAtLeast(0)) == 1 } catch (_: Throwable) { false }
    }

    /** Encabezado/pie del documento Word. */
    fun setWordHeaderFooter(path: String, headerText: String, footerText: String): Boolean {
        // Only the path is required; blank header or footer text is sent as-is.
        if (!isAvailable || path.isBlank()) return false
        return try { nativeDocxSetHeaderFooter(path, headerText, footerText) == 1 } catch (_: Throwable) { false }
    }

    /** Número de páginas imprimibles de una hoja (al menos 1). */
    fun getSheetPrintPageCount(handle: Long, sheetIndex: Int): Int {
        if (!isAvailable || handle == 0L || sheetIndex < 0) return 1
        // The result is at least 1 even on failure, so a native 0 or -5 and a thrown exception all
        // become 1.
        return try { nativeXlsxGetPrintPageCount(handle, sheetIndex).coerceAtLeast(1) } catch (_: Throwable) { 1 }
    }

    /** Renderiza una página imprimible de una hoja en [bitmap]. -100/-101 si no se puede renderizar. */
    fun renderSheetPrintPageToBitmap(handle: Long, sheetIndex: Int, pageIndex: Int, bitmap: Bitmap): Int {
        // Unlike renderSlideToBitmap, negative sheet or page indices are rejected here with -100
        // before any native call.
        if (!isAvailable || handle == 0L || sheetIndex < 0 || pageIndex < 0) return -100
        return try { nativeXlsxRenderPrintPage(handle, sheetIndex, pageIndex, bitmap) } catch (_: Throwable) { -101 }
    }

    /** Texto y estilo ([styleJson]) del texto de una autoforma. */
    fun setPptxShapeTextStyled(path: String, slideIndex: Int, shapeId: String, newText: String, styleJson: String): Boolean {
        // newText and styleJson may be blank; only the path, slide index and shape id are checked.
        if (!isAvailable || path.isBlank() || slideIndex < 0 || shapeId.isBlank()) return false
        return try { nativePptxSetShapeTextStyled(path, slideIndex, shapeId, newText, styleJson) == 1 } catch (_: Throwable) { false }
    }

    /** Estilo (relleno/borde) de un objeto por NV_ID. */
    fun stylePptxObject(path: String, slideIndex: Int, objId: String, fillHex: String, strokeHex: String, strokePt: Float): Boolean {
        // Colours and strokePt are not validated. This call takes no output path.
        if (!isAvailable || path.isBlank() || slideIndex < 0 || objId.isBlank()) return false
        return try { nativePptxStyleObject(path, slideIndex, objId, fillHex, strokeHex, strokePt) == 1 } catch (_: Throwable) { false }
    }

    /** Cambia el orden Z de un objeto según [action]. */
    fun reorderPptxObjectZ(path: String, slideIndex: Int, objId: String, action: String): Boolean {
        // action is a free-form string that must be non-blank; its accepted values are decided
        // natively.
        if (!isAvailable || path.isBlank() || slideIndex < 0 || objId.isBlank() || action.isBlank()) return false
        return try { nativePptxReorderObjectZ(path, slideIndex, objId, action) == 1 } catch (_: Throwable) { false }
    }

    /** Duplica un objeto; devuelve "" si falla. */
    fun duplicatePptxObject(path: String, slideIndex: Int, objId: String): String {
        // Returns the native string on success. "" signals failure from either the guard or an
        // exception.
        if (!isAvailable || path.isBlank() || slideIndex < 0 || objId.isBlank()) return ""
        return try { nativePptxDuplicateObject(path, slideIndex, objId) } catch (_: Throwable) { "" }
    }

    /** Añade una diapositiva con layout [layoutKind] tras [afterSlideIdx]; -1 si falla. */
    fun addPptxSlideWithLayout(path: String, afterSlideIdx: Int, layoutKind: String, title: String, body: String): Int {
        // afterSlideIdx is not validated, so negative values are passed through. Title and body
        // may be blank.
        if (!isAvailable || path.isBlank()) return -1
        return try { nativePptxAddSlideWithLayout(path, afterSlideIdx, layoutKind, title, body) } catch (_: Throwable) { -1 }
    }

    /** Inserta una tabla (filas 1..12, columnas 1..8) en la diapositiva; "" si falla. */
    fun addPptxTable(path: String, slideIndex: Int, rows: Int, cols: Int): String {
        if (!isAvailable || path.isBlank() || slideIndex < 0) return ""
        // Out-of-range sizes are clamped instead of rejected: addPptxTable(p, 0, 0, 20) sends rows
        // 1 and cols 8.
        return try { nativePptxAddTable(path, slideIndex, rows.coerceIn(1, 12), cols.coerceIn(1, 8)) } catch (_: Throwable) { "" }
    }

    /** Edita una celda de una tabla embebida: texto en la celda (row, col). */
    fun editPptxTableCell(path: String, slideIndex: Int, objId: String, row: Int, col: Int, newText: String): Boolean {
        // A negative row or column fails before native. Upper bounds are left to native.
        if (!isAvailable || path.isBlank() || slideIndex < 0 || objId.isBlank() || row < 0 || col < 0) return false
        return try { nativePptxEditTableCell(path, slideIndex, objId, row, col, newText) == 1 } catch (_: Throwable) { false }
    }

    /** Coincidencias de [query] en el PDF con sus cajas (JSON), hasta [maxHits] (1..500). */
    fun searchPdfBoxesJson(path: String, query: String, maxHits: Int = 200): String {
        if (!isAvailable || path.isBlank() || query.isBlank()) return "[]"
        // maxHits is clamped, so 0 is sent as 1 and 1000 as 500; the default is 200.
        return try { nativePdfSearchBoxesJson(path, query, maxHits.coerceIn(1, 500)) } catch (_: Throwable) { "[]" }
    }

    /** Comprime un PDF sin pérdida con el nivel [level]. Devuelve JSON ({"ok":false} si falla). */
    fun compressPdfLosslessJson(inPath: String, outPath: String, level: Int = 2): String {
        if (!isAvailable || inPath.isBlank() || outPath.isBlank()) return "{\"ok\":false}"
        // level defaults to 2 and is passed unchecked. The fallback JSON carries only ok:false.
        return try { nativePdfCompressLossless(inPath, outPath, level) } catch (_: Throwable) { "{\"ok\":false}" }
    }

    /** Cifra un PDF existente con contraseñas de usuario y propietario. Devuelve true en éxito. */
    fun encryptPdfFile(inPath: String, outPath: String, userPassword: String,
                       ownerPassword: String = userPassword): Boolean {
        // isEmpty rather than isBlank, so a password of spaces is accepted. An empty ownerPassword
        // becomes the user password; for example ("x", "") sends "x" for both.
        if (!isAvailable || inPath.isBlank() || outPath.isBlank() || userPassword.isEmpty()) return false
        return try {
            nativePdfEncryptFile(inPath, outPath, userPassword, ownerPassword.ifEmpty { userPassword }) == 1
        } catch (_: Throwable) {
            false
        }
    }

    /** Posiciones de palabras del DOCX como JSON para resaltado de búsqueda. */
    fun extractWordPageWordBoxesJson(handle: Long, pageIndex: Int): String {
        // A negative pageIndex or 0 handle gives "[]" without a native call.
        if (!isAvailable || handle == 0L || pageIndex < 0) return "[]"
        return try { nativeDocxPageWordBoxesJson(handle, pageIndex) } catch (_: Throwable) { "[]" }
    }

    /** Enlaces de una página del documento Word (JSON). */
    fun extractWordPageLinksJson(handle: Long, pageIndex: Int): String {
        // Same guards and fallback as the word-box extractor above.
        if (!isAvailable || handle == 0L || pageIndex < 0) return "[]"
        return try { nativeDocxPageLinksJson(handle, pageIndex) } catch (_: Throwable) { "[]" }
    }

    /** Resumen de control de cambios del documento Word (JSON). */
    fun getWordTrackChangesSummaryJson(handle: Long): String {
        // The fallback has zero counts and an empty items list, so a failed call reads as a
        // document with no tracked changes.
        if (!isAvailable || handle == 0L) return "{\"count\":0,\"insertions\":0,\"deletions\":0,\"items\":[]}"
        return try { nativeDocxTrackChangesJson(handle) } catch (_: Throwable) { "{\"count\":0,\"insertions\":0,\"deletions\":0,\"items\":[]}" }
    }

    /** Aceptar (acceptAll=true) o rechazar todos los control de cambios del DOCX. -1 si falla. */
    fun resolveWordTrackChanges(path: String, acceptAll: Boolean): Int {
        // Returns the native int, or -1 on a guard failure or exception.
        if (!isAvailable || path.isBlank()) return -1
        return try { nativeDocxResolveTrackChanges(path, acceptAll) } catch (_: Throwable) { -1 }
    }

    /** Añade una nota al pie en un párrafo. -1 si falla. */
    fun addWordFootnote(path: String, paraIndex: Int, text: String): Int {
        // A negative paraIndex is clamped to 0; blank text is rejected.
        if (!isAvailable || path.isBlank() || text.isBlank()) return -1
        return try { nativeDocxAddFootnote(path, paraIndex.coerceAtLeast(0), text) } catch (_: Throwable) { -1 }
    }

    /** Reemplaza en todo el libro (todas las hojas). 0 si falla. */
    fun replaceWorkbookAll(handle: Long, query: String, replacement: String, caseSensitive: Boolean = false): Int {
        // Uses isEmpty, so a whitespace-only query is allowed here, unlike the search methods. The
        // replacement may be empty. A 0 result means either failure or no replacements.
        if (!isAvailable || handle == 0L || query.isEmpty()) return 0
        return try { nativeXlsxReplaceAll(handle, query, replacement, caseSensitive) } catch (_: Throwable) { 0 }
    }

    /** Busca el texto en todas las diapositivas; devuelve JSON con las cajas de las coincidencias. */
    fun searchPptxSlidesBoxesJson(handle: Long, query: String): String {
        // Handle-based rather than path-based; a blank query short-circuits to "[]".
        if (!isAvailable || handle == 0L || query.isBlank()) return "[]"
        return try { nativePptxSearchBoxesJson(handle, query) } catch (_: Throwable) { "[]" }
    }

    /** Enlaces de una diapositiva como JSON. */
    fun getPptxSlideLinksJson(handle: Long, slideIndex: Int): String {
        // Negative slide indices fail to "[]" before native.
        if (!isAvailable || handle == 0L || slideIndex < 0) return "[]"
        return try { nativePptxSlideLinksJson(handle, slideIndex) } catch (_: Throwable) { "[]" }
    }

    /** Reemplaza en todas las diapositivas; -1 si falla. */
    fun replacePptxAllText(path: String, query: String, replacement: String, caseSensitive: Boolean = false): Int {
        // Unlike replaceWorkbookAll, failure is -1 here, so 0 can mean a successful run with no
        // matches.
        if (!isAvailable || path.isBlank() || query.isEmpty()) return -1
        return try { nativePptxReplaceAllText(path, query, replacement, caseSensitive) } catch (_: Throwable) { -1 }
    }

    /** Aplica el tema [themeId] al PPTX. */
    fun applyPptxTheme(path: String, themeId: String): Boolean {
        // themeId is sent as given; only blankness is checked.
        if (!isAvailable || path.isBlank() || themeId.isBlank()) return false
        return try { nativePptxApplyTheme(path, themeId) == 1 } catch (_: Throwable) { false }
    }

    /** Alinea un objeto de la diapositiva según [mode]. */
    fun alignPptxObject(path: String, slideIndex: Int, objId: String, mode: String): Boolean {
        // mode is free-form and must be non-blank; its meaning is decided natively.
        if (!isAvailable || path.isBlank() || slideIndex < 0 || objId.isBlank() || mode.isBlank()) return false
        return try { nativePptxAlignObject(path, slideIndex, objId, mode) == 1 } catch (_: Throwable) { false }
    }

    /** Inserta una página en blanco tras [afterPageIdx] sin pérdida. */
    fun insertBlankPdfPageLossless(inPath: String, outPath: String, afterPageIdx: Int,
                                   widthPt: Float = 0f, heightPt: Float = 0f): Boolean {
        // afterPageIdx is not validated, and widthPt and heightPt default to 0f, which is sent to
        // native as-is.
        if (!isAvailable || inPath.isBlank() || outPath.isBlank()) return false
        return try { nativePdfInsertBlankPageLossless(inPath, outPath, afterPageIdx, widthPt, heightPt) == 1 } catch (_: Throwable) { false }
    }

    /** Recorta los márgenes [izq,sup,der,inf] (fracciones) de una página sin pérdida. */
    fun cropPdfMarginsLossless(inPath: String, outPath: String, pageIndex: Int,
                               leftFrac: Float, topFrac: Float, rightFrac: Float, bottomFrac: Float): Boolean {
        // pageIndex and the four fractions reach native unvalidated.
        if (!isAvailable || inPath.isBlank() || outPath.isBlank()) return false
        return try { nativePdfCropMarginsLossless(inPath, outPath, pageIndex, leftFrac, topFrac, rightFrac, bottomFrac) == 1 } catch (_: Throwable) { false }
    }

    /**
     * text is mutable so a caller can edit items in place and hand the same list to
     * saveSlideEdits, which sends only shapeIndex and text, never name.
     */
    data class EditableSlideItem(val shapeIndex: Int, val name: String, var text: String)
    /**
     * notes is mutable for the same edit-then-save round trip; saveSlideEdits receives it as a
     * separate argument.
     */
    data class EditableSlideData(val slideIndex: Int, val slideCount: Int, var notes: String, val items: List<EditableSlideItem>)

    /**
     * slideIndex is not validated. Any JSON containing an "error" key yields null, whatever its
     * other fields hold.
     */
    fun getSlideEditableData(pptxPath: String, slideIndex: Int): EditableSlideData? {
        if (!isAvailable || pptxPath.isBlank()) return null
        return try {
            val json = JSONObject(nativePptxGetSlideEditableJson(pptxPath, slideIndex))
            if (json.has("error")) return null
            val itemsArr = json.optJSONArray("items") ?: JSONArray()
            val items = ArrayList<EditableSlideItem>(itemsArr.length())
            for (i in 0 until itemsArr.length()) {
                val o = itemsArr.optJSONObject(i) ?: continue
                // The fallback shapeIndex is the array position i, which still counts skipped
                // non-object entries, so it stays aligned with the native array.
                items.add(EditableSlideItem(
                    o.optInt("shapeIndex", i),
                    o.optString("name", "Cuadro ${i + 1}"),
                    o.optString("text", "")
                ))
            }
            // A missing slideIndex falls back to the requested index, and a missing slideCount
            // falls back to 1.
            EditableSlideData(
                slideIndex = json.optInt("slideIndex", slideIndex),
                slideCount = json.optInt("slideCount", 1),
                notes = json.optString("notes", ""),
                items = items
            )
        } catch (_: Throwable) { null }
    }

    /**
     * Only availability is checked; the paths and slideIndex go to native unvalidated. The payload
     * has the form [{"shapeIndex":0,"text":"..."}]. Error strings start with "ERROR: ", unlike the
     * "ERR:" prefix used by decryptDocument.
     */
    fun saveSlideEdits(pptxPath: String, outPath: String, slideIndex: Int,
                       items: List<EditableSlideItem>, notes: String?): String {
        if (!isAvailable) return "ERROR: motor no cargado"
        val arr = JSONArray()
        for (it in items) {
            arr.put(JSONObject().apply {
                put("shapeIndex", it.shapeIndex)
                put("text", it.text)
            })
        }
        return try {
            // A null notes is sent as "", so native cannot tell "no notes given" from "clear the
            // notes". A thrown exception with no message yields the text "ERROR: null".
            nativePptxSaveSlideEdits(pptxPath, outPath, slideIndex, arr.toString(), notes ?: "")
        } catch (t: Throwable) {
            "ERROR: ${t.message}"
        }
    }

    /** Añade una diapositiva con [title] y [body]. -1 si falla. */
    fun addBlankSlide(pptxPath: String, outPath: String, title: String, body: String): Int {
        // No path checks are made, unlike most path-based calls, so blank paths reach native.
        if (!isAvailable) return -1
        return try {
            nativePptxAddSlide(pptxPath, outPath, title, body)
        } catch (_: Throwable) { -1 }
    }

    /** Elimina una diapositiva por índice. -1 si falla. */
    fun deleteSlide(pptxPath: String, outPath: String, slideIndex: Int): Int {
        // Neither the paths nor slideIndex are validated here.
        if (!isAvailable) return -1
        return try {
            nativePptxDeleteSlide(pptxPath, outPath, slideIndex)
        } catch (_: Throwable) { -1 }
    }

    /** Abre un documento Word. Devuelve handle, o 0. */
    fun openWordDocument(path: String): Long {
        // Returns a Word handle for the other Word methods, or 0, which they all reject.
        if (!isAvailable || path.isBlank()) return 0L
        return try { nativeDocxOpen(path) } catch (_: Throwable) { 0L }
    }

    /**
     * Swallows native errors and ignores 0; keeping each handle closed once is left to the caller.
     */
    fun closeWordDocument(handle: Long) {
        if (!isAvailable || handle == 0L) return
        try { nativeDocxClose(handle) } catch (_: Throwable) { }
    }

    /**
     * Built only when pageCount > 0; the page sizes default to 595 x 842 when the native JSON
     * omits them.
     */
    data class WordDocInfo(
        val format: String,
        val pageCount: Int,
        val pageWidthPt: Float,
        val pageHeightPt: Float,
        val loadTimeMs: Long,
        val blockCount: Int
    )

    /**
     * Returns null for a reported page count of zero or less, the same as for a parse failure.
     */
    fun getWordDocumentInfo(handle: Long): WordDocInfo? {
        if (!isAvailable || handle == 0L) return null
        return try {
            val json = JSONObject(nativeDocxInfoJson(handle))
            val pageCount = json.optInt("pageCount", 0)
            if (pageCount <= 0) null else WordDocInfo(
                format = json.optString("format", "docx"),
                pageCount = pageCount,
                pageWidthPt = json.optDouble("pageWidthPt", 595.0).toFloat(),
                pageHeightPt = json.optDouble("pageHeightPt", 842.0).toFloat(),
                loadTimeMs = json.optLong("loadTimeMs", 0),
                blockCount = json.optInt("blockCount", 0)
            )
        } catch (_: Throwable) { null }
    }

    /** Renderiza una página Word en un Bitmap. */
    fun renderWordPageToBitmap(handle: Long, pageIndex: Int, bitmap: Bitmap): Int {
        // pageIndex is not validated. -100 and -101 follow the same convention as the slide
        // renderer.
        if (!isAvailable || handle == 0L) return -100
        return try {
            nativeDocxRenderPage(handle, pageIndex, bitmap)
        } catch (_: Throwable) { -101 }
    }

    /** JSON de bloques editables del documento Word. */
    fun getWordEditableJson(handle: Long): String {
        // Returns the raw JSON text. "{}" on failure parses as an empty object.
        if (!isAvailable || handle == 0L) return "{}"
        return try {
            nativeDocxGetEditableJson(handle)
        } catch (_: Throwable) { "{}" }
    }

    /**
     * One hit from searchWordDocument; missing indices default to 0.
     */
    data class WordSearchHit(val pageIndex: Int, val blockIndex: Int, val snippet: String)

    /**
     * Non-object array entries are skipped, and a parse error discards all hits.
     */
    fun searchWordDocument(handle: Long, query: String): List<WordSearchHit> {
        if (!isAvailable || handle == 0L || query.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(nativeDocxSearch(handle, query))
            val out = ArrayList<WordSearchHit>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    WordSearchHit(
                        pageIndex = o.optInt("pageIndex", 0),
                        blockIndex = o.optInt("blockIndex", 0),
                        snippet = o.optString("snippet", "")
                    )
                )
            }
            out
        } catch (_: Throwable) { emptyList() }
    }

    /** Guarda el documento Word en [outPath] con el formato [format]. */
    fun saveWordDocument(sourcePath: String, outPath: String, format: String, blocksJson: String): String {
        // Only availability is checked; the paths, format and blocksJson go to native unvalidated.
        // Errors come back as "ERROR: " text, as in saveSlideEdits.
        if (!isAvailable) return "ERROR: motor no cargado"
        return try {
            nativeDocxSave(sourcePath, outPath, format, blocksJson)
        } catch (t: Throwable) {
            "ERROR: ${t.message}"
        }
    }

    // ————— Motor V2 · Hojas —————

    data class SheetMeta(val index: Int, val name: String, val maxRow: Int, val maxCol: Int)
    /**
     * Built only when at least one sheet entry parsed, so sheets is never empty.
     */
    data class WorkbookInfo(val format: String, val loadTimeMs: Long, val sheets: List<SheetMeta>)

    /**
     * One cell from getSheetWindow. Missing style fields become false or "", and rawInput falls
     * back to the display text.
     */
    data class CellData(
        val row: Int,
        val col: Int,
        val display: String,
        val rawInput: String,
        val formula: String,
        val bold: Boolean,
        val italic: Boolean,
        val align: String,
        val fgColor: String,
        val bgColor: String,
        val isNumber: Boolean
    )

    /**
     * Cells are keyed by cellKey(row, col), and colWidths by column index. Each merges entry holds
     * the first four integers of a native array, in native order.
     */
    data class SheetWindowData(
        val sheetIndex: Int,
        val colWidths: Map<Int, Float>,
        val merges: List<IntArray>,
        val cells: Map<Long, CellData>
    )

    /**
     * Returns a workbook handle for the sheet methods, or 0 on failure.
     */
    fun openWorkbook(path: String): Long {
        if (!isAvailable || path.isBlank()) return 0L
        return try { nativeXlsxOpen(path) } catch (_: Throwable) { 0L }
    }

    /**
     * Same contract as the other close methods: 0 is ignored and errors are swallowed.
     */
    fun closeWorkbook(handle: Long) {
        if (!isAvailable || handle == 0L) return
        try { nativeXlsxClose(handle) } catch (_: Throwable) { }
    }

    /**
     * Sheet entries missing fields get their position as index, "Hoja n" as name, and 50 by 12 as
     * the bounds. An empty or absent sheet list returns null.
     */
    fun getWorkbookInfo(handle: Long): WorkbookInfo? {
        if (!isAvailable || handle == 0L) return null
        return try {
            val json = JSONObject(nativeXlsxInfoJson(handle))
            val sheetsArr = json.optJSONArray("sheets") ?: JSONArray()
            val sheets = ArrayList<SheetMeta>(sheetsArr.length())
            for (i in 0 until sheetsArr.length()) {
                val o = sheetsArr.optJSONObject(i) ?: continue
                sheets.add(
                    SheetMeta(
                        index = o.optInt("index", i),
                        name = o.optString("name", "Hoja ${i + 1}"),
                        maxRow = o.optInt("maxRow", 50),
                        maxCol = o.optInt("maxCol", 12)
                    )
                )
            }
            if (sheets.isEmpty()) null else WorkbookInfo(
                format = json.optString("format", "xlsx"),
                loadTimeMs = json.optLong("loadTimeMs", 0),
                sheets = sheets
            )
        } catch (_: Throwable) { null }
    }

    /**
     * Never returns null: every failure gives an empty window that still carries the requested
     * sheetIndex, which looks the same as a blank region. The bounds are passed unchecked.
     */
    fun getSheetWindow(
        handle: Long,
        sheetIndex: Int,
        r0: Int,
        c0: Int,
        r1: Int,
        c1: Int
    ): SheetWindowData {
        val empty = SheetWindowData(sheetIndex, emptyMap(), emptyList(), emptyMap())
        if (!isAvailable || handle == 0L) return empty
        return try {
            val json = JSONObject(nativeXlsxGetWindowJson(handle, sheetIndex, r0, c0, r1, c1))
            val widths = HashMap<Int, Float>()
            // JSON object keys are strings, so each key is parsed as a column number and
            // non-numeric keys are skipped. For example, {"0":8.5,"x":3} gives {0: 8.5f}. A
            // non-numeric value becomes 12.0.
            json.optJSONObject("colWidths")?.let { obj ->
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val idx = k.toIntOrNull() ?: continue
                    widths[idx] = obj.optDouble(k, 12.0).toFloat()
                }
            }
            val merges = ArrayList<IntArray>()
            json.optJSONArray("merges")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val m = arr.optJSONArray(i) ?: continue
                    // Entries with fewer than four elements are dropped, longer ones are cut to
                    // four, and a non-integer element becomes 0 through optInt.
                    if (m.length() < 4) continue
                    merges.add(intArrayOf(m.optInt(0), m.optInt(1), m.optInt(2), m.optInt(3)))
                }
            }
            val cells = HashMap<Long, CellData>()
            json.optJSONArray("cells")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val r = o.optInt("r", 0)
                    val c = o.optInt("c", 0)
                    // The key packs row into the high 32 bits and col into the low 32, so (1, 2)
                    // becomes 4294967298. A duplicate (r, c) overwrites the earlier cell, and
                    // missing r or c defaults to 0.
                    cells[cellKey(r, c)] = CellData(
                        row = r,
                        col = c,
                        display = o.optString("v", ""),
                        rawInput = o.optString("raw", o.optString("v", "")),
                        formula = o.optString("f", ""),
                        bold = o.optBoolean("b", false),
                        italic = o.optBoolean("i", false),
                        align = o.optString("a", ""),
                        fgColor = o.optString("fg", ""),
                        bgColor = o.optString("bg", ""),
                        isNumber = o.optBoolean("num", false)
                    )
                }
            }
            // Reached only when parsing finished, so a partial parse never returns half-filled
            // maps.
            SheetWindowData(sheetIndex, widths, merges, cells)
        } catch (_: Throwable) { empty }
    }

    /** Escribe [input] en la celda y recalcula; devuelve JSON ("{}" si falla). */
    fun setCellAndRecalc(handle: Long, sheetIndex: Int, row: Int, col: Int, input: String): String {
        // The native JSON is returned as-is. Sheet, row and column are not validated.
        if (!isAvailable || handle == 0L) return "{}"
        return try {
            nativeXlsxSetCell(handle, sheetIndex, row, col, input)
        } catch (_: Throwable) { "{}" }
    }

    /**
     * Returns the native int, or -1 on failure. The name is passed even when blank.
     */
    fun addSheet(handle: Long, name: String): Int {
        if (!isAvailable || handle == 0L) return -1
        return try { nativeXlsxAddSheet(handle, name) } catch (_: Throwable) { -1 }
    }

    /**
     * One hit from searchWorkbook. cellRef and value are text from native, and missing fields
     * default to 0 or "".
     */
    data class SheetSearchHit(
        val sheetIndex: Int,
        val sheetName: String,
        val row: Int,
        val col: Int,
        val cellRef: String,
        val value: String
    )

    /**
     * Same parsing pattern as the slide and Word searches: non-objects are skipped, and any error
     * empties the result.
     */
    fun searchWorkbook(handle: Long, query: String): List<SheetSearchHit> {
        if (!isAvailable || handle == 0L || query.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(nativeXlsxSearch(handle, query))
            val out = ArrayList<SheetSearchHit>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    SheetSearchHit(
                        sheetIndex = o.optInt("sheetIndex", 0),
                        sheetName = o.optString("sheetName", ""),
                        row = o.optInt("row", 0),
                        col = o.optInt("col", 0),
                        cellRef = o.optString("cellRef", ""),
                        value = o.optString("value", "")
                    )
                )
            }
            out
        } catch (_: Throwable) { emptyList() }
    }

    /**
     * sheetIndex is not validated here, unlike renderSheetPrintPageToBitmap.
     */
    fun renderSheetToBitmap(handle: Long, sheetIndex: Int, bitmap: Bitmap): Int {
        if (!isAvailable || handle == 0L) return -100
        return try { nativeXlsxRenderSheet(handle, sheetIndex, bitmap) } catch (_: Throwable) { -101 }
    }

    /**
     * A missing library and a 0 handle give the same "libro no abierto" message. outPath is not
     * validated.
     */
    fun saveWorkbook(handle: Long, outPath: String): String {
        if (!isAvailable || handle == 0L) return "ERROR: libro no abierto"
        return try { nativeXlsxSave(handle, outPath) } catch (t: Throwable) { "ERROR: ${t.message}" }
    }

    @JvmStatic private external fun nativeEngineVersion(): String
    @JvmStatic private external fun nativeGetLastError(): String
    @JvmStatic private external fun nativePreflight(path: String): String
    @JvmStatic private external fun nativeSetCustomFontsDir(dir: String): Int
    @JvmStatic private external fun nativeOpenDocument(path: String): Long
    @JvmStatic private external fun nativeCloseDocument(handle: Long)
    @JvmStatic private external fun nativeGetDocumentInfoJson(handle: Long): String
    @JvmStatic private external fun nativeGetSlideNotes(handle: Long, slideIndex: Int): String
    @JvmStatic private external fun nativeGetSlideText(handle: Long, slideIndex: Int): String
    @JvmStatic private external fun nativeSearchSlides(handle: Long, query: String): String
    /**
     * Returns the raw native code that renderSlideToBitmap passes through.
     */
    @JvmStatic private external fun nativeRenderSlideToBitmap(handle: Long, slideIndex: Int, bitmap: Bitmap): Int
    /** Render omitiendo los objetos cuyos nvId van en [hiddenNvIdsCsv]; negativo si falla. */
    @JvmStatic private external fun nativeRenderSlideFilteredToBitmap(
        handle: Long,
        slideIndex: Int,
        hiddenNvIdsCsv: String,
        bitmap: Bitmap
    ): Int

    // V2 PDF
    @JvmStatic private external fun nativePdfSearch(path: String, query: String): String
    /**
     * Receives pageIndex unchecked from extractPdfPageText.
     */
    @JvmStatic private external fun nativePdfPageText(path: String, pageIndex: Int): String
    @JvmStatic private external fun nativePdfOutlinesJson(path: String): String
    @JvmStatic private external fun nativePdfPageLinksJson(path: String, pageIndex: Int): String
    @JvmStatic private external fun nativePdfPageWordBoxesJson(path: String, pageIndex: Int): String
    @JvmStatic private external fun nativePdfAcroFormFieldsJson(path: String): String
    @JvmStatic private external fun nativePdfFillAcroFormIncremental(inPath: String, outPath: String, valuesJson: String): Int
    @JvmStatic private external fun nativePdfAppendAnnotationsIncremental(inPath: String, outPath: String, annotsJson: String): Int
    @JvmStatic private external fun nativePdfRotatePageIncremental(inPath: String, outPath: String, pageIndex: Int, deltaDeg: Int): Int
    /**
     * Receives the newline-joined, trimmed path list built by mergePdfsLossless.
     */
    @JvmStatic private external fun nativePdfMergeLossless(pathsJoinedNewline: String, outPath: String): Int
    @JvmStatic private external fun nativePdfExtractReorderPagesLossless(inPath: String, outPath: String, pagesCsv: String): Int
    // Nuevos motores V2
    @JvmStatic private external fun nativeDocxMetaJson(handle: Long): String
    @JvmStatic private external fun nativeDocxAddComment(path: String, author: String, text: String, paraIndex: Int): Int
    @JvmStatic private external fun nativeDocxSetHeaderFooter(path: String, headerText: String, footerText: String): Int
    @JvmStatic private external fun nativeXlsxGetPrintPageCount(handle: Long, sheetIndex: Int): Int
    @JvmStatic private external fun nativeXlsxRenderPrintPage(handle: Long, sheetIndex: Int, pageIndex: Int, bitmap: Bitmap): Int
    @JvmStatic private external fun nativePptxSetShapeTextStyled(path: String, slideIndex: Int, shapeId: String, newText: String, styleJson: String): Int
    /**
     * ownerPass arrives already defaulted to the user password by encryptPdfFile.
     */
    @JvmStatic private external fun nativePdfEncryptFile(inPath: String, outPath: String, userPass: String, ownerPass: String): Int
    /**
     * maxHits arrives already clamped to 1..500.
     */
    @JvmStatic private external fun nativePdfSearchBoxesJson(path: String, query: String, maxHits: Int): String
    @JvmStatic private external fun nativeDocxPageWordBoxesJson(handle: Long, pageIndex: Int): String
    @JvmStatic private external fun nativePptxSearchBoxesJson(handle: Long, query: String): String
    @JvmStatic private external fun nativePptxSlideLinksJson(handle: Long, slideIndex: Int): String
    @JvmStatic private external fun nativePptxStyleObject(path: String, slideIndex: Int, objId: String, fillHex: String, strokeHex: String, strokePt: Float): Int
    @JvmStatic private external fun nativePptxReorderObjectZ(path: String, slideIndex: Int, objId: String, action: String): Int
    @JvmStatic private external fun nativePptxDuplicateObject(path: String, slideIndex: Int, objId: String): String
    @JvmStatic private external fun nativePptxAddSlideWithLayout(path: String, afterSlideIdx: Int, layoutKind: String, title: String, body: String): Int
    /**
     * rows and cols arrive already clamped to 1..12 and 1..8.
     */
    @JvmStatic private external fun nativePptxAddTable(path: String, slideIndex: Int, rows: Int, cols: Int): String
    @JvmStatic private external fun nativePptxEditTableCell(path: String, slideIndex: Int, objId: String, row: Int, col: Int, newText: String): Int
    @JvmStatic private external fun nativeDocxPageLinksJson(handle: Long, pageIndex: Int): String
    @JvmStatic private external fun nativeDocxTrackChangesJson(handle: Long): String
    @JvmStatic private external fun nativeDocxResolveTrackChanges(path: String, acceptAll: Boolean): Int
    @JvmStatic private external fun nativeDocxAddFootnote(path: String, paraIndex: Int, text: String): Int
    @JvmStatic private external fun nativeXlsxReplaceAll(handle: Long, query: String, repl: String, cs: Boolean): Int
    @JvmStatic private external fun nativePptxReplaceAllText(path: String, query: String, repl: String, cs: Boolean): Int
    @JvmStatic private external fun nativePptxApplyTheme(path: String, themeId: String): Int
    @JvmStatic private external fun nativePptxAlignObject(path: String, slideIndex: Int, objId: String, mode: String): Int
    @JvmStatic private external fun nativePdfInsertBlankPageLossless(inPath: String, outPath: String, afterPageIdx: Int, widthPt: Float, heightPt: Float): Int
    @JvmStatic private external fun nativePdfCropMarginsLossless(inPath: String, outPath: String, pageIndex: Int, l: Float, t: Float, r: Float, b: Float): Int
    @JvmStatic private external fun nativePdfCompressLossless(inPath: String, outPath: String, level: Int): String
    @JvmStatic private external fun nativePdfInspectSignaturesJson(path: String): String
    @JvmStatic private external fun nativeDecryptDocument(inPath: String, outPath: String, password: String): String
    @JvmStatic private external fun nativePptxGetSlideCanvasObjectsJson(path: String, slideIndex: Int): String
    /**
     * rot60k arrives with a default of 0 when the wrapper's caller omits it.
     */
    @JvmStatic private external fun nativePptxPatchObjectTransform(path: String, outPath: String, slideIndex: Int, nvId: String, xEmu: Long, yEmu: Long, cxEmu: Long, cyEmu: Long, rot60k: Int): Int
    @JvmStatic private external fun nativePptxAddShape(path: String, outPath: String, slideIndex: Int, preset: String, xEmu: Long, yEmu: Long, cxEmu: Long, cyEmu: Long, fillHex: String, text: String): String
    @JvmStatic private external fun nativePptxAddImage(path: String, outPath: String, slideIndex: Int, imagePath: String, xEmu: Long, yEmu: Long, cxEmu: Long, cyEmu: Long): String
    @JvmStatic private external fun nativePptxDeleteObject(path: String, outPath: String, slideIndex: Int, nvId: String): Int
    @JvmStatic private external fun nativePptxGetTransitionsAndAnimationsJson(path: String): String
    @JvmStatic private external fun nativePptxSetSlideTransition(path: String, outPath: String, slideIndex: Int, transitionType: String, durMs: Int, applyAll: Boolean): Int
    @JvmStatic private external fun nativePptxSetObjectAnimation(path: String, outPath: String, slideIndex: Int, nvId: String, effect: String, durMs: Int): Int
    @JvmStatic private external fun nativePptxSetSlideBackground(path: String, outPath: String, slideIndex: Int, hexColor: String, applyAll: Boolean): Int
    // V2 PPTX
    @JvmStatic private external fun nativePptxGetSlideEditableJson(path: String, slideIndex: Int): String
    /**
     * editsJson is the shapeIndex/text array built by saveSlideEdits.
     */
    @JvmStatic private external fun nativePptxSaveSlideEdits(path: String, outPath: String, slideIndex: Int, editsJson: String, notes: String): String
    @JvmStatic private external fun nativePptxAddSlide(path: String, outPath: String, title: String, body: String): Int
    @JvmStatic private external fun nativePptxDeleteSlide(path: String, outPath: String, slideIndex: Int): Int
    // V2 Word
    @JvmStatic private external fun nativeDocxOpen(path: String): Long
    @JvmStatic private external fun nativeDocxClose(handle: Long)
    @JvmStatic private external fun nativeDocxInfoJson(handle: Long): String
    @JvmStatic private external fun nativeDocxRenderPage(handle: Long, pageIndex: Int, bitmap: Bitmap): Int
    @JvmStatic private external fun nativeDocxGetEditableJson(handle: Long): String
    @JvmStatic private external fun nativeDocxSearch(handle: Long, query: String): String
    @JvmStatic private external fun nativeDocxSave(sourcePath: String, outPath: String, format: String, blocksJson: String): String
    // V2 Hojas
    @JvmStatic private external fun nativeXlsxOpen(path: String): Long
    @JvmStatic private external fun nativeXlsxClose(handle: Long)
    @JvmStatic private external fun nativeXlsxInfoJson(handle: Long): String
    /**
     * Returns the JSON read by getSheetWindow, with colWidths, merges and cells keys.
     */
    @JvmStatic private external fun nativeXlsxGetWindowJson(
        handle: Long,
        sheetIndex: Int,
        r0: Int,
        c0: Int,
        r1: Int,
        c1: Int
    ): String
    /**
     * Its result reaches setCellAndRecalc's callers unparsed.
     */
    @JvmStatic private external fun nativeXlsxSetCell(
        handle: Long,
        sheetIndex: Int,
        row: Int,
        col: Int,
        input: String
    ): String
    @JvmStatic private external fun nativeXlsxRenderSheet(
        handle: Long,
        sheetIndex: Int,
        bitmap: Bitmap
    ): Int
    @JvmStatic private external fun nativeXlsxSearch(handle: Long, query: String): String
    @JvmStatic private external fun nativeXlsxAddSheet(handle: Long, name: String): Int
    /**
     * Its text result, or "ERROR: " plus the exception message, is what saveWorkbook returns.
     */
    @JvmStatic private external fun nativeXlsxSave(handle: Long, outPath: String): String

    /** Clave compacta (fila, columna) para el mapa de celdas. */
    fun cellKey(row: Int, col: Int): Long =
        (row.toLong() shl 32) or (col.toLong() and 0xffff_ffffL)
}
