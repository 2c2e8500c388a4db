/*
 * Builds a scrolling settings screen entirely in code and keeps its changing labels in step
 * through a single refresh pass. onCreate creates every view once and stores each font pack's
 * status, progress and action views in packViews, keyed by pack id. refresh then rereads the font
 * pack and sample queue state and rewrites those labels. It runs at the end of onCreate, on every
 * onResume, after a pack action and from the download, flush and clear callbacks. Switches write
 * straight to CarbonPrefsStore, while pack, update, report and sample work is handed to the
 * respective managers.
 */
package top.drarivan.carbonoffice.ui

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import top.drarivan.carbonoffice.core.DrarivanBugReporter
import top.drarivan.carbonoffice.core.PendingBugSampleQueue
import top.drarivan.carbonoffice.data.CarbonPrefsStore
import top.drarivan.carbonoffice.engine.OfficeFontPackManager
import top.drarivan.carbonoffice.theme.CarbonColors
import top.drarivan.carbonoffice.theme.CarbonGlyph
import top.drarivan.carbonoffice.theme.CarbonVectorDrawable
import top.drarivan.carbonoffice.updater.CarbonAppUpdater

/**
 * Settings: list switches, font packs, updates, bug reports and the queue of document samples
 * waiting to be sent.
 */
class SettingsActivity : Activity() {

    /**
     * Holds the three views of one pack card that refresh and onPackAction keep rewriting after
     * the card is built.
     */
    private class PackViews(val status: TextView, val progress: TextView, val action: TextView)

    private lateinit var prefs: CarbonPrefsStore
    /**
     * Both summaries are assigned in onCreate before its closing refresh call; refresh reads them,
     * so calling it earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var fontSummary: TextView
    private lateinit var samplesSummary: TextView
    /**
     * LinkedHashMap keeps insertion order, so refresh walks the packs in ALL_PACKS order; a
     * repeated pack id would replace the earlier entry and leave that first card's views
     * unrefreshed.
     */
    private val packViews = LinkedHashMap<String, PackViews>()

    /**
     * Converts density-independent units to pixels for this activity's display.
     */
    private fun dp(v: Float): Int = CarbonColors.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = CarbonPrefsStore(this)
        window.decorView.setBackgroundColor(CarbonColors.BACKGROUND)
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        column.setPadding(dp(16f), dp(8f), dp(16f), dp(24f))

        val bar = LinearLayout(this)
        bar.gravity = Gravity.CENTER_VERTICAL
        val back = ImageView(this)
        back.setImageDrawable(CarbonVectorDrawable(CarbonGlyph.BACK, 0xFFF3F5F8.toInt(), dp(22f)))
        back.setPadding(dp(9f), dp(9f), dp(9f), dp(9f))
        back.contentDescription = "Atrás"
        back.setOnClickListener { finish() }
        bar.addView(back, LinearLayout.LayoutParams(dp(40f), dp(40f)))
        bar.addView(text("Ajustes", 20f, bold = true).apply { setPadding(dp(8f), 0, 0, 0) })
        column.addView(bar)

        column.addView(section("General"))
        // The new value is written to prefs as soon as the switch toggles; there is no separate
        // save step.
        column.addView(switchRow("Incluir imágenes", prefs.isIncludeImagesEnabled()) { prefs.setIncludeImagesEnabled(it) })
        column.addView(switchRow("Abrir documentos en modo edición", prefs.isEditModeDefault()) { prefs.setEditModeDefault(it) })

