/*
 * Builds the home UI in code and drives one list adapter from a small set of state fields: every
 * change to screen, tab, sort index, selection or scanned entries ends in rebuildRows, which
 * resets the top bar and selection bar and submits a freshly built row list. onResume starts a
 * background device scan whose result is posted back to the main thread and kept only if its
 * generation number is still the latest. File actions either open a viewer activity, share through
 * a content URI, or run a PDF tool on a worker thread through runTool, which rescans on success.
 * Multi-select stores dedup keys in insertion order, so tools receive files in the order the user
 * picked them.
 */
package top.drarivan.carbonoffice.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import top.drarivan.carbonoffice.ads.AdCostProbe
import top.drarivan.carbonoffice.ads.DrarivanAdBannerView
import top.drarivan.carbonoffice.core.CarbonFileProvider
import top.drarivan.carbonoffice.core.DrarivanBugReporter
import top.drarivan.carbonoffice.data.CarbonPrefsStore
import top.drarivan.carbonoffice.engine.CarbonPrintAndDraftHelper
import top.drarivan.carbonoffice.engine.PdfLocalTools
import top.drarivan.carbonoffice.model.CarbonCategory
import top.drarivan.carbonoffice.model.CarbonFileEntry
import top.drarivan.carbonoffice.model.CarbonFormat
import top.drarivan.carbonoffice.scanner.DeviceDocumentScanner
import top.drarivan.carbonoffice.theme.CarbonColors
import top.drarivan.carbonoffice.theme.CarbonGlyph
import top.drarivan.carbonoffice.updater.CarbonAppUpdater
import java.io.File

/**
 * Home: category tiles, Recientes / Marcadores, category and folder lists, multi-select and the
 * more menu of a file. The device is scanned off the main thread on every resume.
 */
class MainActivity : Activity() {

    /**
     * Navigation state read by rebuildRows and onBackPressed. Category carries its title computed
     * when opened, and Folder carries the parent folder path as key and the text after its last
     * slash as name. Home and Directories are singletons, so the code compares them with ==.
     */
    private sealed interface Screen {
        data object Home : Screen
        data class Category(val category: CarbonCategory, val title: String) : Screen
        data object Directories : Screen
        data class Folder(val key: String, val name: String) : Screen
    }

    /**
     * Each label is paired with a composed comparator, and fileSortIndex picks by position, so
     * reordering this list changes which option the default index 3 selects (currently "Más
     * recientes").
     */
    private val fileSorts: List<Pair<String, Comparator<CarbonFileEntry>>> = listOf(
        "Nombre (A-Z)" to ThenByLastModifiedDescending(SortEntriesNameAscending()),
        "Nombre (Z-A)" to ThenByLastModifiedDescending(SortEntriesNameDescending()),
        "Más antiguos" to SortEntriesThenName(SortEntriesModifiedAscending()),
        "Más recientes" to SortEntriesThenName(SortEntriesModifiedDescending()),
        "Tamaño" to SortEntriesThenName(SortEntriesSizeDescending()),
        "Tipo" to SortEntriesThenName(SortEntriesBadgeAscending()),
    )
    /**
     * Offered only while the Directories screen is shown; showSortMenu switches to this list
     * there, and directorySortIndex 0 picks its first entry by default.
     */
    private val directorySorts: List<Pair<String, Comparator<HomeRow.DirectoryRow>>> = listOf(
        "Más archivos" to SortDirectoriesThenPath(SortDirectoriesThenName(SortDirectoriesCountDescending())),
        "Nombre (A-Z)" to SortDirectoriesThenPath(SortDirectoriesNameAscending()),
        "Nombre (Z-A)" to SortDirectoriesThenPathDescending(SortDirectoriesNameDescending()),
    )

