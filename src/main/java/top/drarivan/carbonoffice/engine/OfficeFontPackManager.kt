/*
 * Manages optional font packs for the document engine. A fixed catalog of packs maps each target
 * file name to a source URL. All files go into one private directory, which is then passed to
 * RustOfficeEngine.setCustomFontsDir. Each file comes from the app's own assets/fonts folder when
 * it is present there, and otherwise over HTTPS; it is written to a dot-prefixed .tmp file,
 * checked by size and header bytes, then moved into place. SharedPreferences flags record which
 * packs the user removed so automatic extraction can skip them, and a concurrent set of pack ids
 * allows only one background download per pack.
 */
package top.drarivan.carbonoffice.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Gestor de «Paquetes de Fuentes Metrológicas» para Carbon Office.
 *
 * Descarga TTF/OTF multilote en segundo plano desde repositorios OFL (Google Fonts),
 * los verifica y los copia al directorio de fuentes que Carbon Office indexa vía
 * [RustOfficeEngine.setCustomFontsDir] (`filesDir/carbon_fonts/`).
 */
object OfficeFontPackManager {

    /**
     * One downloadable file. fileName is both the name in the fonts directory and the name looked
     * up under assets/fonts. estimatedBytes is only used to show an approximate size before the
     * pack is installed.
     */
    data class FontAsset(
        val fileName: String,
        val url: String,
        val metricEquivalent: String,
        val estimatedBytes: Long,
    )

    /**
     * A named group of FontAsset entries that are installed and removed together. id is the key
     * used by every lookup, preference flag and active-download entry.
     */
    data class FontPack(
        val id: String,
        val title: String,
        val summary: String,
        val fonts: List<FontAsset>,
    ) {
        /**
         * Sum of the assets' estimates, recomputed on each read. For the math pack, 1_015_396 +
         * 1_233_128 = 2_248_524 bytes, which formatSizeMb shows as 2.1 MB.
         */
        val estimatedBytes: Long get() = fonts.sumOf { it.estimatedBytes }
    }

    /**
     * Pack ids, which also serve as suffixes of the per-pack removal flags in preferences.
     * Changing one leaves any flag already stored under the old key unread.
     */
    const val PACK_OFFICE_CLASSIC = "office_classic"
    const val PACK_MATH_SYMBOLS = "math_symbols"

    /** Directorio propio en `filesDir`. */
    const val FONTS_DIR_NAME = "carbon_fonts"

    /**
     * Base for every catalog URL. Each asset appends a relative path, with square brackets
     * percent-encoded as %5B and %5D.
     */
    private const val GOOGLE_FONTS_RAW = "https://raw.githubusercontent.com/google/fonts/main/"
    private const val USER_AGENT = "CarbonOffice-FontPackDownloader/1.0 (Android)"
    /**
     * Timeouts in milliseconds, applied to each connection attempt including every redirect hop.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000
    /**
     * Number of redirects followed; openHttpsConnection makes up to MAX_REDIRECTS + 1 requests.
     */
    private const val MAX_REDIRECTS = 5
    /**
     * Accepted font size range, from 8 KiB (8192 bytes) to 20 MiB (20_971_520 bytes).
     * isValidFontFile rejects files outside it, and downloadSingleFont aborts once a stream passes
     * the upper bound.
     */
    private const val MIN_FONT_BYTES = 8 * 1024L
    private const val MAX_FONT_BYTES = 20L * 1024L * 1024L
    private const val PREFS_NAME = "carbon_font_pack_prefs"
    /**
     * Preference key prefix; the full key is this prefix plus a pack id, for example
     * user_cleared_pack_math_symbols.
     */
    private const val KEY_USER_CLEARED_PACK_PREFIX = "user_cleared_pack_"
    /**
     * When true, isPackClearedByUser and isAutoExtractSuppressedByUser treat every pack as removed
     * by the user.
     */
    private const val KEY_USER_CLEARED_ALL = "user_cleared_all"
    /**
     * Chunk size for every stream copy in this object.
     */
    private const val IO_BUFFER_BYTES = 16384

