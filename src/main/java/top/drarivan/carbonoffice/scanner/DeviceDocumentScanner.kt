/*
 * Builds one list of document and image entries from device storage, and reports and requests
 * storage permission. scanAllDocuments gathers candidate root directories and drops any root
 * nested under a shorter one. It then has the native bridge list each root as tab-separated
 * records, with a Java directory walk used only for the workspace root when its native result is
 * empty. MediaStore queries fill gaps when full access is missing or the native pass found
 * nothing, and can also add images. Every stage shares the seenPaths and seenUris sets and one
 * output list, so an item added earlier is skipped later, and the result is sorted newest first.
 */
package top.drarivan.carbonoffice.scanner

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import top.drarivan.carbonoffice.core.RustDocumentBridge
import top.drarivan.carbonoffice.model.CarbonFileEntry
import top.drarivan.carbonoffice.model.CarbonFormat
import java.io.File
import java.util.Locale

/**
 * スキャン順:
 * 1) CarbonOffice 専用ワークスペース（常に可能）
 * 2) 読み取り可能な外部ストレージルート（読めなければ読める個別領域）と各ストレージボリュームのルート
 * 3) フル権限がない、またはネイティブスキャンで 0 件なら MediaStore を検索
 */
object DeviceDocumentScanner {

    /**
     * Request code passed to requestPermissions below Android 11, so a caller handling the
     * permission result must compare against this value.
     */
    const val REQ_LEGACY_STORAGE = 2041

    /** 対応ドキュメント拡張子ごとの LIKE パターン（"%.ext"） */
    private val MEDIASTORE_DOCUMENT_PATTERNS: Array<String> =
        CarbonFormat.SUPPORTED_DOCUMENT_EXTENSIONS.map { "%.$it" }.toTypedArray()

    /** パターンごとに 1 つずつ並べた表示名の LIKE 条件 */
    private val MEDIASTORE_DOCUMENT_SELECTION: String =
        MEDIASTORE_DOCUMENT_PATTERNS.joinToString(separator = "") { "LOWER(_display_name) LIKE ?" }