    /**
     * All assigned in onCreate before the first rebuildRows; rebuildRows writes to these views, so
     * it must not run before onCreate has built them.
     */
    private lateinit var prefs: CarbonPrefsStore
    private lateinit var adapter: ModernHomeAdapter
    private lateinit var titleView: TextView
    private lateinit var backButton: ImageView
    private lateinit var sortButton: ImageView
    private lateinit var settingsButton: ImageView
    private lateinit var selectionBar: LinearLayout
    private lateinit var selectionCount: TextView
    private lateinit var banner: DrarivanAdBannerView
    /**
     * Worker threads post results through this handler because the views and state fields here are
     * only touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var screen: Screen = Screen.Home
    private var entries: List<CarbonFileEntry> = emptyList()
    /**
     * True from the start of a scan until the newest scan posts its result; while true, empty
     * lists show a loading row instead of their empty label.
     */
    private var isScanning = false
    /**
     * Incremented by each startScan that has storage access; a finished scan whose captured number
     * no longer matches is discarded, so when resumes overlap only the newest scan's result is
     * applied.
     */
    private var scanGeneration = 0
    /**
     * Picks the Home list: false shows recents stored in prefs, true shows scanned entries marked
     * favorite.
     */
    private var bookmarksTab = false
    private var multiSelect = false
    /**
     * Dedup keys of the selected files; the linked set ignores duplicates and keeps pick order,
     * which selectedEntries passes on to the tools.
     */
    private val selectedKeys = LinkedHashSet<String>()
    private var fileSortIndex = 3
    private var directorySortIndex = 0

    private fun dp(v: Float): Int = CarbonColors.dp(this, v)