    /**
     * Each entry pairs a file with the font name recorded in metricEquivalent, which is
     * descriptive only and not read by any method here.
     */
    val PACK_1_CLASSIC = FontPack(
        id = PACK_OFFICE_CLASSIC,
        title = "Fuentes Office Clásicas",
        summary = "Calibri, Cambria, Arial, Times New Roman, Courier y Georgia",
        fonts = listOf(
            FontAsset(
                fileName = "Carlito-Regular.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/carlito/Carlito-Regular.ttf",
                metricEquivalent = "Calibri Regular",
                estimatedBytes = 628_032L,
            ),
            FontAsset(
                fileName = "Carlito-Bold.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/carlito/Carlito-Bold.ttf",
                metricEquivalent = "Calibri Bold",
                estimatedBytes = 682_468L,
            ),
            FontAsset(
                fileName = "Carlito-Italic.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/carlito/Carlito-Italic.ttf",
                metricEquivalent = "Calibri Italic",
                estimatedBytes = 615_236L,
            ),
            FontAsset(
                fileName = "Carlito-BoldItalic.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/carlito/Carlito-BoldItalic.ttf",
                metricEquivalent = "Calibri Bold Italic",
                estimatedBytes = 808_508L,
            ),
            FontAsset(
                fileName = "Caladea-Regular.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/caladea/Caladea-Regular.ttf",
                metricEquivalent = "Cambria Regular",
                estimatedBytes = 81_600L,
            ),
            FontAsset(
                fileName = "Caladea-Bold.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/caladea/Caladea-Bold.ttf",
                metricEquivalent = "Cambria Bold",
                estimatedBytes = 84_492L,
            ),
            FontAsset(
                fileName = "Caladea-Italic.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/caladea/Caladea-Italic.ttf",
                metricEquivalent = "Cambria Italic",
                estimatedBytes = 83_780L,
            ),
            FontAsset(
                fileName = "Caladea-BoldItalic.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/caladea/Caladea-BoldItalic.ttf",
                metricEquivalent = "Cambria Bold Italic",
                estimatedBytes = 83_356L,
            ),
            FontAsset(
                fileName = "Arimo[wght].ttf",
                url = GOOGLE_FONTS_RAW + "ofl/arimo/Arimo%5Bwght%5D.ttf",
                metricEquivalent = "Arial",
                estimatedBytes = 496_268L,
            ),
            FontAsset(
                fileName = "Tinos-Regular.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/tinos/Tinos-Regular.ttf",
                metricEquivalent = "Times New Roman Regular",
                estimatedBytes = 521_588L,
            ),
            FontAsset(
                fileName = "Tinos-Bold.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/tinos/Tinos-Bold.ttf",
                metricEquivalent = "Times New Roman Bold",
                estimatedBytes = 597_880L,
            ),
            FontAsset(
                fileName = "Cousine-Regular.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/cousine/Cousine-Regular.ttf",
                metricEquivalent = "Courier New",
                estimatedBytes = 296_856L,
            ),
            FontAsset(
                fileName = "Gelasio-Regular.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/gelasio/Gelasio%5Bwght%5D.ttf",
                metricEquivalent = "Georgia",
                estimatedBytes = 168_556L,
            ),
        ),
    )

    /** Pack 2: Matemáticas y Símbolos. */
    val PACK_2_MATH = FontPack(
        id = PACK_MATH_SYMBOLS,
        title = "Matemáticas y Símbolos",
        summary = "Noto Sans Math y Symbols 2 · ecuaciones y símbolos STEM",
        fonts = listOf(
            FontAsset(
                fileName = "NotoSansMath-Regular.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/notosansmath/NotoSansMath-Regular.ttf",
                metricEquivalent = "Cambria Math",
                estimatedBytes = 1_015_396L,
            ),
            FontAsset(
                fileName = "NotoSansSymbols2-Regular.ttf",
                url = GOOGLE_FONTS_RAW + "ofl/notosanssymbols2/NotoSansSymbols2-Regular.ttf",
                metricEquivalent = "Symbol / Wingdings Unicode",
                estimatedBytes = 1_233_128L,
            ),
        ),
    )

    /**
     * getPack, the removal-flag loops and the file-to-pack map built during extraction all iterate
     * this list.
     */
    val ALL_PACKS: List<FontPack> = listOf(PACK_1_CLASSIC, PACK_2_MATH)

    /**
     * Ids of packs with a running background download. downloadPackAsync adds an id on the
     * caller's thread and removes it on the worker thread, hence a concurrent key set.
     */
    private val activeDownloads = ConcurrentHashMap.newKeySet<String>()
    /**
     * Created on first use. Every callback goes through it, so callbacks run on the main looper
     * whatever thread started the work.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Linear search of ALL_PACKS. An unknown id gives null, which each caller below turns into
     * false, 0, an empty string or an early return.
     */
    fun getPack(packId: String): FontPack? = ALL_PACKS.find { it.id == packId }

