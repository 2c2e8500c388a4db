package top.drarivan.carbonoffice.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import top.drarivan.carbonoffice.core.DrarivanBugReporter
import top.drarivan.carbonoffice.core.RustDocumentBridge
import top.drarivan.carbonoffice.engine.RustOfficeEngine
import top.drarivan.carbonoffice.model.CarbonFormat
import top.drarivan.carbonoffice.theme.CarbonColors
import top.drarivan.carbonoffice.theme.CarbonGlyph
import top.drarivan.carbonoffice.theme.CarbonVectorDrawable

/** A 40 dp icon button of a bar, named for accessibility by [description]. */
internal fun Activity.iconButton(icon: Drawable, description: String, onClick: () -> Unit): ImageView = ImageView(this).apply {
    val pad = CarbonColors.dp(this@iconButton, 9f)
    setImageDrawable(icon)
    setPadding(pad, pad, pad, pad)
    contentDescription = description
    background = CarbonColors.rippleRowBg(this@iconButton, 20f)
    setOnClickListener { onClick() }
    layoutParams = LinearLayout.LayoutParams(CarbonColors.dp(this@iconButton, 40f), CarbonColors.dp(this@iconButton, 40f))
}

/** The same with a light [glyph]. */
internal fun Activity.iconButton(glyph: CarbonGlyph, description: String, onClick: () -> Unit): ImageView =
    iconButton(CarbonVectorDrawable(glyph, 0xFFF3F5F8.toInt(), CarbonColors.dp(this, 22f)), description, onClick)

/** What the viewers share: the file the home hands them, and the report of a failed open. */
internal object ViewerSupport {

    /** The intent that opens [uri] (shown as [name]) in [viewer]. */
    fun intent(context: Context, viewer: Class<out Activity>, uri: Uri, name: String): Intent =
        Intent(context, viewer).setData(uri).putExtra(Intent.EXTRA_TITLE, name)

    /** The local file behind the viewer's intent: the file itself, or a copy in cache/opened_docs. */
    fun localFile(activity: Activity): File? {
        val uri = activity.intent?.data ?: return null
        if (uri.scheme == "file") return uri.path?.let(::File)
        val name = activity.intent.getStringExtra(Intent.EXTRA_TITLE) ?: uri.lastPathSegment ?: "documento"
        val copy = File(File(activity.cacheDir, "opened_docs").apply { mkdirs() }, File(name).name)
        return runCatching {
            activity.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
            copy
        }.getOrNull()
    }

    /** Offers back the unsaved edits of "[what]" ("Este libro", say): recovered, or discarded. */
    fun offerDraft(activity: Activity, what: String, recover: () -> Unit, discard: () -> Unit) {
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Borrador sin guardar")
            .setMessage("$what tiene cambios que no se guardaron. ¿Quieres recuperarlos?")
            .setPositiveButton("Recuperar") { _, _ -> recover() }
            .setNegativeButton("Descartar") { _, _ -> discard() }
            .show()
    }

    /** The failure dialog for a document the engine could not open; the viewer closes after it. */
    fun showOpenFailure(activity: Activity, file: File?, format: CarbonFormat, viewerName: String) {
        val header = runCatching { file?.inputStream()?.use { it.readNBytes(8) } }.getOrNull() ?: ByteArray(0)
        val container = when (RustDocumentBridge.inspectFileMagic(file)) {
            RustDocumentBridge.MAGIC_PDF -> "pdf"
            RustDocumentBridge.MAGIC_ZIP_OOXML -> "zip"
            RustDocumentBridge.MAGIC_OLE2_OFFICE -> "ole2"
            RustDocumentBridge.MAGIC_RTF -> "rtf"
            RustDocumentBridge.MAGIC_PLAIN_TEXT -> "text"
            else -> "unknown"
        }
        val report = DrarivanBugReporter.DocumentFailureReport(
            stage = "open",
            formatBadge = format.badge,
            detectedContainer = container,
            fileSizeBytes = file?.length() ?: 0L,
            magicHex = header.joinToString("") { "%02X".format(it) },
            engineError = RustOfficeEngine.getLastError(),
            viewerName = viewerName,
            sourceFilePath = file?.takeIf { it.isFile }?.absolutePath,
        )
        DrarivanBugReporter.showDocumentFailureDialog(activity, report) { activity.finish() }
    }
}
