package top.drarivan.carbonoffice.core

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

class CarbonFileProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "boku.carbonoffice.dndpicture"

        // Roots soportados (raíz -> directorio físico)
        private const val ROOT_CACHE = "cache"
        private const val ROOT_FILES = "files"

        /** Construye un content:// Uri para cualquier File dentro de cache/files. */
        @Throws(FileNotFoundException::class)
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            // canonicalPath resolves symlinks and ".." segments, so the prefix checks below
            // compare real locations; it can throw IOException, which propagates to the caller.
            val absFile = file.canonicalPath
            val cacheRoot = context.cacheDir.canonicalPath
            val filesRoot = context.filesDir.canonicalPath

            var root: String
            var relative: String

            // Adding the separator keeps a sibling such as ".../cache2/x" from matching the root
            // ".../cache". Example: root "/d/cache" and file "/d/cache/a/b.pdf" give relative
            // "a/b.pdf".
            if (absFile.startsWith(cacheRoot + File.separator)) {
                root = ROOT_CACHE
                relative = absFile.substring(cacheRoot.length + 1)
            } else if (absFile.startsWith(filesRoot + File.separator)) {
                root = ROOT_FILES
                relative = absFile.substring(filesRoot.length + 1)
            } else {
                // Fallback: copia a cache/shared_docs para servirlo por este provider
                // Each source folder gets its own subfolder, so two files with one name don't
                // overwrite each other's copy.
                val shared = File(context.cacheDir, "shared_docs/${absFile.substringBeforeLast(File.separatorChar).hashCode().toUInt()}").apply { mkdirs() }
                // The subfolder name is the parent directory path's hashCode as an unsigned
                // number, so copies from one folder share a subfolder. Calling again with the same
                // file overwrites its earlier copy.
                val target = File(shared, file.name)
                file.inputStream().use { ins ->
                    target.outputStream().use { outs -> ins.copyTo(outs) }
                }
                root = ROOT_CACHE
                // The copy lives under the cache root, so resolveFile later finds it as
                // cache/shared_docs/<hash>/<name>.
                relative = "shared_docs/${shared.name}/${target.name}"
            }

            // Each segment is appended separately so it is encoded on its own, and empty segments
            // from leading or doubled separators are skipped.
            val builder = Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath(root)

            // Divide por separador de ruta y agrega segmento por segmento
            relative.split(File.separatorChar).forEach { seg ->
                if (seg.isNotEmpty()) builder.appendPath(seg)
            }

            return builder.build()
        }
    }

    /** Consulta básica: soporta DISPLAY_NAME y SIZE. */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        // resolveFile returns null for an unknown root, a path outside the root or a missing file;
        // all of these surface here as FileNotFoundException.
        val file = resolveFile(uri) ?: throw FileNotFoundException("Archivo no encontrado: $uri")

        // A null or empty projection falls back to both supported columns.
        val cols: Array<out String> =
            if (projection.isNullOrEmpty()) arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE) else projection

        val names = ArrayList<String>(cols.size)
        val values = ArrayList<Any?>(cols.size)

        // Requested columns other than DISPLAY_NAME and SIZE are dropped, so the cursor can have
        // fewer columns than asked for.
        for (c in cols) {
            when (c) {
                OpenableColumns.DISPLAY_NAME -> {
                    names.add(OpenableColumns.DISPLAY_NAME)
                    values.add(file.name)
                }
                OpenableColumns.SIZE -> {
                    names.add(OpenableColumns.SIZE)
                    values.add(file.length())
                }
            }
        }

        // The cursor always holds exactly one row, whose values line up with names by index.
        return MatrixCursor(names.toTypedArray(), 1).apply {
            addRow(values.toTypedArray())
        }
    }

    /** MIME type por extensión (válido, nunca null). */
    override fun getType(uri: Uri): String {
        // An unresolvable URI yields the generic binary type instead of null.
        val file = resolveFile(uri) ?: return "application/octet-stream"
        // Locale.ROOT lowercasing lets "PDF" or "Docx" match the explicit cases below.
        val ext = file.extension.lowercase(Locale.ROOT)
        return when (ext) {
            "apk"  -> "application/vnd.android.package-archive"
            "pdf"  -> "application/pdf"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
        }
    }

    /** Abre el archivo existente en el modo pedido ("r", "w", "wt", "wa", "rw", "rwt"). */
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only files that already exist are opened, so a write mode cannot create a new file
        // through this provider.
        val file = resolveFile(uri) ?: throw FileNotFoundException("Archivo no accesible: $uri")
        // "w" truncates the file as "wt" does (parseMode alone leaves it whole), and "wa" appends.
        val pfMode = ParcelFileDescriptor.parseMode(if (mode == "w") "wt" else mode)
        return ParcelFileDescriptor.open(file, pfMode)
    }

    // ---- Helpers ----

    private fun resolveFile(uri: Uri): File? {
        // context is null until the provider is attached.
        val ctx = context ?: return null
        // Esperado: content://<authority>/<root>/<resto>
        val segs = uri.pathSegments
        // At least a root segment and one file segment are required.
        if (segs.size < 2) return null

        val root = segs[0]
        val rootDir = when (root) {
            ROOT_CACHE -> ctx.cacheDir
            ROOT_FILES -> ctx.filesDir
            else -> return null
        }

        val relative = segs.drop(1).joinToString(File.separator)
        val rawFile = File(rootDir, relative)

        // Guardas anti path traversal (esperar valores no-null con runCatching)
        val rootPath = runCatching { rootDir.canonicalPath }.getOrNull() ?: return null
        val filePath = runCatching { rawFile.canonicalPath }.getOrNull() ?: return null
        // A path equal to the root passes this check but then fails the isFile test below.
        if (!filePath.startsWith(rootPath + File.separator) && filePath != rootPath) return null
        if (!rawFile.isFile) return null

        return rawFile
    }

    // ---- Métodos no soportados ----
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    /**
     * Nothing is set up here; each call looks up the context and directories when it runs.
     */
    override fun onCreate(): Boolean = true
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