    /** Raíz compartida de TTF/OTF descargados. */
    fun getFontsDir(context: Context): File {
        // Uses the application context so the path does not depend on which Activity or Service is
        // passed, and falls back to the given context if that is null.
        val app = context.applicationContext ?: context
        return File(app.filesDir, FONTS_DIR_NAME)
    }

    fun isPackDownloading(packId: String): Boolean = activeDownloads.contains(packId)

    /**
     * A pack counts as installed only if every one of its files exists and passes isValidFontFile;
     * one truncated or missing file makes the result false.
     */
    fun isPackInstalled(context: Context, packId: String): Boolean {
        val pack = getPack(packId) ?: return false
        val dir = getFontsDir(context)
        if (!dir.isDirectory) return false
        return pack.fonts.all { isValidFontFile(File(dir, it.fileName)) }
    }

    /**
     * Adds the on-disk sizes of valid files only. A half-installed pack therefore reports a
     * partial total, and invalid files count as zero.
     */
    fun getPackInstalledBytes(context: Context, packId: String): Long {
        val pack = getPack(packId) ?: return 0L
        val dir = getFontsDir(context)
        if (!dir.isDirectory) return 0L
        return pack.fonts.sumOf { asset ->
            val f = File(dir, asset.fileName)
            if (isValidFontFile(f)) f.length() else 0L
        }
    }

    /** Todos los TTF/OTF válidos en el directorio compartido, ordenados por nombre. */
    fun getInstalledFontFiles(context: Context): List<File> {
        // Lists every file in the shared directory, not just catalog files, so fonts shipped in
        // the APK but absent from any pack are included.
        val dir = getFontsDir(context)
        if (!dir.isDirectory) return emptyList()
        val files = dir.listFiles() ?: return emptyList()
        return files
            .asSequence()
            .filter { it.isFile && !it.name.startsWith(".") && !it.name.endsWith(".tmp", ignoreCase = true) }
            .filter { isValidFontFile(it) }
            .sortedBy { it.name.lowercase(Locale.US) }
            .toList()
    }

    /**
     * Sums real file lengths, not catalog estimates.
     */
    fun getInstalledTotalBytes(context: Context): Long =
        getInstalledFontFiles(context).sumOf { it.length() }

    /**
     * Divides by 1_048_576 and keeps one decimal with a dot separator. For example, 628_032 bytes
     * gives 0.5989 and prints 0.6 MB; negative input is clamped and prints 0.0 MB.
     */
    fun formatSizeMb(bytes: Long): String {
        val mb = bytes.coerceAtLeast(0L) / (1024.0 * 1024.0)
        return String.format(Locale.US, "%.1f MB", mb)
    }

