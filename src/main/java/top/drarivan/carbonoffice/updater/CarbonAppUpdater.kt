/*
 * Checks a remote JSON manifest for a newer app version and, if the user agrees, streams the APK
 * into the cache directory, checks its SHA-256 against the manifest and hands it to the Android
 * package installer. checkOnStartup (throttled) or checkForUpdate fetches the manifest on a worker
 * thread and posts a dialog to the main thread. The dialog's button calls downloadAndInstall,
 * which on success calls installDownloadedApk. If install permission is missing, the file is kept
 * in pendingInstallApk until resumePendingInstall can launch the installer. The isChecking and
 * isDownloading flags allow at most one check and one download at a time, and every request,
 * including each redirect hop, goes through openDrarivanConnection, which refuses URLs outside
 * ALLOWED_ORIGIN.
 */
package top.drarivan.carbonoffice.updater

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import top.drarivan.carbonoffice.core.CarbonFileProvider
import top.drarivan.carbonoffice.core.RustDocumentBridge
import top.drarivan.carbonoffice.data.CarbonPrefsStore
import top.drarivan.carbonoffice.engine.OfficeEngineBridge
import top.drarivan.carbonoffice.theme.CarbonColors

/**
 * Updater de la app.
 * - Consulta latest.json (con cache-buster) en el origen permitido.
 * - Descarga el APK por streaming y verifica su SHA-256.
 * - Usa únicamente HttpURLConnection; las redirecciones se siguen a mano
 *   y cada destino Location debe seguir en el origen permitido.
 */
object CarbonAppUpdater {
    /**
     * Manifest address; checkForUpdate appends a timestamp query to it before each request.
     */
    private const val LATEST_JSON_URL = "https://updates.example/carbonoffice/latest.json"
    /**
     * Default APK address, used when the manifest has no apkUrl field.
     */
    private const val FALLBACK_APK_URL = "https://updates.example/carbonoffice/carbonoffice.apk"
    private const val ALLOWED_ORIGIN = "https://updates.example/"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours.
     */
    private const val STARTUP_THROTTLE_MS = 6L * 60L * 60L * 1000L
    /**
     * openDrarivanConnection makes at most MAX_REDIRECTS + 1 = 6 requests: the first and up to
     * five redirect hops.
     */
    private const val MAX_REDIRECTS = 5

    /**
     * True while a manifest check thread runs. It is claimed by compareAndSet in checkForUpdate
     * and cleared in that thread's finally block.
     */
    private val isChecking = AtomicBoolean(false)
    /**
     * True from the moment a download is claimed until its worker thread ends. It also makes
     * checkForUpdate refuse to start a new check.
     */
    private val isDownloading = AtomicBoolean(false)
    /**
     * Verified APK waiting for the install permission. installDownloadedApk sets it, and it is
     * cleared when the installer is launched or the user gives up. It is volatile because it is
     * read and written from different calls.
     */
    @Volatile private var pendingInstallApk: File? = null

    /**
     * The timestamp is only stored after a manifest has been read successfully, so a failed check
     * does not start the six-hour wait.
     */
    fun checkOnStartup(activity: Activity, prefs: CarbonPrefsStore) {
        val now = System.currentTimeMillis()
        // Example: a check 5 hours ago gives 18,000,000 < 21,600,000, so nothing runs.
        if (now - prefs.getLastUpdateCheckMs() < STARTUP_THROTTLE_MS) return
        // Throttle: 6h entre auto-checks.
        checkForUpdate(activity, silent = true, prefs = prefs)
    }

    /**
     * Si hay un APK ya descargado y verificado pendiente de instalar y la app
     * ya tiene permiso para instalar paquetes, lanza el instalador Android.
     */
    fun resumePendingInstall(activity: Activity) {
        val pending = pendingInstallApk ?: return
        // The file may have vanished or be empty, for example after the cache was cleared; then
        // the pending install is dropped.
        if (!pending.isFile || pending.length() <= 0L) {
            pendingInstallApk = null
            return
        }
        // Without permission the APK stays pending, so a later call can retry.
        if (activity.packageManager.canRequestPackageInstalls()) {
            // Cleared before launching, so a repeated resume does not open the installer twice.
            pendingInstallApk = null
            launchPackageInstaller(activity, pending)
        }
    }