        column.addView(section("Paquetes de fuentes"))
        fontSummary = text("", 13f, color = 0xFF8B94A5.toInt())
        column.addView(fontSummary)
        // Status and action texts start empty here and are first filled by the refresh call at the
        // end of onCreate.
        OfficeFontPackManager.ALL_PACKS.forEach { pack ->
            val card = LinearLayout(this)
            card.orientation = LinearLayout.VERTICAL
            card.background = CarbonColors.roundedBg(this, 0xFF242C3A.toInt(), 12f)
            card.setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
            card.addView(text(pack.title, 15f, bold = true))
            card.addView(text(pack.summary, 12.5f, color = 0xFF8B94A5.toInt()))
            val status = text("", 13f)
            // Stays hidden until onPackAction starts a download for this pack.
            val progress = text("", 12.5f, color = 0xFF1F73F0.toInt()).apply { visibility = View.GONE }
            // The click does not fix an action here; onPackAction decides between delete and
            // download from the pack's state at the moment of the tap.
            val action = button("") { onPackAction(pack.id) }
            card.addView(status)
            card.addView(progress)
            card.addView(action)
            packViews[pack.id] = PackViews(status, progress, action)
            column.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(10f)
            })
        }

        column.addView(section("Actualizaciones"))
        column.addView(button("Buscar actualizaciones") { CarbonAppUpdater.checkForUpdate(this, silent = false, prefs = prefs) })

        column.addView(section("Soporte"))
        column.addView(button("Reportar un fallo") { DrarivanBugReporter.openManualReport(this) })
        column.addView(text("Muestras de archivos pendientes", 15f, bold = true).apply { setPadding(0, dp(14f), 0, 0) })
        samplesSummary = text("", 13f, color = 0xFF8B94A5.toInt())
        column.addView(samplesSummary)
        val sampleButtons = LinearLayout(this)
        sampleButtons.addView(button("Enviar ahora") { sendSamplesNow() })
        sampleButtons.addView(button("Borrar") {
            // clearAll returns how many samples it removed, which the toast reports; the refresh
            // then shows the empty-queue message when nothing is left.
            val removed = PendingBugSampleQueue.clearAll(this)
            Toast.makeText(this, "$removed muestra(s) borrada(s)", Toast.LENGTH_SHORT).show()
            refresh()
        })
        column.addView(sampleButtons)

        val scroll = ScrollView(this)
        scroll.addView(column)
        setContentView(scroll)
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Lets the updater continue a pending install, then relabels everything, because pack and
        // sample state may have changed while the screen was in the background.
        CarbonAppUpdater.resumePendingInstall(this)
        refresh()
    }

    private fun refresh() {
        fontSummary.text = OfficeFontPackManager.getStorageSummaryText(this)
        for ((packId, views) in packViews) {
            views.status.text = OfficeFontPackManager.getPackStatusText(this, packId)
            views.action.text = OfficeFontPackManager.getPackActionButtonLabel(this, packId)
            // Progress is hidden only when no download is running, so an active download keeps its
            // progress line visible across refreshes.
            if (!OfficeFontPackManager.isPackDownloading(packId)) views.progress.visibility = View.GONE
        }
        val summary = PendingBugSampleQueue.getSummary(this)
        // For example, a count of 2 with storage full but not offline gives "2 pendiente(s) ·
        // <formatted size> · servidor lleno".
        samplesSummary.text = if (summary.count == 0) {
            "No hay muestras pendientes"
        } else {
            buildString {
                append("${summary.count} pendiente(s) · ${PendingBugSampleQueue.formatHumanSize(summary.totalBytes)}")
                if (summary.hasStorageFull) append(" · servidor lleno")
                if (summary.hasOffline) append(" · sin conexión")
            }
        }
    }

    /** Deletes an installed pack (unless the APK bundles it), otherwise downloads it. */
    private fun onPackAction(packId: String) {
        // Taps during a running download are ignored, so a second download of the same pack cannot
        // start.
        if (OfficeFontPackManager.isPackDownloading(packId)) return
        if (OfficeFontPackManager.isPackInstalled(this, packId)) {
            // An installed bundled pack is left in place, but the labels are still refreshed.
            if (!OfficeFontPackManager.isPackBundled(this, packId)) OfficeFontPackManager.deletePack(this, packId)
            refresh()
            return
        }
        // getValue throws on a missing key; every id comes from the same ALL_PACKS loop that
        // filled the map.
        val views = packViews.getValue(packId)
        views.progress.visibility = View.VISIBLE
        // Only onComplete checks isDestroyed before touching the UI; onProgress updates the views
        // without that check.
        OfficeFontPackManager.downloadPackAsync(
            this,
            packId,
            onProgress = { index, total, name ->
                views.progress.text = OfficeFontPackManager.getPackProgressText(this, packId, index, total, name)
                views.action.text = OfficeFontPackManager.getPackActionButtonLabel(this, packId)
            },
            onComplete = { _, message ->
                if (isDestroyed) return@downloadPackAsync
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                views.progress.visibility = View.GONE
                refresh()
            },
        )
    }

    private fun sendSamplesNow() {
        // A user-triggered send passes force = true. For example, 3 uploaded, 1 pending and
        // storage full give "Enviadas: 3 · Pendientes: 1 · servidor lleno".
        PendingBugSampleQueue.flushPendingAsync(this, force = true) { uploaded, pending, storageFull ->
            if (isDestroyed) return@flushPendingAsync
            val full = if (storageFull) " · servidor lleno" else ""
            Toast.makeText(this, "Enviadas: $uploaded · Pendientes: $pending$full", Toast.LENGTH_LONG).show()
            refresh()
        }
    }

    /**
     * Section headings are the accent-coloured variant of text, with extra space above them.
     */
    private fun section(title: String): TextView = text(title, 13f, bold = true, color = 0xFF1F73F0.toInt()).apply {
        setPadding(0, dp(22f), 0, dp(6f))
    }

    private fun text(value: String, size: Float, bold: Boolean = false, color: Int = 0xFFF3F5F8.toInt()): TextView =
        TextView(this).apply {
            text = value
            textSize = size
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * The layout params are set on the view itself, so plain addView calls keep the 8 dp top and
     * right margins.
     */
    private fun button(label: String, onClick: () -> Unit): TextView = text(label, 14f, bold = true).apply {
        background = CarbonColors.roundedBg(this@SettingsActivity, 0xFF1F73F0.toInt(), 18f)
        setPadding(dp(16f), dp(9f), dp(16f), dp(9f))
        gravity = Gravity.CENTER
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8f)
            rightMargin = dp(8f)
        }
    }

    /**
     * The listener is attached after isChecked is set, so filling in the stored value does not
     * call onChange and write it back.
     */
    private fun switchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit): Switch = Switch(this).apply {
        text = label
        textSize = 15f
        setTextColor(0xFFF3F5F8.toInt())
        isChecked = checked
        setPadding(0, dp(8f), 0, dp(8f))
        setOnCheckedChangeListener { _, value -> onChange(value) }
    }
}