    /**
     * Private preferences file that holds the user-removal flags.
     */
    private fun prefs(context: Context) =
        (context.applicationContext ?: context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Nombres bajo `assets/fonts/` empaquetados en el APK (p. ej. NotoSansMath-Regular.ttf). */
    private fun getBundledFontAssetNames(context: Context): List<String> {
        val app = context.applicationContext ?: context
        // A missing folder or a failed listing both yield an empty array, so callers see no
        // bundled fonts rather than an exception.
        val raw = runCatching { app.assets.list("fonts") ?: emptyArray() }
            .getOrDefault(emptyArray())
        // Keeps only .ttf and .otf names, ignoring case; any other entry in the folder is ignored.
        return raw.filter {
            it.endsWith(".ttf", ignoreCase = true) || it.endsWith(".otf", ignoreCase = true)
        }
    }

    fun hasBundledFonts(context: Context): Boolean =
        getBundledFontAssetNames(context).isNotEmpty()

    /** El pack está empaquetado en el APK (todos sus assets presentes). */
    fun isPackBundled(context: Context, packId: String): Boolean {
        val pack = getPack(packId) ?: return false
        val bundled = getBundledFontAssetNames(context).toHashSet()
        // The non-empty check matters: a pack is bundled only when the bundle exists and every one
        // of its file names ships in assets/fonts.
        return bundled.isNotEmpty() && pack.fonts.all { it.fileName in bundled }
    }

    /** Todas las fuentes empaquetadas en el APK están ya extraídas en [getFontsDir]. */
    fun isAllBundledReady(context: Context): Boolean {
        // Returns false when the APK has no fonts, so an app without a bundle never reports that
        // all bundled fonts are ready.
        val names = getBundledFontAssetNames(context)
        if (names.isEmpty()) return false
        val dir = getFontsDir(context)
        if (!dir.isDirectory) return false
        return names.all { isValidFontFile(File(dir, it)) }
    }

    /**
     * Either the global flag or this pack's own flag set to true means the user removed the pack.
     */
    fun isPackClearedByUser(context: Context, packId: String): Boolean {
        val p = prefs(context)
        return p.getBoolean(KEY_USER_CLEARED_ALL, false) ||
            p.getBoolean(KEY_USER_CLEARED_PACK_PREFIX + packId, false)
    }

    /** No re-extraer si el usuario borró todo o borró cada uno de los paquetes. */
    fun isAutoExtractSuppressedByUser(context: Context): Boolean {
        val p = prefs(context)
        if (p.getBoolean(KEY_USER_CLEARED_ALL, false)) return true
        // Needed because all{} on an empty list returns true, which would otherwise suppress
        // extraction when no packs exist.
        if (ALL_PACKS.isEmpty()) return false
        return ALL_PACKS.all { pack ->
            p.getBoolean(KEY_USER_CLEARED_PACK_PREFIX + pack.id, false)
        }
    }

    /**
     * Branches are tested in order, so a fully extracted bundle wins over the generic active text.
     * For example, 5 valid files with a bundle only partly extracted selects the second branch.
     */
    fun getStorageSummaryText(context: Context): String {
        val installed = getInstalledTotalBytes(context)
        val files = getInstalledFontFiles(context).size
        val hasBundle = hasBundledFonts(context)
        return when {
            isAllBundledReady(context) ->
                "$files fuentes integradas (100% offline) · ${formatSizeMb(installed)}"
            files > 0 && hasBundle ->
                "$files fuentes activas (offline) · ${formatSizeMb(installed)}"
            files > 0 -> "$files fuentes instaladas · ${formatSizeMb(installed)}"
            hasBundle -> "Caché de fuentes borrada · disponibles offline en el APK"
            else -> "0 fuentes descargadas · 0.0 MB ocupados"
        }
    }

    /** Texto de estado del paquete. */
    fun getPackStatusText(context: Context, packId: String): String {
        val pack = getPack(packId) ?: return ""
        val bundled = isPackBundled(context, packId)
        val installed = isPackInstalled(context, packId)
        return when {
            // A pack that is bundled but not yet extracted falls to the third branch and shows the
            // catalog estimate instead of its size on disk.
            installed && bundled -> "Integrado offline · ${formatSizeMb(getPackInstalledBytes(context, packId))}"
            installed -> "Instalado · ${formatSizeMb(getPackInstalledBytes(context, packId))}"
            bundled -> "Disponible en el APK · ~${formatSizeMb(pack.estimatedBytes)}"
            else -> "No instalado · ~${formatSizeMb(pack.estimatedBytes)}"
        }
    }

    /**
     * A running download wins over the installed state, so the label shows progress even when the
     * files are already valid. Installed bundled packs get a status label instead of a delete
     * action, which matches deletePack refusing to remove them.
     */
    fun getPackActionButtonLabel(context: Context, packId: String): String {
        val bundled = isPackBundled(context, packId)
        return when {
            isPackDownloading(packId) -> if (bundled) "Restaurando..." else "Bajando..."
            isPackInstalled(context, packId) -> if (bundled) "Integrado" else "Eliminar"
            bundled -> "Restaurar"
            else -> "Descargar"
        }
    }

    fun getPackProgressText(
        context: Context,
        packId: String,
        done: Int,
        total: Int,
        currentName: String,
    ): String {
        // Clamps a zero or negative total to 1, and shows done as 1-based. With total=13, done=0
        // gives "Descargando 1/13 · name..." (or "Restaurando" for a bundled pack), and done=13
        // gives "Finalizando 13/13...".
        val clampedTotal = total.coerceAtLeast(1)
        val verb = if (isPackBundled(context, packId)) "Restaurando" else "Descargando"
        return if (done >= clampedTotal) {
            "Finalizando $clampedTotal/$clampedTotal..."
        } else {
            "$verb ${done + 1}/$clampedTotal · $currentName..."
        }
    }

    /**
     * Copia las fuentes empaquetadas en `assets/fonts/` a [getFontsDir].
     * Bloqueante: llamar fuera del hilo principal.
     * @param respectUserChoice `false` tras "Restaurar todos" (ignora marcas de borrado).
     */
    fun extractBundledFontsBlocking(context: Context, respectUserChoice: Boolean = true): Int {
        // Returns how many files were newly written; files that were already valid add nothing to
        // the count.
        val app = context.applicationContext ?: context
        val dir = getFontsDir(app)
        // When the user has removed the packs, nothing is copied, but an existing directory is
        // still registered with the engine so fonts already installed stay in use.
        if (respectUserChoice && isAutoExtractSuppressedByUser(app)) {
            if (dir.isDirectory) {
                runCatching { RustOfficeEngine.setCustomFontsDir(dir.absolutePath) }
            }
            return 0
        }
        val names = getBundledFontAssetNames(app)
        if (names.isEmpty()) return 0
        // If the directory cannot be created, extraction ends and returns 0.
        if (!dir.exists() && !dir.mkdirs()) return 0

        // Maps each catalog file name to its owning pack id so per-pack removal flags can be
        // honoured. A name listed in two packs keeps the last pack, and bundled files that belong
        // to no pack are never skipped by the flags.
        val packByName = buildMap {
            ALL_PACKS.forEach { pack ->
                pack.fonts.forEach { asset -> put(asset.fileName, pack.id) }
            }
        }

        var written = 0
        // One buffer is reused for every file in this call.
        val ioBuf = ByteArray(IO_BUFFER_BYTES)
        names.forEach { fileName ->
            if (respectUserChoice) {
                val owningPack = packByName[fileName]
                // Skips files of packs the user removed; with respectUserChoice = false this check
                // is not made at all.
                if (owningPack != null && isPackClearedByUser(app, owningPack)) return@forEach
            }
            val dest = File(dir, fileName)
            // Destination files that are already valid are left untouched, so repeated calls
            // rewrite nothing that is already in place.
            if (isValidFontFile(dest)) return@forEach
            // The dot prefix and .tmp suffix keep the partial copy out of getInstalledFontFiles.
            val tmp = File(dir, ".$fileName.tmp")
            val ok = runCatching {
                app.assets.open("fonts/$fileName").use { input ->
                    tmp.outputStream().use { output ->
                        var read = input.read(ioBuf)
                        while (read > 0) {
                            output.write(ioBuf, 0, read)
                            read = input.read(ioBuf)
                        }
                        output.flush()
                    }
                }
                // The copy is validated before it replaces the destination, so a corrupt copy
                // never takes the target name.
                if (!isValidFontFile(tmp)) {
                    tmp.delete()
                    false
                } else {
                    atomicReplace(tmp, dest)
                    true
                }
            }.getOrElse { false }
            if (ok) {
                written++
            } else {
                runCatching { tmp.delete() }
            }
        }
        // Registers the directory with the engine after every extraction pass, even when nothing
        // was written; errors from that call are ignored.
        runCatching { RustOfficeEngine.setCustomFontsDir(dir.absolutePath) }
        return written
    }

    /** «Restaurar todos»: borra las marcas de usuario y vuelve a copiar todo el catálogo del APK. */
    fun restoreAllBundledFontsBlocking(context: Context): Int {
        val app = context.applicationContext ?: context
        // Clears the global flag and every per-pack removal flag, then extracts with
        // respectUserChoice = false, so no flag is consulted during that pass.
        prefs(app).edit().apply {
            remove(KEY_USER_CLEARED_ALL)
            ALL_PACKS.forEach { remove(KEY_USER_CLEARED_PACK_PREFIX + it.id) }
            apply()
        }
        return extractBundledFontsBlocking(app, respectUserChoice = false)
    }

    /** Restaura un paquete vía [downloadPackAsync], que usa primero las fuentes del APK. */
    fun restorePackFromApkAsync(
        context: Context,
        packId: String,
        onProgress: (fontIndex: Int, fontTotal: Int, currentFontName: String) -> Unit,
        onComplete: (success: Boolean, message: String) -> Unit,
    ) {
        // Delegates to the download path, which tries the APK asset for each file before going to
        // the network.
        downloadPackAsync(context, packId, onProgress, onComplete)
    }

    /**
     * Copies one assets/fonts entry into destFile through a temp file. It returns false when the
     * asset is absent, the copy fails or the result is not a valid font, and deletes the temp file
     * in each of those cases.
     */
    private fun extractSingleBundledFontIfPresent(
        context: Context,
        fileName: String,
        dir: File,
        destFile: File,
    ): Boolean {
        val tmp = File(dir, ".$fileName.tmp")
        // A missing asset makes open throw; getOrElse turns that into false, and the caller then
        // falls back to downloadSingleFont.
        return runCatching {
            context.assets.open("fonts/$fileName").use { input ->
                tmp.outputStream().use { output ->
                    val buf = ByteArray(IO_BUFFER_BYTES)
                    var read = input.read(buf)
                    while (read > 0) {
                        output.write(buf, 0, read)
                        read = input.read(buf)
                    }
                    output.flush()
                }
            }
            if (isValidFontFile(tmp)) {
                atomicReplace(tmp, destFile)
                true
            } else {
                tmp.delete()
                false
            }
        }.getOrElse {
            runCatching { tmp.delete() }
            false
        }
    }

    /**
     * Descarga secuencial en un hilo de fondo. Nunca bloquea el hilo principal.
     * @param onProgress (índice 0..total-1, total, nombre de fuente actual) en el hilo principal.
     */
    fun downloadPackAsync(
        context: Context,
        packId: String,
        onProgress: (fontIndex: Int, fontTotal: Int, currentFontName: String) -> Unit,
        onComplete: (success: Boolean, message: String) -> Unit,
    ) {
        // An unknown id reports failure through onComplete posted to the main thread, never
        // synchronously.
        val pack = getPack(packId) ?: run {
            mainHandler.post { onComplete(false, "Paquete de fuentes no encontrado") }
            return
        }
        val appCtx = context.applicationContext ?: context
        // Computed before the thread starts; it only selects the wording of the messages.
        val packBundled = isPackBundled(appCtx, packId)
        // add returns false when the id is already present. A second call for a pack in progress
        // therefore fails at once without starting another thread.
        if (!activeDownloads.add(packId)) {
            val busyMsg = if (packBundled) "Este paquete ya se está restaurando"
            else "Este paquete ya se está instalando"
            mainHandler.post { onComplete(false, busyMsg) }
            return
        }
        // Clears the removal flags as soon as the pack is requested, before any file is fetched,
        // so even a failed download leaves the pack eligible for automatic extraction.
        prefs(appCtx).edit()
            .putBoolean(KEY_USER_CLEARED_ALL, false)
            .putBoolean(KEY_USER_CLEARED_PACK_PREFIX + packId, false)
            .apply()

        // Files are processed one after another on a single thread, and the first exception aborts
        // the rest of the pack.
        Thread({
            try {
                val dir = getFontsDir(appCtx)
                if (!dir.exists() && !dir.mkdirs()) {
                    throw IOException("No se pudo crear el directorio de fuentes")
                }
                // Counts files that had to come from the network. A count of zero for a bundled
                // pack selects the "restored from the APK" success message.
                var networkFetches = 0
                val totalFonts = pack.fonts.size
                pack.fonts.forEachIndexed { index, asset ->
                    val destFile = File(dir, asset.fileName)
                    // Progress indices are 0-based. The final total/total post after the loop is
                    // what getPackProgressText turns into "Finalizando".
                    mainHandler.post { onProgress(index, totalFonts, asset.fileName) }
                    // Valid files are skipped, so running the method again after a partial failure
                    // only fetches the missing files.
                    if (!isValidFontFile(destFile)) {
                        if (!extractSingleBundledFontIfPresent(appCtx, asset.fileName, dir, destFile)) {
                            // Called only when copying from the APK fails. It throws IOException
                            // on any failure, which ends the loop and reaches the catch below.
                            downloadSingleFont(asset, dir, destFile)
                            networkFetches++
                        }
                    }
                }
                // The directory is registered with the engine before the success callbacks are
                // posted.
                runCatching { RustOfficeEngine.setCustomFontsDir(dir.absolutePath) }
                val totalBytes = getPackInstalledBytes(appCtx, packId)
                val successMsg =
                    when {
                        networkFetches == 0 && packBundled ->
                            "${pack.title} restaurado desde el APK (${formatSizeMb(totalBytes)})"
                        else ->
                            "${pack.title} instalado (${formatSizeMb(totalBytes)})"
                    }
                mainHandler.post {
                    // Posts the final total/total progress and onComplete in one block, so
                    // observers see "Finalizando" immediately before completion.
                    onProgress(totalFonts, totalFonts, pack.fonts.lastOrNull()?.fileName ?: "")
                    onComplete(true, successMsg)
                }
            } catch (e: Throwable) {
                // Any failure, including an Error, gets one generic message chosen only by whether
                // the pack is bundled; the exception text is not shown.
                val failMsg = if (packBundled)
                    "No se pudieron restaurar las fuentes desde el APK"
                else
                    "Sin conexión o descarga interrumpida"
                mainHandler.post { onComplete(false, failMsg) }
            } finally {
                // Runs on the worker thread on both success and failure, freeing the id for
                // another attempt. This can happen before the posted onComplete has run.
                activeDownloads.remove(packId)
            }
        }, "CarbonOffice-FontPack-$packId").apply {
            // Daemon thread, so it does not keep the JVM alive on its own.
            isDaemon = true
            start()
        }
    }

    /**
     * Records the per-pack removal flag first, so later automatic extraction skips the pack. It
     * then deletes only the pack's own file names and their temp files.
     */
    fun deletePack(context: Context, packId: String) {
        val pack = getPack(packId) ?: return
        val app = context.applicationContext ?: context
        // Los paquetes integrados en el APK no se borran.
        if (isPackBundled(app, packId)) return
        prefs(app).edit()
            .putBoolean(KEY_USER_CLEARED_PACK_PREFIX + packId, true)
            .apply()
        val dir = getFontsDir(app)
        if (!dir.isDirectory) return
        pack.fonts.forEach { asset ->
            runCatching { File(dir, asset.fileName).delete() }
            runCatching { File(dir, ".${asset.fileName}.tmp").delete() }
        }
    }

    /**
     * Deletes every regular file in the directory whose name is not shipped in assets/fonts,
     * including leftover temp files and fonts outside any pack. Copies of bundled fonts stay.
     */
    fun deleteAllFonts(context: Context) {
        val app = context.applicationContext ?: context
        val bundledNames = getBundledFontAssetNames(app).toHashSet()
        val dir = getFontsDir(app)
        if (!dir.isDirectory) return
        dir.listFiles()?.forEach { file ->
            if (file.isFile && file.name !in bundledNames) {
                runCatching { file.delete() }
            }
        }
    }

    /**
     * Streams one URL to a temp file and moves it into place. Every failure path deletes the temp
     * file and rethrows as IOException, so callers handle a single exception type.
     */
    private fun downloadSingleFont(asset: FontAsset, dir: File, destFile: File) {
        val tmpFile = File(dir, ".${asset.fileName}.tmp")
        // Removes a temp file left by an earlier interrupted attempt.
        if (tmpFile.exists()) tmpFile.delete()

        val connection = openHttpsConnection(asset.url)
        try {
            // openHttpsConnection has already read this status, so only non-redirect codes reach
            // here; any code other than 200 is an error.
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP $code al descargar ${asset.fileName}")
            }
            // A missing or non-positive Content-Length becomes null, which turns off both the
            // early size check and the completeness check below.
            val expected = connection.contentLengthLong.takeIf { it > 0L }
            if (expected != null && expected > MAX_FONT_BYTES) {
                throw IOException("Fuente demasiado grande: ${asset.fileName}")
            }
            var written = 0L
            BufferedInputStream(connection.inputStream, IO_BUFFER_BYTES).use { input ->
                FileOutputStream(tmpFile).use { output ->
                    val buffer = ByteArray(IO_BUFFER_BYTES)
                    var read: Int
                    // The loop ends when read returns -1; zero-length reads are skipped without
                    // being counted.
                    while (input.read(buffer).also { read = it } >= 0) {
                        if (read == 0) continue
                        written += read
                        // Checked before writing, so the temp file never grows past MAX_FONT_BYTES
                        // even when the server sent no length.
                        if (written > MAX_FONT_BYTES) {
                            throw IOException("Límite de tamaño excedido para ${asset.fileName}")
                        }
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                }
            }
            // Compares the received byte count with the declared Content-Length. For example,
            // 400_000 bytes received against 496_268 declared throws as an incomplete download.
            if (expected != null && written != expected) {
                throw IOException("Descarga incompleta para ${asset.fileName} ($written/$expected B)")
            }
            if (!isValidFontFile(tmpFile)) {
                throw IOException("Cabecera TTF/OTF inválida para ${asset.fileName}")
            }
            atomicReplace(tmpFile, destFile)
        } catch (e: Throwable) {
            runCatching { tmpFile.delete() }
            // Wraps non-IO throwables so callers only see IOException. This catch also covers
            // errors thrown by atomicReplace.
            throw if (e is IOException) e else IOException("Error descargando ${asset.fileName}", e)
        } finally {
            // The connection is released on success and failure alike.
            connection.disconnect()
        }
    }

    /** HTTPS solo: sigue redirecciones 301/302/303/307/308. */
    private fun openHttpsConnection(initialUrl: String): HttpURLConnection {
        // Each pass opens one request. repeat runs MAX_REDIRECTS + 1 = 6 times, so at most 5
        // redirects are followed before the final throw.
        var url = initialUrl
        repeat(MAX_REDIRECTS + 1) {
            // Checked on every hop, so a redirect to a plain http URL fails on the next pass.
            if (!url.startsWith("https://", ignoreCase = true)) {
                throw IOException("Solo se permiten descargas HTTPS")
            }
            val connection = URL(url).openConnection() as? HttpURLConnection
                ?: throw IOException("No se pudo abrir conexión HTTPS")
            // Redirects are followed by hand here so that the scheme check applies to every
            // target.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Accept", "application/octet-stream, font/ttf, font/otf, */*")
            // Requests uncompressed bytes so the received length can be compared with
            // Content-Length.
            connection.setRequestProperty("Accept-Encoding", "identity")

            val code = connection.responseCode
            // HttpURLConnection has no named constants for 307 and 308, hence the literals.
            val isRedirect = code == HttpURLConnection.HTTP_MOVED_PERM ||
                code == HttpURLConnection.HTTP_MOVED_TEMP ||
                code == HttpURLConnection.HTTP_SEE_OTHER ||
                code == 307 ||
                code == 308
            if (!isRedirect) {
                // The returned connection has already read its response code; the caller owns it
                // and must disconnect it.
                return connection
            }
            val location = connection.getHeaderField("Location")?.trim()
            connection.disconnect()
            if (location.isNullOrEmpty()) {
                throw IOException("Redirección vacía ($code)")
            }
            // Location is resolved against the current URL, so a relative value such as /a/b.ttf
            // keeps the current host.
            url = URL(URL(url), location).toString()
        }
        throw IOException("Demasiadas redirecciones HTTPS")
    }

    /**
     * Moves tmpFile onto destFile. It tries a plain rename first, then deletes the old destination
     * and renames again. As a last resort it copies the bytes, deletes the temp file and validates
     * the copy. It throws IOException when the destination cannot be removed or the copied file
     * fails validation.
     */
    private fun atomicReplace(tmpFile: File, destFile: File) {
        if (!tmpFile.renameTo(destFile)) {
            if (destFile.exists() && !destFile.delete()) {
                throw IOException("No se pudo reemplazar ${destFile.name}")
            }
            if (!tmpFile.renameTo(destFile)) {
                tmpFile.inputStream().use { input ->
                    destFile.outputStream().use { output ->
                        val buffer = ByteArray(IO_BUFFER_BYTES)
                        var read: Int
                        while (input.read(buffer).also { read = it } >= 0) {
                            output.write(buffer, 0, read)
                        }
                        output.flush()
                    }
                }
                tmpFile.delete()
                if (!isValidFontFile(destFile)) {
                    runCatching { destFile.delete() }
                    throw IOException("Falló la verificación final de ${destFile.name}")
                }
            }
        }
    }

    /**
     * Verificación ligera de cabecera TTF/OTF (sin extraer el archivo).
     * @return false si falta el archivo, es muy pequeño o no coincide con el magic esperado.
     */
    fun isValidFontFile(file: File): Boolean {
        // Directories and missing paths are rejected first. The size window then rejects empty or
        // oversized files without opening them.
        if (!file.isFile) return false
        val length = file.length()
        if (length < MIN_FONT_BYTES || length > MAX_FONT_BYTES) return false
        // Any I/O exception while reading counts as invalid instead of propagating.
        return runCatching {
            FileInputStream(file).use { input ->
                val header = ByteArray(4)
                var offset = 0
                // Loops because read may return fewer than four bytes; reaching end of stream
                // before four bytes makes the file invalid.
                while (offset < header.size) {
                    val read = input.read(header, offset, header.size - offset)
                    if (read <= 0) return false
                    offset += read
                }
                hasValidFontMagic(header)
            }
        }.getOrDefault(false)
    }

    /**
     * Checks only the first four bytes against the signatures below; the rest of the file is not
     * inspected.
     */
    private fun hasValidFontMagic(h: ByteArray): Boolean {
        if (h.size < 4) return false
        // Masks each byte to 0..255 because Kotlin Byte is signed.
        val r0 = h[0].toInt() and 0xFF
        val r1 = h[1].toInt() and 0xFF
        val r2 = h[2].toInt() and 0xFF
        val r3 = h[3].toInt() and 0xFF
        return when {
            // TrueType version 1.0
            r0 == 0x00 && r1 == 0x01 && r2 == 0x00 && r3 == 0x00 -> true
            // OpenType 'OTTO'
            r0 == 0x4F && r1 == 0x54 && r2 == 0x54 && r3 == 0x4F -> true
            // Legacy 'true'
            r0 == 0x74 && r1 == 0x72 && r2 == 0x75 && r3 == 0x65 -> true
            // Font collection 'ttcf'
            r0 == 0x74 && r1 == 0x74 && r2 == 0x63 && r3 == 0x66 -> true
            else -> false
        }
    }
}