    /**
     * silent only hides the busy, up-to-date and failure toasts; the new-version dialog is still
     * shown.
     */
    fun checkForUpdate(activity: Activity, silent: Boolean, prefs: CarbonPrefsStore? = null) {
        if (isDownloading.get()) {
            if (!silent) Toast.makeText(activity, "Ya hay una descarga de actualización en curso...", Toast.LENGTH_SHORT).show()
            return
        }
        // compareAndSet claims the flag atomically, so two quick calls cannot both start a worker
        // thread.
        if (!isChecking.compareAndSet(false, true)) {
            if (!silent) Toast.makeText(activity, "Buscando actualizaciones...", Toast.LENGTH_SHORT).show()
            return
        }
        // The worker thread posts all UI work through this main-thread handler.
        val main = Handler(Looper.getMainLooper())
        if (!silent) Toast.makeText(activity, "Buscando actualizaciones...", Toast.LENGTH_SHORT).show()
        Thread {
            try {
                val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
                val localCode = info.versionCode
                // A null versionName becomes "0.0.<code>", so parseSemver yields 0, 0 and the
                // code.
                val localName = info.versionName ?: "0.0.$localCode"
                val ua = "CarbonOffice/$localName (Android ${Build.VERSION.RELEASE})"
                // The unique timestamp query keeps caches from returning an old manifest.
                val q = "?t=${System.currentTimeMillis()}"

                val conn = openDrarivanConnection(
                    initialUrl = LATEST_JSON_URL + q,
                    userAgent = ua,
                    connectTimeoutMs = 10_000,
                    readTimeoutMs = 10_000
                )
                // disconnect runs in finally, so the connection is released even when the status
                // check or the read throws.
                val raw = try {
                    val code = conn.responseCode
                    // A non-2xx status becomes a failure toast, for example "(HTTP 404)".
                    if (code !in 200..299) throw IOException("HTTP $code")
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
                // When prefs is null, which is the default argument, no check time is stored.
                prefs?.setLastUpdateCheckMs(System.currentTimeMillis())

                // Campos leídos de latest.json: versionCode (o version), versionName,
                // sizeBytes (o size), sha256, apkUrl y changelog.
                val obj = JSONObject(raw)
                // versionCode is preferred, then "version", then 0.
                val remoteCode = obj.optInt("versionCode", obj.optInt("version", 0))
                val remoteName = obj.optString("versionName", "0.0.$remoteCode")
                val remoteSizeBytes = obj.optLong("sizeBytes", 0L)
                // With sizeBytes 12,345,678 the label is "12.3 MB"; otherwise the manifest's
                // "size" text is shown as given.
                val remoteSizeLabel = if (remoteSizeBytes > 0L) formatDecimalMb(remoteSizeBytes) else obj.optString("size", "")
                // Lowercased to match toHexLower output. A missing field gives an empty string,
                // which later fails the 64-character check.
                val remoteSha256 = obj.optString("sha256", "").trim().lowercase(Locale.US)
                val remoteUrl = obj.optString("apkUrl", FALLBACK_APK_URL).trim()
                val changelog = obj.optString("changelog", "").trim()

                val localSv = parseSemver(localName)
                val remoteSv = parseSemver(remoteName)
                // If the bridge call throws, its answer counts as false and the Kotlin comparisons
                // below decide.
                val versionNewer = runCatching {
                    RustDocumentBridge.compareVersions(
                        localCode,
                        localSv[0],
                        localSv[1],
                        localSv[2],
                        remoteCode,
                        remoteSv[0],
                        remoteSv[1],
                        remoteSv[2]
                    )
                }.getOrDefault(false)
                // Newer if any test says so. Example: local 42/1.2.3 and remote 42/1.3.0 have
                // equal codes, and compareSemver returns > 0, so the update is newer. Remote
                // 41/2.0.0 fails both Kotlin tests, so only the bridge could mark it newer.
                val isNewer = versionNewer ||
                    remoteCode > localCode ||
                    (remoteCode == localCode && compareSemver(remoteSv, localSv) > 0)

                main.post {
                    // The activity may have closed during the network call, so no dialog is shown
                    // on a window that is going away.
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    if (!isNewer) {
                        if (!silent) Toast.makeText(activity, "Ya tienes la última versión (v$localName)", Toast.LENGTH_SHORT).show()
                        return@post
                    }
                    val msg = buildString {
                        append("Nueva versión disponible: v$remoteName")
                        if (remoteSizeLabel.isNotBlank()) append(" ($remoteSizeLabel)")
                        if (changelog.isNotBlank()) {
                            append("\n\n")
                            append(changelog)
                        }
                    }
                    // The button hands the parsed manifest values to downloadAndInstall on the
                    // main thread.
                    AlertDialog.Builder(
                        activity,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert
                    )
                        .setTitle("Actualización de CarbonOffice")
                        .setMessage(msg)
                        .setPositiveButton("Descargar e instalar") { _, _ ->
                            downloadAndInstall(
                                activity,
                                remoteUrl,
                                remoteSha256,
                                remoteSizeBytes,
                                remoteName,
                                ua
                            )
                        }
                        .setNegativeButton("Más tarde", null)
                        .show()
                }
            } catch (e: Throwable) {
                // In silent mode failures are dropped without any message.
                if (!silent) {
                    // The message is cut to 80 characters; a null or blank message becomes "Sin
                    // conexión".
                    val detail = e.message?.take(80)?.ifBlank { null } ?: "Sin conexión"
                    main.post {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            Toast.makeText(activity, "No se pudo buscar actualizaciones ($detail)", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } finally {
                // Cleared in finally, so any outcome, including a JSON parse error, allows the
                // next check.
                isChecking.set(false)
            }
        }.start()
    }

    /**
     * Called on the main thread from the update dialog. It builds a non-cancelable progress
     * dialog, then a worker thread streams into a temp file while hashing, checks the hash,
     * renames the file and posts the install step.
     */
    private fun downloadAndInstall(
        activity: Activity,
        apkUrl: String,
        expectedSha256: String,
        expectedBytes: Long,
        remoteName: String,
        userAgent: String
    ) {
        // A second tap while a download runs only shows a toast.
        if (!isDownloading.compareAndSet(false, true)) {
            Toast.makeText(activity, "Ya se está descargando la actualización...", Toast.LENGTH_SHORT).show()
            return
        }
        val main = Handler(Looper.getMainLooper())
        // Set by the Cancel button. The worker checks it before each read, so cancellation takes
        // effect once the current read returns.
        val cancelled = AtomicBoolean(false)
        val dp = { v: Float -> CarbonColors.dp(activity, v) }

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22f), dp(16f), dp(22f), dp(8f))
        }
        // With a known size the text starts as "0.0 MB / 12.3 MB (0%)".
        val status = TextView(activity).apply {
            text = if (expectedBytes > 0L) {
                "0.0 MB / ${formatDecimalMb(expectedBytes)} (0%)"
            } else {
                "Conectando con updates.example..."
            }
            setTextColor(0xFFF3F5F8.toInt())
            textSize = 14f
        }
        // Indeterminate when the manifest gives no size. It can turn determinate if the server
        // sends Content-Length.
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            setProgress(0)
            isIndeterminate = expectedBytes <= 0L
            progressTintList = ColorStateList.valueOf(0xFF1F73F0.toInt())
            indeterminateTintList = ColorStateList.valueOf(0xFF1F73F0.toInt())
        }
        content.addView(status)
        content.addView(
            progress,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12f) }
        )

        // Not cancelable, so back and outside taps do nothing. Only the Cancelar button closes it,
        // and it also sets the cancelled flag.
        val dialog = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Descargando CarbonOffice v$remoteName")
            .setView(content)
            .setCancelable(false)
            .setNegativeButton("Cancelar") { _, _ -> cancelled.set(true) }
            .show()

        Thread {
            // Fixed names in the cache directory mean each download replaces the previous one.
            val finalApk = File(activity.cacheDir, "carbonoffice-update.apk")
            // Bytes go to the .tmp file first, so finalApk only ever holds a complete file whose
            // hash matched.
            val tmpApk = File(activity.cacheDir, "carbonoffice-update.apk.tmp")
            var conn: HttpURLConnection? = null
            try {
                // The apkUrl from latest.json is checked before connecting, and
                // openDrarivanConnection checks it again on every hop.
                if (!apkUrl.startsWith(ALLOWED_ORIGIN)) {
                    throw SecurityException("Origen de actualización no autorizado")
                }
                // Removes a temp file left by an earlier attempt.
                if (tmpApk.exists()) tmpApk.delete()
                conn = openDrarivanConnection(
                    initialUrl = apkUrl,
                    userAgent = userAgent,
                    connectTimeoutMs = 15_000,
                    readTimeoutMs = 45_000
                )
                val code = conn.responseCode
                if (code !in 200..299) throw IOException("Error del servidor (HTTP $code)")
                // contentLengthLong is -1 when the server sends no length. The manifest size is
                // used then, and if both are unknown, totalBytes is 0 and progress stays
                // indeterminate.
                val serverLen = conn.contentLengthLong
                val totalBytes = if (serverLen > 0L) serverLen else expectedBytes
                // The hash is updated chunk by chunk as bytes arrive, so the file never has to be
                // read a second time.
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                var lastPaintAt = 0L
                conn.inputStream.buffered(32 * 1024).use { input ->
                    FileOutputStream(tmpApk).use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            if (cancelled.get()) throw CancelledException()
                            // read returns -1 at the end of the stream, which ends the loop.
                            val n = input.read(buffer)
                            if (n <= 0) break
                            digest.update(buffer, 0, n)
                            output.write(buffer, 0, n)
                            downloaded += n.toLong()
                            val now = System.currentTimeMillis()
                            // The UI is repainted at most once every 140 ms, plus once when the
                            // total is reached, so 100% is always drawn.
                            if (now - lastPaintAt >= 140L || (totalBytes > 0L && downloaded >= totalBytes)) {
                                lastPaintAt = now
                                // This is a snapshot because downloaded keeps changing on this
                                // thread after the post is queued.
                                val dl = downloaded
                                main.post {
                                    // After Cancel dismisses the dialog, queued updates are
                                    // skipped.
                                    if (!dialog.isShowing) return@post
                                    if (totalBytes > 0L) {
                                        // Example: 6,000,000 of 12,000,000 bytes gives 50. Values
                                        // are capped at 100 in case more bytes arrive than the
                                        // total.
                                        val pct = ((dl * 100L) / totalBytes).toInt().coerceIn(0, 100)
                                        progress.isIndeterminate = false
                                        progress.progress = pct
                                        status.text = "${formatDecimalMb(dl)} / ${formatDecimalMb(totalBytes)} ($pct%)"
                                    } else {
                                        progress.isIndeterminate = true
                                        status.text = "Descargando: ${formatDecimalMb(dl)}"
                                    }
                                }
                            }
                        }
                        output.flush()
                    }
                }
                // Catches a cancel pressed during the last read, after the loop already ended.
                if (cancelled.get()) throw CancelledException()
                if (downloaded <= 0L) throw IOException("Archivo descargado vacío")

                main.post {
                    if (dialog.isShowing) {
                        progress.isIndeterminate = true
                        status.text = "Verificando integridad SHA-256..."
                    }
                }
                val sha256 = toHexLower(digest.digest())
                // A manifest without a 64-character digest is refused too, so a file that was
                // never checked is never installed.
                if (expectedSha256.length != 64 || sha256 != expectedSha256) {
                    tmpApk.delete()
                    throw SecurityException("Verificación SHA-256 fallida; descarga descartada")
                }

                if (finalApk.exists()) finalApk.delete()
                // renameTo returns false rather than throwing on failure; the file is then copied
                // and the temp removed.
                if (!tmpApk.renameTo(finalApk)) {
                    tmpApk.copyTo(finalApk, overwrite = true)
                    tmpApk.delete()
                }

                main.post {
                    // runCatching keeps a dismiss on a detached window from throwing on the main
                    // thread.
                    runCatching { dialog.dismiss() }
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        installDownloadedApk(activity, finalApk)
                    }
                }
            } catch (e: CancelledException) {
                tmpApk.delete()
                main.post {
                    runCatching { dialog.dismiss() }
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(activity, "Descarga cancelada", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Throwable) {
                tmpApk.delete()
                // The message is cut to 120 characters, with the exception class name such as
                // "SocketTimeoutException" when it is null or blank.
                val reason = e.message?.take(120)?.ifBlank { null } ?: e.javaClass.simpleName
                main.post {
                    runCatching { dialog.dismiss() }
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        AlertDialog.Builder(
                            activity,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert
                        )
                            .setTitle("No se pudo actualizar")
                            .setMessage("Error: $reason\n\nPuedes descargar el APK manualmente desde updates.example.")
                            .setPositiveButton("Abrir updates.example") { _, _ ->
                                OfficeEngineBridge.openUrl(activity, "https://updates.example/carbonoffice/")
                            }
                            .setNegativeButton("Cerrar", null)
                            .show()
                    }
                }
            } finally {
                // conn is null if the failure came before connecting. Clearing the flag here lets
                // a new download start after any outcome.
                conn?.disconnect()
                isDownloading.set(false)
            }
        }.start()
    }

    private fun installDownloadedApk(activity: Activity, apkFile: File) {
        // Without permission the file is parked in pendingInstallApk, and the user is sent to the
        // system settings for this package.
        val canInstall = activity.packageManager.canRequestPackageInstalls()
        if (!canInstall) {
            // Guardamos el APK pendiente para que resumePendingInstall() lo
            // instale cuando el usuario regrese de Ajustes con el permiso concedido.
            pendingInstallApk = apkFile
            AlertDialog.Builder(
                activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert
            )
                .setTitle("Permiso de instalación")
                .setMessage("La actualización ya está descargada y verificada.\n\nActiva «Permitir desde esta fuente» para CarbonOffice y vuelve atrás para instalarla automáticamente.")
                .setPositiveButton("Permitir") { _, _ ->
                    val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:${activity.packageName}")
                    }
                    // isSuccess is false if startActivity throws; the pending file is then
                    // forgotten and the download page is opened instead.
                    val opened = runCatching { activity.startActivity(settingsIntent) }.isSuccess
                    if (!opened) {
                        pendingInstallApk = null
                        OfficeEngineBridge.openUrl(activity, "https://updates.example/carbonoffice/")
                    }
                }
                .setNegativeButton("Cancelar") { _, _ ->
                    pendingInstallApk = null
                }
                .show()
            return
        }
        launchPackageInstaller(activity, apkFile)
    }

    /**
     * Tries ACTION_VIEW first and ACTION_INSTALL_PACKAGE if that cannot start. Any exception,
     * including one from the fallback, shows an error dialog with a browser option.
     */
    private fun launchPackageInstaller(activity: Activity, apkFile: File) {
        try {
            // A content URI is used because another app cannot open a file in this app's cache
            // directory by path.
            val apkUri = CarbonFileProvider.getUriForFile(
                activity,
                CarbonFileProvider.AUTHORITY,
                apkFile
            )
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION carries read access
                // with the intent itself.
                clipData = ClipData.newRawUri("CarbonOffice APK", apkUri)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            // Also grants read access directly to every package that can handle the intent, before
            // launching it.
            grantReadUriToHandlers(activity, installIntent, apkUri)
            val opened = runCatching {
                activity.startActivity(installIntent)
                true
            }.getOrDefault(false)
            if (!opened) {
                val fallbackIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                    data = apkUri
                    clipData = ClipData.newRawUri("CarbonOffice APK", apkUri)
                    putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    putExtra(Intent.EXTRA_RETURN_RESULT, false)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                grantReadUriToHandlers(activity, fallbackIntent, apkUri)
                activity.startActivity(fallbackIntent)
            }
        } catch (e: Throwable) {
            val reason = e.message?.take(100)?.ifBlank { null } ?: e.javaClass.simpleName
            AlertDialog.Builder(
                activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert
            )
                .setTitle("Error al abrir el instalador")
                .setMessage("No se pudo iniciar el instalador de Android (${reason}).")
                .setPositiveButton("Descargar en navegador") { _, _ ->
                    OfficeEngineBridge.openUrl(activity, "https://updates.example/carbonoffice/")
                }
                .setNegativeButton("Cerrar", null)
                .show()
        }
    }

    /**
     * Grants read access to each package that resolves the intent. runCatching swallows any error,
     * so a failed grant never blocks the launch attempt.
     */
    private fun grantReadUriToHandlers(activity: Activity, intent: Intent, uri: Uri) {
        runCatching {
            activity.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            ).forEach { resolved ->
                val packageName = resolved.activityInfo?.packageName ?: return@forEach
                activity.grantUriPermission(
                    packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }
    }

    /**
     * Marks a user cancellation, so the download thread's catch can tell it apart from real
     * failures.
     */
    private class CancelledException : Exception()

    /**
     * Abre una conexión GET siguiendo las redirecciones a mano; cada destino
     * debe seguir dentro del origen permitido.
     */
    private fun openDrarivanConnection(
        initialUrl: String,
        userAgent: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int
    ): HttpURLConnection {
        var currentUrl = initialUrl
        /**
         * Each pass makes one request. If the sixth response is still a redirect, the loop ends
         * and the error below is thrown.
         */
        repeat(MAX_REDIRECTS + 1) {
            // Checked on every pass, including the first, so a redirect to another origin is
            // refused before any connection to it.
            if (!currentUrl.startsWith(ALLOWED_ORIGIN)) {
                throw SecurityException("URL fuera de updates.example")
            }
            val conn = URL(currentUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.requestMethod = "GET"
            // Redirects are followed by hand so that each Location can be checked against the
            // allowed origin.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", userAgent)
            // Asks for the body uncompressed, so Content-Length counts the same bytes that are
            // read and hashed.
            conn.setRequestProperty("Accept-Encoding", "identity")
            conn.setRequestProperty("Cache-Control", "no-cache")
            val code = conn.responseCode
            when (code) {
                // 301, 302, 303, 307 and 308 all redirect; any other status is returned to the
                // caller, which checks for 2xx.
                HttpURLConnection.HTTP_MOVED_PERM,
                HttpURLConnection.HTTP_MOVED_TEMP,
                HttpURLConnection.HTTP_SEE_OTHER,
                307,
                308 -> {
                    val location = conn.getHeaderField("Location")
                    conn.disconnect()
                    if (location.isNullOrBlank()) {
                        throw IOException("Redirección vacía (HTTP $code)")
                    }
                    currentUrl = URL(URL(currentUrl), location).toString()
                }
                else -> return conn
            }
        }
        throw IOException("Demasiadas redirecciones")
    }

    /**
     * Decimal megabytes (10^6 bytes): 1,500,000 gives "1.5 MB". Locale.US keeps the dot as the
     * separator.
     */
    private fun formatDecimalMb(bytes: Long): String =
        String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)

    private val HEX_CHARS = charArrayOf(
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    )

    /**
     * Masking with 0xFF turns a negative byte into 0..255. Example: 0xAB is 171; 171 ushr 4 = 10
     * gives 'a', and 171 and 0x0F = 11 gives 'b'.
     */
    private fun toHexLower(bytes: ByteArray): String {
        val chars = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            val b = bytes[i].toInt() and 0xFF
            chars[i * 2] = HEX_CHARS[b ushr 4]
            chars[i * 2 + 1] = HEX_CHARS[b and 0x0F]
        }
        return String(chars)
    }

    /**
     * "1.2.3" gives [1, 2, 3]. In "2.0-beta" the part "0-beta" is not a number, so it gives [2, 0,
     * 0]. Missing parts are 0.
     */
    private fun parseSemver(version: String): IntArray {
        val parts = version.split('.')
        val major = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val patch = parts.getOrNull(2)?.toIntOrNull() ?: 0
        return intArrayOf(major, minor, patch)
    }

    /**
     * Compares major, then minor, then patch; the first difference decides the sign, and all equal
     * gives 0.
     */
    private fun compareSemver(a: IntArray, b: IntArray): Int {
        for (i in 0..2) {
            if (a[i] != b[i]) return a[i].compareTo(b[i])
        }
        return 0
    }
}