    /** 全ストレージ権限（Android 11+）を保持しているか */
    fun hasFullStorageAccess(context: Context): Boolean {
        // From Android 11 (R) only the all-files-access grant counts as full access; below R,
        // holding READ_EXTERNAL_STORAGE is treated as full access.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /** アプリに「すべてのファイル」へのアクセスを要求する Settings にジャンプ */
    fun requestStorageAccess(activity: Activity) {
        // The per-package settings screen is tried first; if starting it throws, the general
        // all-files screen is opened instead, and a failure there is swallowed by runCatching so
        // this method never throws from that branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:${activity.packageName}")
                )
                activity.startActivity(intent)
            } catch (_: Throwable) {
                runCatching {
                    activity.startActivity(
                        Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                    )
                }
            }
        } else {
            // Below R the legacy runtime permissions are requested, and the answer arrives through
            // the activity's permission callback tagged with REQ_LEGACY_STORAGE.
            activity.requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ),
                REQ_LEGACY_STORAGE,
            )
        }
    }

    /** アプリ専用のワークスペース …/Documents/CarbonOffice/ を取得（書き込み可） */
    fun getAppWorkspaceDir(context: Context): File {
        // 書き込みに権限が要らない領域を優先（/Android/data/<pkg>/files/Documents/CarbonOffice）
        val root = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            ?: context.filesDir
        // The base is the app-specific external Documents directory, or internal filesDir when
        // getExternalFilesDir returns null; the directory is created on first use.
        val dir = File(root, "CarbonOffice")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /** 公開 Documents ディレクトリ（フル権限時のみ有効）。/Documents/CarbonOffice/ */
    fun getPublicDocumentsDir(context: Context): File {
        // The public Documents directory is returned only when full access is held, the folder
        // exists or can be created, and it is writable; in every other case the app workspace is
        // used.
        if (hasFullStorageAccess(context)) {
            val pub = runCatching {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            }.getOrNull()
            if (pub != null) {
                val dir = File(pub, "CarbonOffice")
                if (dir.exists() || dir.mkdirs()) {
                    if (dir.canWrite()) return dir
                }
            }
        }
        return getAppWorkspaceDir(context)
    }

    /** アプリ内部キャッシュ・一時展開用のパス群か */
    private fun isAppInternalCachePath(absPath: String): Boolean {
        // Lowercasing with Locale.ROOT makes the match case-insensitive and independent of the
        // device locale; a path containing any of these segments is excluded by every scanning
        // stage.
        val p = absPath.lowercase(Locale.ROOT)
        // 自アプリのキャッシュ / data ディレクトリ（自アプリのみ）
        if (p.contains("/android/data/boku.carbonoffice/cache/")) return true
        if (p.contains("/boku.carbonoffice/cache/")) return true
        // 展開したローカルコピー
        if (p.contains("/opened_docs/")) return true
        return false
    }

    /**
     * 全ドキュメントをスキャン。
     * - フル権限がない、またはネイティブスキャンで 0 件なら MediaStore からも検索する
     * - アプリの内部キャッシュ（opened_docs 等）は除外
     */
    fun scanAllDocuments(
        context: Context,
        favoriteKeys: Set<String>,
        includeImages: Boolean = true,
    ): List<CarbonFileEntry> {
        // LinkedHashSet drops exact duplicate paths while keeping insertion order, although the
        // order is later replaced by a length sort.
        val rootDirs = LinkedHashSet<String>()

        // (a) 常にアプリ専用ワークスペースを追加（CarbonOffice 自身が作ったファイル）
        val workspace = getAppWorkspaceDir(context).absolutePath
        // The workspace is added unconditionally, so it is scanned even without any storage
        // permission.
        rootDirs.add(workspace)

        // (b) 外部ストレージルートの決定
        val external: File? = runCatching { Environment.getExternalStorageDirectory() }.getOrNull()
        // Read once here and used only to decide whether the MediaStore document query runs.
        val hasFullAccess = hasFullStorageAccess(context)

        if (external != null) {
            // A readable storage root covers everything under it; otherwise only the separately
            // readable areas below are added.
            if (external.canRead()) {
                rootDirs.add(external.absolutePath)
            } else {
                // ルートを読めない場合は、読める個別領域だけ追加
                val legacyDirs = listOf("Android/media")
                for (sub in legacyDirs) {
                    val d = File(external, sub)
                    if (d.isDirectory && d.canRead()) rootDirs.add(d.absolutePath)
                }
                // Documents / Download も読めれば追加
                runCatching { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) }
                    .getOrNull()?.takeIf { it.isDirectory && it.canRead() }?.let { rootDirs.add(it.absolutePath) }
                runCatching { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) }
                    .getOrNull()?.takeIf { it.isDirectory && it.canRead() }?.let { rootDirs.add(it.absolutePath) }
            }
        }

        // (c) アプリ専用外部ディレクトリ（…/Android/data/…）から各ストレージボリュームのルートを推定して追加
        val appDirs = runCatching { context.getExternalFilesDirs(null) }.getOrNull()
        if (appDirs != null) {
            for (d in appDirs.filterNotNull()) {
                val p = d.absolutePath
                // The volume root is the prefix before "/Android/data/"; for example
                // /storage/emulated/0/Android/data/pkg/files yields /storage/emulated/0. idx > 0
                // requires a non-empty prefix, and the match is case-sensitive.
                val idx = p.indexOf("/Android/data/")
                if (idx > 0) {
                    val volumeRoot = File(p.substring(0, idx))
                    if (volumeRoot.isDirectory && volumeRoot.canRead()) rootDirs.add(volumeRoot.absolutePath)
                }
            }
        }

        // スキャン時に暗黙重複を除く（親ディレクトリがあるなら子を除外、ワークスペースは常に残す）
        val normalized = rootDirs.map { it.trimEnd(*charArrayOf()) }.distinct().sortedBy { it.length }
        val filteredRoots = mutableListOf<String>()
        for (r in normalized) {
            var covered = false
            // The workspace is never treated as covered, so it stays a root of its own even when
            // it lies under another root.
            if (r != workspace.trimEnd(*charArrayOf())) {
                for (existing in filteredRoots) {
                    // Appending "/" stops sibling prefixes from matching: with existing
                    // /storage/emulated/0, the root /storage/emulated/0/Download is dropped, but
                    // /storage/emulated/01 is kept.
                    if (r.startsWith("$existing/")) {
                        covered = true; break
                    }
                }
            }
            if (!covered) filteredRoots.add(r)
        }

        // These sets are shared by all later stages and are the only guard against the same file
        // appearing twice.
        val seenPaths = HashSet<String>(256)
        val seenUris = HashSet<String>(256)
        val out = ArrayList<CarbonFileEntry>(128)
        var nativeCount = 0

        // A root whose native result is empty contributes nothing, except the workspace, which is
        // then walked in Java.
        for (root in filteredRoots) {
            val batch = RustDocumentBridge.scanDocumentsWithMetaNative(root, 10)
            if (batch.isNotEmpty()) {
                // "lastModified\tsize\tpath\n"
                var i = 0
                val n = batch.length
                // Each record is lastModified, tab, size, tab, path, ending at a newline; the last
                // record may lack the newline because lf then becomes n. Records without two tabs
                // before their newline are skipped, and the path runs from the second tab to the
                // line end.
                while (i < n) {
                    val lf = batch.indexOf('\n', i).let { if (it < 0) n else it }
                    val tab1 = batch.indexOf('\t', i)
                    if (tab1 in i until lf) {
                        val tab2 = batch.indexOf('\t', tab1 + 1)
                        if (tab2 in tab1 until lf) {
                            // Numbers that fail to parse become 0 rather than dropping the record.
                            val modified = batch.substring(i, tab1).toLongOrNull() ?: 0L
                            val sizeBytes = batch.substring(tab1 + 1, tab2).toLongOrNull() ?: 0L
                            val abs = batch.substring(tab2 + 1, lf)
                            if (abs.isNotEmpty() && !isAppInternalCachePath(abs)) {
                                if (seenPaths.add(abs)) {
                                    val nameIdx = abs.lastIndexOf('/') + 1
                                    // With no slash (nameIdx 0) or a trailing slash (nameIdx equal
                                    // to the length), the whole path is used as the name.
                                    val name = if (nameIdx in 1 until abs.length) abs.substring(nameIdx) else abs
                                    val fmt = CarbonFormat.fromFileName(name)
                                    // Only files whose name maps to a known format are kept; the
                                    // path stays in seenPaths even when rejected here.
                                    if (fmt != CarbonFormat.UNKNOWN) {
                                        val f = File(abs)
                                        val uriStr = Uri.fromFile(f).toString()
                                        seenUris.add(uriStr)
                                        // Values from 1 to 9,999,999,999 are taken as seconds and
                                        // scaled, e.g. 1700000000 becomes 1700000000000; larger
                                        // values are kept as milliseconds and 0 stays 0.
                                        val ms = if (modified in 1L..9_999_999_999L) modified * 1000L else modified
                                        // An entry is a favorite if favoriteKeys holds either its
                                        // absolute path or its file URI string.
                                        out.add(
                                            CarbonFileEntry(
                                                uriString = uriStr,
                                                displayName = name,
                                                format = fmt,
                                                sizeBytes = sizeBytes,
                                                lastModifiedMs = ms,
                                                localPath = abs,
                                                isFavorite = favoriteKeys.contains(abs) || favoriteKeys.contains(uriStr),
                                            ),
                                        )
                                        nativeCount++
                                    }
                                }
                            }
                        }
                    }
                    // Moves past the newline; when the last record has none, i becomes n + 1 and
                    // the loop ends.
                    i = lf + 1
                }
            } else if (root == workspace.trimEnd(*charArrayOf())) {
                // ネイティブスキャンが空なら、ワークスペースだけは Java で列挙
                scanFallbackDir(File(root), 3, seenPaths, seenUris, favoriteKeys, out)
            }
        }

        // (d) 権限不足、またはネイティブスキャンが 0 件のとき MediaStore を補って拾う
        if (!hasFullAccess || nativeCount == 0) {
            // nativeCount counts only entries parsed from native output, so entries found by the
            // workspace fallback walk still leave this query enabled.
            queryMediaStore(context, seenPaths, seenUris, favoriteKeys, out)
        }

        // (e) MediaStore.Images ベースの画像一覧（最大 300 件）
        if (includeImages) {
            queryMediaStoreImages(context, seenPaths, seenUris, favoriteKeys, out)
        }

        // 最終ソート: 更新日時降順
        if (out.size > 1) {
            // sortByDescending is stable, so entries with equal timestamps keep the order in which
            // the stages added them.
            out.sortByDescending { it.lastModifiedMs }
        }

        return out
    }

    /**
     * Adds images from MediaStore, newest first, with the format set to IMAGE without any
     * extension check. App cache paths, hidden or blank names, and paths or URIs already recorded
     * are skipped, and any query failure is swallowed by runCatching so the scan still returns.
     */
    private fun queryMediaStoreImages(
        context: Context,
        seenPaths: MutableSet<String>,
        seenUris: MutableSet<String>,
        favoriteKeys: Set<String>,
        out: MutableList<CarbonFileEntry>,
    ) {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val proj = mutableListOf(
            "",
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.DATA,
        )
        // RELATIVE_PATH exists only from Android 10 (Q), so it is requested only there, and its
        // index is -1 otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            proj.add(MediaStore.Images.Media.RELATIVE_PATH)
        }
        val sortOrder = "${MediaStore.Images.Media.DATE_MODIFIED} DESC"
        runCatching {
            context.contentResolver.query(collection, proj.toTypedArray(), null, null, sortOrder)?.use { cursor ->
                val idIdx = cursor.getColumnIndexOrThrow("")
                val nameIdx = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
                val sizeIdx = cursor.getColumnIndex(MediaStore.Images.Media.SIZE)
                val modIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)
                val dataIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                val relPathIdx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH)
                } else -1
                var added = 0
                val cap = 300
                // The cap counts only rows actually added, and because rows arrive newest first,
                // the 300 newest surviving images are kept.
                while (cursor.moveToNext() && added < cap) {
                    val id = cursor.getLong(idIdx)
                    // A missing or null DATA value gives an empty path, which turns off path-based
                    // deduplication for that row.
                    val absPath = if (dataIdx >= 0) cursor.getString(dataIdx).orEmpty() else ""
                    if (absPath.isNotEmpty() && isAppInternalCachePath(absPath)) continue
                    val displayName = if (nameIdx >= 0) cursor.getString(nameIdx).orEmpty() else ""
                    val name = displayName.ifBlank { absPath.substringAfterLast('/') }
                    if (name.isBlank() || name.startsWith('.')) continue
                    val size = if (sizeIdx >= 0) cursor.getLong(sizeIdx).coerceAtLeast(0L) else 0L
                    val modS = if (modIdx >= 0) cursor.getLong(modIdx).coerceAtLeast(0L) else 0L
                    val mod = if (modS in 1L..9_999_999_999L) modS * 1000L else modS

                    val pathKey = absPath.trimEnd(*charArrayOf())
                    // A duplicate path skips the row; an empty path is never recorded.
                    if (pathKey.isNotEmpty() && !seenPaths.add(pathKey)) continue

                    // Images always get a content URI built from the row id, so a file already
                    // listed by the native scan is caught by its path, not by its URI.
                    val uri = ContentUris.withAppendedId(collection, id).toString()
                    if (!seenUris.add(uri)) continue
                    val relPath = if (relPathIdx >= 0) cursor.getString(relPathIdx).orEmpty() else ""
                    // Without an absolute path, the shown path is the relative path joined with
                    // the name, or empty if neither is known.
                    val displayPath = absPath.ifBlank {
                        if (relPath.isNotBlank()) relPath.trimEnd(*charArrayOf()) + "/" + name else ""
                    }

                    out.add(
                        CarbonFileEntry(
                            uriString = uri,
                            displayName = name,
                            format = CarbonFormat.IMAGE,
                            sizeBytes = size,
                            lastModifiedMs = mod,
                            localPath = displayPath,
                            isFavorite = favoriteKeys.contains(displayPath) || favoriteKeys.contains(uri),
                        ),
                    )
                    added++
                }
            }
        }
    }

    /**
     * Walks dir recursively: called with depth 3, it lists files in dir and in up to three nested
     * levels of subdirectories, since a directory reached at depth -1 returns at once. Hidden
     * entries, empty files and unknown formats are skipped.
     */
    private fun scanFallbackDir(
        dir: File,
        depth: Int,
        seenPaths: MutableSet<String>,
        seenUris: MutableSet<String>,
        favoriteKeys: Set<String>,
        out: MutableList<CarbonFileEntry>,
    ) {
        if (depth < 0) return
        // listFiles returns null for an unreadable path or one that is not a directory, which ends
        // this branch quietly.
        val children = dir.listFiles() ?: return
        for (child in children) {
            if (child.name.startsWith('.')) continue
            if (child.isDirectory) {
                scanFallbackDir(child, depth - 1, seenPaths, seenUris, favoriteKeys, out)
                continue
            }
            if (!child.isFile) continue
            if (child.length() <= 0L) continue
            val format = CarbonFormat.fromFileName(child.name)
            if (format == CarbonFormat.UNKNOWN) continue
            // Deduplication uses the canonical path, falling back to the absolute path if
            // resolving fails, while the entry itself stores the absolute path.
            val canonical = runCatching { child.canonicalPath }.getOrDefault(child.absolutePath)
            if (!seenPaths.add(canonical)) continue
            val uri = Uri.fromFile(child).toString()
            seenUris.add(uri)
            out.add(
                CarbonFileEntry(
                    uriString = uri,
                    displayName = child.name,
                    format = format,
                    sizeBytes = child.length(),
                    lastModifiedMs = child.lastModified(),
                    localPath = child.absolutePath,
                    isFavorite = favoriteKeys.contains(child.absolutePath) || favoriteKeys.contains(uri),
                ),
            )
        }
    }

    /**
     * Finds document files in MediaStore's external files collection by display-name LIKE
     * patterns, newest first, and adds at most 2048 new entries. Rows pass the same cache,
     * hidden-name and format filters as the native scan, then are deduplicated by canonical path
     * and by URI; query failures are swallowed by runCatching.
     */
    private fun queryMediaStore(
        context: Context,
        seenPaths: MutableSet<String>,
        seenUris: MutableSet<String>,
        favoriteKeys: Set<String>,
        out: MutableList<CarbonFileEntry>,
    ) {
        val collection = MediaStore.Files.getContentUri("external")
        val proj = mutableListOf(
            "",
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DATA,
        ).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(MediaStore.Files.FileColumns.RELATIVE_PATH)
        }

        // The selection has one placeholder per entry in MEDIASTORE_DOCUMENT_PATTERNS, which is
        // passed as the matching argument array.
        val selection = MEDIASTORE_DOCUMENT_SELECTION
        val sortOrder = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"

        runCatching {
            context.contentResolver.query(collection, proj.toTypedArray(), selection, MEDIASTORE_DOCUMENT_PATTERNS, sortOrder)?.use { cursor ->
                val idIdx = cursor.getColumnIndexOrThrow("")
                val nameIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val sizeIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
                val modIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
                val dataIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                val relPathIdx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cursor.getColumnIndex(MediaStore.Files.FileColumns.RELATIVE_PATH)
                } else -1

                var added = 0
                val cap = 2048
                while (cursor.moveToNext() && added < cap) {
                    val id = cursor.getLong(idIdx)
                    val absPath = if (dataIdx >= 0) cursor.getString(dataIdx).orEmpty() else ""
                    // アプリの内部キャッシュ（opened_docs 等）は除外
                    if (absPath.isNotEmpty() && isAppInternalCachePath(absPath)) continue

                    val displayName = if (nameIdx >= 0) cursor.getString(nameIdx).orEmpty() else ""
                    val name = displayName.ifBlank { absPath.substringAfterLast('/') }
                    if (name.isBlank() || name.startsWith('.')) continue

                    // The format is checked again from the name, so a row the pattern matched but
                    // fromFileName rejects is dropped.
                    val format = CarbonFormat.fromFileName(name)
                    if (format == CarbonFormat.UNKNOWN) continue

                    val size = if (sizeIdx >= 0) cursor.getLong(sizeIdx).coerceAtLeast(0L) else 0L
                    val modS = if (modIdx >= 0) cursor.getLong(modIdx).coerceAtLeast(0L) else 0L
                    val mod = if (modS in 1L..9_999_999_999L) modS * 1000L else modS

                    // Canonicalizing resolves links so that the same file reached by two paths is
                    // recorded once; a failure keeps the raw path.
                    val canonical = if (absPath.isNotBlank()) {
                        runCatching { File(absPath).canonicalPath }.getOrDefault(absPath)
                    } else ""
                    if (canonical.isNotBlank() && !seenPaths.add(canonical)) continue

                    val javaFile = if (absPath.isNotBlank()) File(absPath) else null
                    // A readable local file gets a file URI, the same form the native scan stores,
                    // so seenUris catches the overlap; otherwise the row falls back to a content
                    // URI built from its id.
                    val uri = if (javaFile != null && javaFile.isFile && javaFile.canRead()) {
                        Uri.fromFile(javaFile).toString()
                    } else {
                        ContentUris.withAppendedId(collection, id).toString()
                    }

                    if (!seenUris.add(uri)) continue

                    val relPath = if (relPathIdx >= 0) cursor.getString(relPathIdx).orEmpty() else ""
                    val displayPath = absPath.ifBlank {
                        if (relPath.isNotBlank()) relPath.trimEnd(*charArrayOf()) + "/" + name else ""
                    }

                    out.add(
                        CarbonFileEntry(
                            uriString = uri,
                            displayName = name,
                            format = format,
                            sizeBytes = size,
                            lastModifiedMs = mod,
                            localPath = displayPath,
                            isFavorite = favoriteKeys.contains(displayPath) || favoriteKeys.contains(uri),
                        ),
                    )
                    // Only rows that reach this point count toward the 2048 cap.
                    added++
                }
            }
        }
    }
}