    private companion object {
        // Masked text input shared by both password dialogs of the more menu.
        const val PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    /**
     * Adds views in order top bar, selection bar, list (height 0 with weight 1 so it fills what is
     * left) and banner, then calls rebuildRows once so the first frame shows the grant prompt or
     * Home before any scan has results.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = CarbonPrefsStore(this)
        window.decorView.setBackgroundColor(CarbonColors.BACKGROUND)

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(CarbonColors.BACKGROUND)
        root.addView(buildTopBar())
        selectionBar = buildSelectionBar()
        root.addView(selectionBar)

        // A directory row's key is its full parent path and its Folder title is the text after the
        // last slash, for example /storage/emulated/0/Download gives Download.
        adapter = ModernHomeAdapter(
            activity = this,
            onRequestStorageAccess = { DeviceDocumentScanner.requestStorageAccess(this) },
            onCategoryClick = { category -> openScreen(Screen.Category(category, categoryTitle(category))) },
            onDirectoriesClick = { openScreen(Screen.Directories) },
            onSelectTab = { bookmarks -> bookmarksTab = bookmarks; rebuildRows() },
            onToggleMultiSelect = { setMultiSelect(!multiSelect) },
            onDirectoryRowClick = { key -> openScreen(Screen.Folder(key, key.substringAfterLast('/'))) },
            onFileClick = ::onFileClick,
            onFileLongClick = ::onFileLongClick,
            onBookmarkClick = ::onBookmarkClick,
            onMoreClick = { _, entry -> showMoreMenu(entry) },
        )
        val list = ListView(this)
        list.divider = null
        list.adapter = adapter
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        banner = DrarivanAdBannerView(this)
        root.addView(banner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        banner.setTabAllowed(true)
        setContentView(root)
        rebuildRows()

        DrarivanBugReporter.maybePromptAfterCrash(this)
        CarbonAppUpdater.checkOnStartup(this, prefs)
        // Only a launch with the probe action runs it; ordinary launches skip this.
        if (intent?.action == AdCostProbe.ACTION) AdCostProbe.requestRun(this)
    }

    /**
     * Rescans on every resume, so files changed while the app was in the background show up, and
     * returning from the storage permission screen refreshes the list.
     */
    override fun onResume() {
        super.onResume()
        banner.onHostResume()
        CarbonAppUpdater.resumePendingInstall(this)
        startScan()
    }

    override fun onPause() {
        banner.onHostPause()
        super.onPause()
    }

    override fun onDestroy() {
        banner.onHostDestroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android API")
    override fun onBackPressed() {
        when {
            multiSelect -> setMultiSelect(false)
            screen is Screen.Folder -> openScreen(Screen.Directories)
            screen != Screen.Home -> openScreen(Screen.Home)
            else -> @Suppress("DEPRECATION") super.onBackPressed()
        }
    }

    /**
     * Assigns backButton, titleView, sortButton and settingsButton as side effects; rebuildRows
     * later sets their visibility per screen. The title takes the remaining width through weight 1
     * and ellipsizes long folder names.
     */
    private fun buildTopBar(): View {
        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(dp(8f), dp(10f), dp(8f), dp(10f))
        backButton = iconButton(CarbonGlyph.BACK, "Atrás") { onBackPressed() }
        bar.addView(backButton, LinearLayout.LayoutParams(dp(40f), dp(40f)))
        titleView = TextView(this)
        titleView.setTextColor(0xFFF3F5F8.toInt())
        titleView.textSize = 20f
        titleView.typeface = Typeface.DEFAULT_BOLD
        titleView.maxLines = 1
        titleView.ellipsize = TextUtils.TruncateAt.END
        titleView.setPadding(dp(8f), 0, dp(8f), 0)
        bar.addView(titleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        sortButton = ImageView(this)
        sortButton.setImageDrawable(SortDrawable(0xFFF3F5F8.toInt(), dp(22f)))
        sortButton.setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
        sortButton.contentDescription = "Ordenar"
        sortButton.setOnClickListener { showSortMenu() }
        bar.addView(sortButton, LinearLayout.LayoutParams(dp(40f), dp(40f)))
        settingsButton = iconButton(CarbonGlyph.HEX_SETTINGS_OUTLINE, "Ajustes") { startActivity(Intent(this, SettingsActivity::class.java)) }
        bar.addView(settingsButton, LinearLayout.LayoutParams(dp(40f), dp(40f)))
        return bar
    }

    /**
     * Starts hidden and is shown by rebuildRows while multi-select is on. The chips sit in a
     * horizontal scroller because five labels may not fit the width; selectionCount is assigned
     * here and updated by rebuildRows.
     */
    private fun buildSelectionBar(): LinearLayout {
        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setBackgroundColor(0xFF242C3A.toInt())
        bar.setPadding(dp(12f), dp(6f), dp(8f), dp(6f))
        bar.visibility = View.GONE
        selectionCount = TextView(this)
        selectionCount.setTextColor(0xFFF3F5F8.toInt())
        selectionCount.textSize = 14f
        bar.addView(selectionCount, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val chips = LinearLayout(this)
        chips.addView(actionChip("Añadir a marcadores") { addSelectionToBookmarks() })
        chips.addView(actionChip("Unir PDF") { mergeSelection() })
        chips.addView(actionChip("Imágenes a PDF") { imagesSelectionToPdf() })
        // Unlike the other chips, this one opens a per-image options dialog before any tool runs.
        chips.addView(actionChip("Escaneos a PDF") { showScansDialog() })
        chips.addView(actionChip("Cancelar") { setMultiSelect(false) })
        val scroll = HorizontalScrollView(this)
        scroll.isHorizontalScrollBarEnabled = false
        scroll.addView(chips)
        bar.addView(scroll, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        return bar
    }

    /**
     * The chip comes back with its left margin already set, so callers add it without layout
     * params; showScansDialog passes an empty handler and replaces the listener afterwards.
     */
    private fun actionChip(label: String, onClick: () -> Unit): TextView {
        val chip = TextView(this)
        chip.text = label
        chip.setTextColor(0xFFF3F5F8.toInt())
        chip.textSize = 13f
        chip.typeface = Typeface.DEFAULT_BOLD
        chip.background = CarbonColors.roundedBg(this, 0xFF1F73F0.toInt(), 16f)
        chip.setPadding(dp(12f), dp(7f), dp(12f), dp(7f))
        chip.setOnClickListener { onClick() }
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = dp(6f)
        chip.layoutParams = params
        return chip
    }

    private fun categoryTitle(category: CarbonCategory): String = when (category) {
        CarbonCategory.ALL -> "Todos"
        CarbonCategory.PPT -> "PPT"
        else -> category.label
    }

    /**
     * Changing screen keeps multi-select and the current selection; only the rows are rebuilt.
     */
    private fun openScreen(next: Screen) {
        screen = next
        rebuildRows()
    }

    /**
     * Without full access it only redraws, which shows the grant prompt, and leaves the generation
     * unchanged. Otherwise favorites and the image setting are read on the main thread before the
     * worker starts, and only the application context goes to the thread. A scan that throws
     * yields an empty list, so the home shows empty categories and no error.
     */
    private fun startScan() {
        if (!DeviceDocumentScanner.hasFullStorageAccess(this)) {
            rebuildRows()
            return
        }
        val generation = ++scanGeneration
        isScanning = true
        rebuildRows()
        val appContext = applicationContext
        val favorites = prefs.getFavoriteKeys()
        val includeImages = prefs.isIncludeImagesEnabled()
        Thread({
            val found = runCatching {
                DeviceDocumentScanner.scanAllDocuments(appContext, favorites, includeImages)
            }.getOrDefault(emptyList())
            mainHandler.post {
                // Drops results from a superseded scan or after the activity is destroyed; a
                // dropped stale result leaves isScanning true because the newer scan is still
                // running and will clear it.
                if (generation != scanGeneration || isDestroyed) return@post
                entries = found
                isScanning = false
                rebuildRows()
            }
        }, "carbon-scan").start()
    }

    /**
     * Each tile counts entries whose format category matches it; directories counts unique
     * non-blank parent paths, so files in /a, /a and /b give 2. The all tile counts every entry,
     * whatever its category.
     */
    private fun countsOf(list: List<CarbonFileEntry>): CategoryCounts {
        fun count(category: CarbonCategory) = list.count { it.format.category == category }
        return CategoryCounts(
            all = list.size,
            pdf = count(CarbonCategory.PDF),
            word = count(CarbonCategory.WORD),
            excel = count(CarbonCategory.EXCEL),
            ppt = count(CarbonCategory.PPT),
            txt = count(CarbonCategory.TXT),
            image = count(CarbonCategory.IMAGE),
            directories = list.map { it.parentFolderPath }.filter { it.isNotBlank() }.distinct().size,
        )
    }

    /**
     * Groups entries by parent path into one row per folder with its file count, taking the folder
     * name from the first entry of each group. Blank parents are skipped here and in countsOf
     * alike, so the Directorios tile count equals the number of rows.
     */
    private fun directoryRows(): List<HomeRow.DirectoryRow> =
        entries.filter { it.parentFolderPath.isNotBlank() }
            .groupBy { it.parentFolderPath }
            .map { (path, files) -> HomeRow.DirectoryRow(path, files.first().parentFolderName, path, files.size) }
            .sortedWith(directorySorts[directorySortIndex].second)

    /**
     * Each row carries whether multi-select is on and whether its entry is selected, so any
     * selection change needs a full rebuild to show.
     */
    private fun fileRows(files: List<CarbonFileEntry>): List<HomeRow> = files.map {
        HomeRow.FileRow(it, multiSelect, selectedKeys.contains(it.dedupKey))
    }

    /**
     * Real files are shown even mid-scan; an empty list shows a loading row while scanning and the
     * given label otherwise.
     */
    private fun listOrPlaceholder(files: List<CarbonFileEntry>, emptyLabel: String): List<HomeRow> = when {
        files.isNotEmpty() -> fileRows(files)
        isScanning -> listOf(HomeRow.LoadingBanner)
        else -> listOf(HomeRow.EmptyState(emptyLabel))
    }

    private fun rebuildRows() {
        val current = screen
        // Home shows settings but neither back nor sort; every other screen shows back and sort
        // and hides settings.
        backButton.visibility = if (current == Screen.Home) View.GONE else View.VISIBLE
        sortButton.visibility = if (current == Screen.Home) View.GONE else View.VISIBLE
        settingsButton.visibility = if (current == Screen.Home) View.VISIBLE else View.GONE
        titleView.text = when (current) {
            Screen.Home -> "CarbonOffice"
            is Screen.Category -> current.title
            Screen.Directories -> "Directorios"
            is Screen.Folder -> current.name
        }
        selectionBar.visibility = if (multiSelect) View.VISIBLE else View.GONE
        selectionCount.text = "${selectedKeys.size} seleccionado(s)"

        val rows = ArrayList<HomeRow>()
        // Without full storage access every screen shows only the grant prompt, regardless of
        // screen or scan state.
        if (!DeviceDocumentScanner.hasFullStorageAccess(this)) {
            rows.add(HomeRow.EmptyState("Permite el acceso a los archivos para ver tus documentos", showGrantButton = true))
            adapter.submit(rows)
            return
        }
        // The chosen sort applies to category and folder lists only; Home's recents and bookmarks
        // keep the order their source gives.
        val sort = fileSorts[fileSortIndex].second
        when (current) {
            Screen.Home -> {
                rows.add(HomeRow.CategoryGrid(countsOf(entries), isScanning))
                rows.add(HomeRow.TabsHeader(bookmarksTab, multiSelect))
                // Recents come from prefs, so they appear before any scan finishes, while
                // bookmarks are taken from scanned entries and stay empty until a scan has
                // results.
                val files = if (bookmarksTab) entries.filter { it.isFavorite } else prefs.getRecents()
                rows.addAll(listOrPlaceholder(files, if (bookmarksTab) "Sin marcadores" else "Sin archivos recientes"))
            }
            is Screen.Category -> {
                val files = entries.filter { current.category == CarbonCategory.ALL || it.format.category == current.category }
                rows.addAll(listOrPlaceholder(files.sortedWith(sort), "Vacío"))
            }
            Screen.Directories -> {
                val dirs = directoryRows()
                // An empty directory list goes through listOrPlaceholder so it shows the loading
                // row during a scan instead of Vacío.
                rows.addAll(if (dirs.isEmpty()) listOrPlaceholder(emptyList(), "Vacío") else dirs)
            }
            is Screen.Folder -> {
                val files = entries.filter { it.parentFolderPath == current.key }
                rows.addAll(listOrPlaceholder(files.sortedWith(sort), "Vacío"))
            }
        }
        adapter.submit(rows)
    }

    /**
     * The sort button is hidden on Home, so this runs on the other screens, and only Directories
     * uses directorySorts. Choosing an option stores its index, closes the dialog and rebuilds
     * with the new comparator.
     */
    private fun showSortMenu() {
        val isDirectories = screen == Screen.Directories
        val labels = (if (isDirectories) directorySorts.map { it.first } else fileSorts.map { it.first }).toTypedArray()
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Ordenar por")
            .setSingleChoiceItems(labels, if (isDirectories) directorySortIndex else fileSortIndex) { dialog, which ->
                if (isDirectories) directorySortIndex = which else fileSortIndex = which
                dialog.dismiss()
                rebuildRows()
            }
            .show()
    }

    /**
     * Entering or leaving multi-select always empties the selection, so a new session starts empty
     * and Cancelar discards all picks.
     */
    private fun setMultiSelect(enabled: Boolean) {
        multiSelect = enabled
        selectedKeys.clear()
        rebuildRows()
    }

    private fun onFileClick(entry: CarbonFileEntry) {
        if (multiSelect) {
            // remove returns false when the key was absent, and only then is it added, so a tap
            // toggles the file.
            if (!selectedKeys.remove(entry.dedupKey)) selectedKeys.add(entry.dedupKey)
            rebuildRows()
        } else {
            openEntry(entry)
        }
    }

    /**
     * A long press starts multi-select with this file as its first pick; during multi-select it
     * only adds, never removes, unlike a tap.
     */
    private fun onFileLongClick(entry: CarbonFileEntry) {
        if (!multiSelect) {
            multiSelect = true
            selectedKeys.clear()
        }
        selectedKeys.add(entry.dedupKey)
        rebuildRows()
    }

    /**
     * Uses the state returned by toggleFavorite and patches only the in-memory entry with the same
     * dedup key, so the star updates without a rescan.
     */
    private fun onBookmarkClick(entry: CarbonFileEntry) {
        val favorite = prefs.toggleFavorite(entry)
        entries = entries.map { if (it.dedupKey == entry.dedupKey) it.copy(isFavorite = favorite) else it }
        rebuildRows()
    }

    /** The selected files, in the order they were selected. */
    private fun selectedEntries(): List<CarbonFileEntry> {
        // Looks keys up in scanned entries plus recents, since a pick can be made on the recents
        // tab before any scan finishes; on duplicate keys associateBy keeps the later one, so the
        // recents copy wins. Keys found in neither are dropped.
        val pool = (entries + prefs.getRecents()).associateBy { it.dedupKey }
        return selectedKeys.mapNotNull { pool[it] }
    }

    /**
     * Does nothing on an empty selection; otherwise it saves favorites, mirrors isFavorite into
     * entries so Marcadores shows them at once, and leaves multi-select.
     */
    private fun addSelectionToBookmarks() {
        val chosen = selectedEntries()
        if (chosen.isEmpty()) return
        prefs.addFavorites(chosen)
        val keys = chosen.map { it.dedupKey }.toSet()
        entries = entries.map { if (keys.contains(it.dedupKey)) it.copy(isFavorite = true) else it }
        Toast.makeText(this, "${chosen.size} añadido(s) a marcadores", Toast.LENGTH_SHORT).show()
        setMultiSelect(false)
    }

    /**
     * Open, share and remove-from-recents apply to any file; PDFs get extra tool actions. Each
     * tool goes through runTool, so its message and a rescan follow success.
     */
    private fun showMoreMenu(entry: CarbonFileEntry) {
        val actions = ArrayList<Pair<String, () -> Unit>>()
        actions.add("Abrir" to { openEntry(entry) })
        actions.add("Compartir" to { share(entry) })
        actions.add("Quitar de recientes" to {
            prefs.removeRecent(entry)
            rebuildRows()
        })
        // The URI is parsed once and shared by all tool actions, which read the PDF through it,
        // while printing uses the local file path instead.
        if (entry.format == CarbonFormat.PDF) {
            val uri = Uri.parse(entry.uriString)
            actions.add("Imprimir" to {
                CarbonPrintAndDraftHelper.printPdfFile(this, File(entry.localPath), entry.displayName.substringBeforeLast('.'))
            })
            actions.add("Dividir" to { showSplitDialog(entry) })
            actions.add("Comprimir" to { runTool { saved(PdfLocalTools.compressPdf(this, uri)) } })
            actions.add("Proteger con contraseña" to {
                // Passing through showFieldsDialog makes a wrong password show under the field
                // instead of as a toast, and keeps the dialog open.
                showFieldsDialog("Proteger con contraseña", listOf("Contraseña"), PASSWORD) { values ->
                    saved(PdfLocalTools.encryptPdf(this, uri, values[0]))
                }
            })
            actions.add("Quitar contraseña" to {
                showFieldsDialog("Quitar contraseña", listOf("Contraseña actual"), PASSWORD) { values ->
                    saved(PdfLocalTools.unlockPdfPermanently(this, uri, values[0]))
                }
            })
            // Reports how many images were written and the name of the folder that holds the first
            // of them.
            actions.add("Convertir a imágenes" to {
                runTool {
                    val images = PdfLocalTools.pdfToImages(this, uri)
                    "${images.size} imagen(es) en ${images.first().parentFile?.name}"
                }
            })
            actions.add("Convertir a Word" to { runTool { saved(PdfLocalTools.pdfToDocx(this, uri)) } })
        }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(entry.displayName)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun saved(result: CarbonFileEntry): String = "Guardado: ${result.displayName}"

    /**
     * Runs a file tool off the main thread; on success its message shows and the home rescans, on
     * failure the tool's own message goes to [onFailure] (a toast unless a dialog shows it).
     */
    private fun runTool(onFailure: (String) -> Unit = ::toast, onSuccess: () -> Unit = {}, work: () -> String) {
        // Each call starts a new thread; runCatching turns any exception into a failure whose
        // message, or the fixed fallback when it is null, reaches onFailure on the main thread.
        Thread({
            val result = runCatching(work)
            mainHandler.post {
                // A result arriving after the activity is destroyed is dropped, so neither a toast
                // nor a rescan follows.
                if (isDestroyed) return@post
                // onSuccess runs first, so a fields dialog closes before the toast; the rescan
                // then makes the new file appear in the lists.
                result.onSuccess { message ->
                    onSuccess()
                    toast(message)
                    startScan()
                }.onFailure { onFailure(it.message ?: "No se pudo completar la operación") }
            }
        }, "carbon-tool").start()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /** A dialog of text fields whose tool's failure shows inline under them until they are edited. */
    private fun showFieldsDialog(
        title: String,
        hints: List<String>,
        inputType: Int,
        validate: (List<String>) -> String? = { null },
        work: (List<String>) -> String,
    ) {
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(dp(20f), dp(8f), dp(20f), 0)
        val error = TextView(this)
        error.setTextColor(0xFFFF6B6B.toInt())
        error.visibility = View.GONE
        val fields = hints.map { hint ->
            EditText(this).also { field ->
                field.hint = hint
                field.inputType = inputType
                // Each field gets its own watcher bound to the shared error label.
                field.addTextChangedListener(ErrorClearingWatcher(error))
                box.addView(field)
            }
        }
        box.addView(error)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(title)
            .setView(box)
            .setPositiveButton("Aceptar", null)
            .setNegativeButton("Cancelar", null)
            .create()
        fun showError(message: String) {
            error.text = message
            error.visibility = View.VISIBLE
        }
        // The positive button is created without a listener; getButton only returns it once the
        // dialog is shown, and replacing its listener there stops the default dismissal, so the
        // dialog stays open on a validation or tool failure.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val values = fields.map { it.text.toString() }
                val invalid = validate(values)
                // validate runs synchronously on the main thread; work runs through runTool with
                // showError as its failure handler and dismissal as its success hook.
                if (invalid != null) showError(invalid) else runTool(::showError, { dialog.dismiss() }) { work(values) }
            }
        }
        dialog.show()
    }

    /**
     * The page count is read on the main thread before the dialog opens and only feeds the title;
     * a null count leaves it out. validate only requires each trimmed value to be an integer of at
     * least 1, so " 3" passes while "0", "" or "x" show Rango no válido.
     */
    private fun showSplitDialog(entry: CarbonFileEntry) {
        val uri = Uri.parse(entry.uriString)
        val pages = PdfLocalTools.getPageCount(this, uri)
        val title = if (pages != null) "Dividir (${pages} páginas)" else "Dividir"
        showFieldsDialog(
            title,
            listOf("Desde la página", "Hasta la página"),
            InputType.TYPE_CLASS_NUMBER,
            validate = { values -> if (values.any { (it.trim().toIntOrNull() ?: 0) < 1 }) "Rango no válido" else null },
        ) { values ->
            saved(PdfLocalTools.splitPdf(this, uri, values[0].trim().toInt(), values[1].trim().toInt()))
        }
    }

    private fun mergeSelection() {
        // Non-PDF picks are filtered out and the URIs go to mergePdfs in selection order; the
        // selection is cleared before the tool starts.
        val pdfs = selectedEntries().filter { it.format == CarbonFormat.PDF }.map { Uri.parse(it.uriString) }
        setMultiSelect(false)
        runTool { saved(PdfLocalTools.mergePdfs(this, pdfs)) }
    }

    private fun imagesSelectionToPdf() {
        // Keeps image picks only, passed in selection order, and clears the selection before the
        // tool starts.
        val images = selectedEntries().filter { it.format == CarbonFormat.IMAGE }.map { Uri.parse(it.uriString) }
        setMultiSelect(false)
        runTool { saved(PdfLocalTools.imagesToPdf(this, images)) }
    }

    /** Each selected image becomes a page, with its own rotation and enhancement. */
    private fun showScansDialog() {
        val images = selectedEntries().filter { it.format == CarbonFormat.IMAGE }
        // rotations and modes are indexed in parallel with images; each row's chips change their
        // own slot, and the positive button reads the slots when pressed.
        val rotations = IntArray(images.size)
        val modes = Array(images.size) { PdfLocalTools.ScanEnhanceMode.ENHANCED }
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(dp(16f), dp(8f), dp(16f), 0)
        images.forEachIndexed { index, image ->
            val row = LinearLayout(this)
            row.gravity = Gravity.CENTER_VERTICAL
            val name = TextView(this)
            name.text = image.displayName
            name.setTextColor(0xFFF3F5F8.toInt())
            row.addView(name, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(actionChip("${rotations[index]}°") {}.also { chip ->
                chip.contentDescription = "Girar ${image.displayName}"
                chip.setOnClickListener {
                    // Cycles 0, 90, 180, 270 and back to 0.
                    rotations[index] = (rotations[index] + 90) % 360
                    chip.text = "${rotations[index]}°"
                }
            })
            row.addView(actionChip(modes[index].label) {}.also { chip ->
                chip.contentDescription = "Mejora de ${image.displayName}"
                chip.setOnClickListener {
                    val all = PdfLocalTools.ScanEnhanceMode.entries
                    // Moves to the next enum constant, wrapping from the last one back to the
                    // first.
                    modes[index] = all[(modes[index].ordinal + 1) % all.size]
                    chip.text = modes[index].label
                }
            })
            box.addView(row)
        }
        // Multi-select ends as soon as the dialog opens; images were captured above, so cancelling
        // leaves no selection behind.
        setMultiSelect(false)
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Escaneos a PDF")
            .setView(box)
            .setPositiveButton("Crear PDF") { _, _ ->
                val pages = images.mapIndexed { i, image -> PdfLocalTools.ScanPageSpec(Uri.parse(image.uriString), rotations[i], modes[i]) }
                runTool { saved(PdfLocalTools.scansToPdf(this, pages)) }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** A content URI of this app's provider for a local file, else the entry's own URI. */
    private fun providerUri(entry: CarbonFileEntry): Uri = runCatching {
        // Any exception while building the provider URI falls back to the entry's stored URI
        // string.
        CarbonFileProvider.getUriForFile(this, CarbonFileProvider.AUTHORITY, File(entry.localPath))
    }.getOrElse { Uri.parse(entry.uriString) }

    private fun share(entry: CarbonFileEntry) {
        // Sends one file with its format's MIME type; the read grant lets the receiving app open
        // the content URI.
        val send = Intent(Intent.ACTION_SEND)
            .setType(entry.format.mimeType)
            .putExtra(Intent.EXTRA_STREAM, providerUri(entry))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, "Compartir"))
    }

    private fun openEntry(entry: CarbonFileEntry) {
        // Recording and redrawing come before the launch, so Recientes already lists the file when
        // the user comes back.
        prefs.recordRecent(entry)
        rebuildRows()
        when (entry.format.category) {
            // Images go to any external viewer through a provider URI with a read grant;
            // runCatching means that if no app can handle it, nothing happens.
            CarbonCategory.IMAGE -> {
                val view = Intent(Intent.ACTION_VIEW).setDataAndType(providerUri(entry), "image/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                runCatching { startActivity(view) }
            }
            // Document categories start this app's own viewers with the original URI and the
            // display name.
            CarbonCategory.PDF ->
                startActivity(ViewerSupport.intent(this, CarbonPdfViewerActivity::class.java, Uri.parse(entry.uriString), entry.displayName))
            CarbonCategory.EXCEL ->
                startActivity(ViewerSupport.intent(this, CarbonSheetViewerActivity::class.java, Uri.parse(entry.uriString), entry.displayName))
            CarbonCategory.PPT ->
                startActivity(ViewerSupport.intent(this, CarbonRustViewerActivity::class.java, Uri.parse(entry.uriString), entry.displayName))
            CarbonCategory.WORD, CarbonCategory.TXT ->
                startActivity(ViewerSupport.intent(this, CarbonDocViewerActivity::class.java, Uri.parse(entry.uriString), entry.displayName))
            // ALL opens nothing.
            CarbonCategory.ALL -> Unit
        }
    }
}
