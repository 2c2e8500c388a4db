/*
 * Builds every view of a home-screen list in code: a loading banner, a grid of eight category
 * tiles with counts, a "Recientes"/"Marcadores" tab header, directory rows, file rows and an empty
 * state. The caller hands a List<HomeRow> to submit, which stores it, records where the tab header
 * sits and asks the list to redraw. The list then calls getView for each position. getView builds
 * a view and holder once per recycled view, keeps the holder in the view's tag, and binds the
 * row's data on every call. The adapter takes no action itself: each tap is forwarded to one of
 * the callbacks passed to the constructor.
 */
package top.drarivan.carbonoffice.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import top.drarivan.carbonoffice.model.CarbonCategory
import top.drarivan.carbonoffice.model.CarbonFileEntry
import top.drarivan.carbonoffice.model.CarbonFormat
import top.drarivan.carbonoffice.theme.CarbonColors
import top.drarivan.carbonoffice.theme.CarbonGlyph
import top.drarivan.carbonoffice.theme.CarbonVectorDrawable
import top.drarivan.carbonoffice.theme.FormatIconView

/**
 * Every callback is invoked from a click listener set up below. Multi-select state, bookmarks and
 * tab selection arrive inside the HomeRow values, and the adapter never changes them.
 */
internal class ModernHomeAdapter(
    private val activity: Activity,
    private val onRequestStorageAccess: () -> Unit,
    private val onCategoryClick: (CarbonCategory) -> Unit,
    private val onDirectoriesClick: () -> Unit,
    private val onSelectTab: (bookmarks: Boolean) -> Unit,
    private val onToggleMultiSelect: () -> Unit,
    private val onDirectoryRowClick: (key: String) -> Unit,
    private val onFileClick: (CarbonFileEntry) -> Unit,
    private val onFileLongClick: (CarbonFileEntry) -> Unit,
    private val onBookmarkClick: (CarbonFileEntry) -> Unit,
    private val onMoreClick: (View, CarbonFileEntry) -> Unit
) : BaseAdapter() {

    /**
     * Shorthand so the layout code can write dp(16f) instead of passing the activity each time. It
     * is declared before the drawable fields at the bottom of the class, because their
     * initializers call it while the object is being constructed.
     */
    private val dp: (Float) -> Int = { dp -> CarbonColors.dp(activity, dp) }

    /**
     * Current snapshot of rows. It is only replaced by submit, and every adapter method indexes
     * into it.
     */
    private var rows: List<HomeRow> = emptyList()
    /**
     * Cached position of the first TabsHeader in rows, or -1 when there is none.
     */
    private var tabsHeaderPosition = -1

    /**
     * Returns the index found by the last submit, or -1 if that list had no TabsHeader.
     */
    fun getTabsHeaderPosition(): Int = tabsHeaderPosition

    fun submit(newRows: List<HomeRow>) {
        // This compares the lists element by element with equals. A list equal to the current one
        // therefore skips the redraw entirely.
        if (rows == newRows) return
        rows = newRows
        // This is recomputed on every real change, because inserting rows such as the loading
        // banner above the header shifts its index.
        tabsHeaderPosition = rows.indexOfFirst { it is HomeRow.TabsHeader }
        // The list then asks again for getCount and getView for the visible positions.
        notifyDataSetChanged()
    }

    override fun getCount(): Int = rows.size

    /**
     * Returns the HomeRow itself. The list never reads it; getView reads rows directly.
     */
    override fun getItem(position: Int): Any = rows[position]

    // Directory and file ids are offset so the two kinds live in separate ranges.
    override fun getItemId(position: Int): Long = when (val row = rows[position]) {
        // Rows that appear at most once get small fixed ids. Directory and file rows derive theirs
        // from a key, so the same item keeps its id when the list is rebuilt.
        HomeRow.LoadingBanner -> 1L
        is HomeRow.CategoryGrid -> 2L
        is HomeRow.TabsHeader -> 3L
        is HomeRow.DirectoryRow -> row.key.hashCode().toLong() + 1_000_000L
        is HomeRow.FileRow -> row.entry.dedupKey.hashCode().toLong() + 2_000_000L
        is HomeRow.EmptyState -> 4L
    }

    /**
     * This must cover every value returned by getItemViewType (0 to 5). The list keeps one recycle
     * pool per type.
     */
    override fun getViewTypeCount(): Int = 6

    /**
     * Ids come from row keys rather than positions, so the list may carry state such as checked
     * items across a submit.
     */
    override fun hasStableIds(): Boolean = true

    /**
     * These numbers select the factory in getView. Each must stay below getViewTypeCount.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        HomeRow.LoadingBanner -> 0
        is HomeRow.CategoryGrid -> 1
        is HomeRow.TabsHeader -> 2
        is HomeRow.DirectoryRow -> 3
        is HomeRow.FileRow -> 4
        is HomeRow.EmptyState -> 5
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val type = getItemViewType(position)
        val itemView: View
        val viewHolder: Any
        // Every view created below gets its holder stored as the tag. The list only passes back a
        // convertView of the same view type, so the tag's holder matches the casts in the binding
        // step.
        if (convertView != null && convertView.tag != null) {
            itemView = convertView
            viewHolder = convertView.tag
        } else {
            // A view and its holder are created together, and the pair is unpacked so both code
            // paths end with the same two values.
            val created: Pair<View, Any> = when (type) {
                0 -> createLoadingVH().let { it.itemView to it }
                1 -> createGridVH().let { it.itemView to it }
                2 -> createTabsVH().let { it.itemView to it }
                3 -> createDirectoryVH().let { it.itemView to it }
                4 -> createFileVH().let { it.itemView to it }
                else -> createEmptyVH().let { it.itemView to it }
            }
            itemView = created.first
            viewHolder = created.second
            // Stores the holder so that later recycles of this view skip the creation and
            // findViewById work.
            itemView.tag = viewHolder
        }
        // Binding runs for both new and recycled views, so every per-row value must be set here,
        // including listeners.
        val row = rows[position]
        when {
            // The loading banner has fixed text and a spinner, so there is nothing to bind.
            row == HomeRow.LoadingBanner -> Unit
            row is HomeRow.CategoryGrid -> bindGridVH(viewHolder as GridVH, row.counts, row.isScanning)
            row is HomeRow.TabsHeader -> bindTabsVH(viewHolder as TabsVH, row)
            row is HomeRow.DirectoryRow -> {
                val vh = viewHolder as DirVH
                vh.title.text = row.displayName
                // With relativePath "Download/docs" and count 3, this shows "Download/docs · 3
                // archivo(s)".
                vh.subtitle.text = "${row.relativePath} · ${row.count} archivo(s)"
                // The listener is replaced on each bind. Otherwise a recycled view would keep the
                // previous row's key.
                vh.itemView.setOnClickListener { onDirectoryRowClick(row.key) }
            }
            row is HomeRow.FileRow -> bindFileVH(viewHolder as FileVH, row)
            row is HomeRow.EmptyState -> {
                val vh = viewHolder as EmptyVH
                vh.label.text = row.label
                // The grant button is created hidden, and only rows asking for it show it.
                vh.grantBtn.visibility = if (row.showGrantButton) View.VISIBLE else View.GONE
            }
        }
        return itemView
    }

    /**
     * Two layers are used: the outer FrameLayout carries the list's AbsListView params and its
     * padding acts as a margin, while the inner LinearLayout draws the rounded card.
     */
    private fun createLoadingVH(): SimpleVH {
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.HORIZONTAL
        root.gravity = Gravity.CENTER_VERTICAL
        root.background = CarbonColors.roundedBg(activity, 0xFF242C3A.toInt(), 14f)
        root.setPadding(dp(16f), dp(14f), dp(16f), dp(14f))
        val frame = FrameLayout(activity)
        frame.setPadding(dp(16f), dp(12f), dp(16f), dp(6f))
        // A list child must carry AbsListView.LayoutParams. Plain ViewGroup params would be
        // replaced when the list adds the view.
        frame.layoutParams = AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.WRAP_CONTENT
        )
        val spinner = ProgressBar(activity)
        spinner.indeterminateTintList = ColorStateList.valueOf(0xFF1F73F0.toInt())
        root.addView(spinner, LinearLayout.LayoutParams(dp(22f), dp(22f)))
        val text = TextView(activity)
        text.text = "Cargando archivos..."
        text.setTextColor(0xFFF3F5F8.toInt())
        text.textSize = 15f
        text.setPadding(dp(14f), 0, 0, 0)
        root.addView(text)
        frame.addView(
            root,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        )
        return SimpleVH(frame)
    }

    private fun createGridVH(): GridVH {
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.layoutParams = AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.WRAP_CONTENT
        )
        val gridWrap = LinearLayout(activity)
        gridWrap.orientation = LinearLayout.VERTICAL
        gridWrap.setPadding(dp(10f), dp(12f), dp(10f), dp(10f))
        val top = LinearLayout(activity)
        top.orientation = LinearLayout.HORIZONTAL
        val bottom = LinearLayout(activity)
        bottom.orientation = LinearLayout.HORIZONTAL
        bottom.setPadding(0, dp(14f), 0, 0)
        // These lists are filled by addSolidTile in call order, so index i here is tile i in the
        // grid.
        val countViews = ArrayList<TextView>(8)
        val spinnerViews = ArrayList<ProgressBar>(8)
        addSolidTile(countViews, spinnerViews, top, "Todos", foldedGlyphIcon(0xFF1F73F0.toInt(), CarbonGlyph.FOLDER_OUTLINE)) {
            onCategoryClick(CarbonCategory.ALL)
        }
        addSolidTile(countViews, spinnerViews, top, "PDF", docIcon(CarbonFormat.PDF)) { onCategoryClick(CarbonCategory.PDF) }
        addSolidTile(countViews, spinnerViews, top, "Word", docIcon(CarbonFormat.DOCX)) { onCategoryClick(CarbonCategory.WORD) }
        addSolidTile(countViews, spinnerViews, top, "Excel", docIcon(CarbonFormat.XLSX)) { onCategoryClick(CarbonCategory.EXCEL) }
        addSolidTile(countViews, spinnerViews, bottom, "PPT", docIcon(CarbonFormat.PPTX)) { onCategoryClick(CarbonCategory.PPT) }
        addSolidTile(countViews, spinnerViews, bottom, "TXT", docIcon(CarbonFormat.TXT)) { onCategoryClick(CarbonCategory.TXT) }
        addSolidTile(countViews, spinnerViews, bottom, "Imagen", docIcon(CarbonFormat.IMAGE)) { onCategoryClick(CarbonCategory.IMAGE) }
        // The last tile opens the directory list through its own callback rather than
        // onCategoryClick.
        addSolidTile(countViews, spinnerViews, bottom, "Directorios", foldedGlyphIcon(0xFF1F73F0.toInt(), CarbonGlyph.FOLDER_SEARCH)) { onDirectoriesClick() }
        gridWrap.addView(top)
        gridWrap.addView(bottom)
        root.addView(gridWrap)
        val divider = View(activity)
        divider.setBackgroundColor(0xFF212835.toInt())
        val dParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(1f)
        )
        dParams.topMargin = dp(6f)
        root.addView(divider, dParams)
        return GridVH(root, countViews, spinnerViews)
    }

    /**
     * Appends one tile to row and registers its count text and spinner in the shared lists.
     * Callers must keep the call order aligned with the values array in bindGridVH.
     */
    private fun addSolidTile(
        countViews: ArrayList<TextView>,
        spinnerViews: ArrayList<ProgressBar>,
        row: LinearLayout,
        label: String,
        icon: View,
        listener: () -> Unit
    ) {
        val tile = LinearLayout(activity)
        tile.orientation = LinearLayout.VERTICAL
        tile.gravity = Gravity.CENTER_HORIZONTAL
        tile.background = CarbonColors.rippleRowBg(activity, 12f)
        tile.setPadding(dp(4f), dp(4f), dp(4f), dp(4f))
        tile.setOnClickListener { listener() }
        tile.addView(icon, LinearLayout.LayoutParams(dp(42f), dp(42f)))
        val labelView = TextView(activity)
        labelView.text = label
        labelView.setTextColor(0xFFF3F5F8.toInt())
        labelView.textSize = 12.5f
        labelView.typeface = Typeface.DEFAULT_BOLD
        labelView.gravity = Gravity.CENTER
        labelView.maxLines = 1
        labelView.ellipsize = TextUtils.TruncateAt.END
        labelView.setPadding(0, dp(7f), 0, dp(3f))
        tile.addView(labelView)
        val countFrame = FrameLayout(activity)
        val countText = TextView(activity)
        countText.text = "0"
        countText.setTextColor(0xFF8B94A5.toInt())
        countText.textSize = 12f
        countText.gravity = Gravity.CENTER
        val spinner = ProgressBar(activity)
        spinner.indeterminateTintList = ColorStateList.valueOf(0xFF1F73F0.toInt())
        spinner.visibility = View.GONE
        countFrame.addView(
            countText,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
        // The spinner sits on top of the count text in the same frame, centred, so bindGridVH can
        // swap one for the other in place.
        countFrame.addView(spinner, FrameLayout.LayoutParams(dp(14f), dp(14f), Gravity.CENTER))
        countViews.add(countText)
        spinnerViews.add(spinner)
        // The fixed 18dp height keeps the tile the same size whether the count text or the 14dp
        // spinner is showing.
        tile.addView(countFrame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(18f)))
        // Zero width with weight 1 makes the four tiles in a row share its width equally.
        row.addView(tile, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * Solid-style icon drawn from an explicit colour and glyph, for tiles that have no file
     * format.
     */
    private fun foldedGlyphIcon(color: Int, glyph: CarbonGlyph): View {
        return FormatIconView(activity).apply {
            solidStyle = true
            customColor = color
            customGlyph = glyph
        }
    }

    /**
     * Solid-style icon chosen by FormatIconView from the file format alone.
     */
    private fun docIcon(format: CarbonFormat): View {
        return FormatIconView(activity).apply {
            solidStyle = true
            this.format = format
        }
    }

    /**
     * The order of values must match the tile order in createGridVH. For example, values[1] is the
     * PDF count and lands in countViews[1].
     */
    private fun bindGridVH(holder: GridVH, counts: CategoryCounts, isScanning: Boolean) {
        val values = intArrayOf(
            counts.all, counts.pdf, counts.word, counts.excel,
            counts.ppt, counts.txt, counts.image, counts.directories
        )
        for (i in 0 until 8) {
            // While scanning, a zero count is replaced by a spinner.
            val showSpinner = isScanning && values[i] == 0
            holder.spinnerViews[i].visibility = if (showSpinner) View.VISIBLE else View.GONE
            // Examples: with isScanning true and a PDF count of 0, the spinner shows and the "0"
            // text stays INVISIBLE so the tile keeps its size. With a count of 5, or when scanning
            // has finished, the number shows.
            holder.countViews[i].visibility = if (showSpinner) View.INVISIBLE else View.VISIBLE
            // The text is set even while hidden, so it is already correct when the spinner goes
            // away.
            holder.countViews[i].text = values[i].toString()
        }
    }

    /**
     * Holds the two tabs on the left and the multi-select button on the right, above a 1dp
     * divider. The tabs' colours and the button's icon are left unset until bindTabsVH runs.
     */
    private fun createTabsVH(): TabsVH {
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.layoutParams = AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.WRAP_CONTENT
        )
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(dp(16f), dp(12f), dp(12f), dp(4f))
        // A 22dp right margin separates "Recientes" from "Marcadores". The second tab gets none
        // because the spacer follows it.
        val rec = makeTab("Recientes", 22f) { onSelectTab(false) }
        val bm = makeTab("Marcadores", 0f) { onSelectTab(true) }
        row.addView(rec.first)
        row.addView(bm.first)
        val spacer = View(activity)
        // The weighted spacer takes all remaining width, pushing the multi-select button to the
        // end of the row.
        row.addView(spacer, LinearLayout.LayoutParams(0, 1, 1f))
        val multiBtn = ImageView(activity)
        multiBtn.contentDescription = "Selección múltiple"
        multiBtn.setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
        multiBtn.setOnClickListener { onToggleMultiSelect() }
        row.addView(multiBtn, LinearLayout.LayoutParams(dp(38f), dp(38f)))
        root.addView(row)
        val divider = View(activity)
        divider.setBackgroundColor(0xFF212835.toInt())
        root.addView(divider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1f)))
        // The Triple parts map to the holder fields: second is the label and third is the
        // underline indicator.
        return TabsVH(root, rec.second, rec.third, bm.second, bm.third, multiBtn)
    }

    /**
     * Returns the clickable wrapper, its label and a 32x3dp underline bar. endDp becomes the
     * wrapper's right margin.
     */
    private fun makeTab(
        label: String,
        endDp: Float,
        listener: () -> Unit
    ): Triple<View, TextView, View> {
        val wrap = LinearLayout(activity)
        wrap.orientation = LinearLayout.VERTICAL
        wrap.gravity = Gravity.CENTER_HORIZONTAL
        wrap.setPadding(dp(2f), 0, dp(2f), 0)
        wrap.setOnClickListener { listener() }
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.rightMargin = dp(endDp)
        wrap.layoutParams = params
        val labelView = TextView(activity)
        labelView.text = label
        labelView.textSize = 15.5f
        labelView.maxLines = 1
        labelView.isSingleLine = true
        labelView.setPadding(0, 0, 0, dp(8f))
        val indicator = View(activity)
        indicator.background = CarbonColors.roundedBg(activity, Color.WHITE, 3f)
        wrap.addView(
            labelView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        wrap.addView(indicator, LinearLayout.LayoutParams(dp(32f), dp(3f)))
        return Triple(wrap, labelView, indicator)
    }

    /**
     * Exactly one tab is styled as active: bright bold text with a visible underline. The other
     * gets muted regular text.
     */
    private fun bindTabsVH(holder: TabsVH, row: HomeRow.TabsHeader) {
        holder.recTv.setTextColor(if (!row.bookmarksSelected) 0xFFF3F5F8.toInt() else 0xFF8B94A5.toInt())
        holder.recTv.typeface = if (!row.bookmarksSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // The indicator uses INVISIBLE rather than GONE, so both tabs keep the same height
        // whichever is active.
        holder.recInd.visibility = if (!row.bookmarksSelected) View.VISIBLE else View.INVISIBLE
        holder.bmTv.setTextColor(if (row.bookmarksSelected) 0xFFF3F5F8.toInt() else 0xFF8B94A5.toInt())
        holder.bmTv.typeface = if (row.bookmarksSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        holder.bmInd.visibility = if (row.bookmarksSelected) View.VISIBLE else View.INVISIBLE
        // The header button swaps between two shared drawables that differ only in colour.
        holder.multiBtn.setImageDrawable(if (row.multiSelectActive) dMultiHeaderActive else dMultiHeaderIdle)
    }

    /**
     * No click listener is set here because it depends on the row's key. getView sets it on each
     * bind.
     */
    private fun createDirectoryVH(): DirVH {
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.HORIZONTAL
        root.gravity = Gravity.CENTER_VERTICAL
        root.background = CarbonColors.rippleRowBg(activity)
        root.setPadding(dp(16f), dp(12f), dp(14f), dp(12f))
        root.layoutParams = AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.WRAP_CONTENT
        )
        val iconWrap = FrameLayout(activity)
        iconWrap.background = CarbonColors.roundedBg(
            activity,
            CarbonColors.withAlpha(0xFF1F73F0.toInt(), 0.16f),
            10f,
            CarbonColors.withAlpha(0xFF1F73F0.toInt(), 0.42f),
            1f
        )
        val icon = ImageView(activity)
        icon.setImageDrawable(CarbonVectorDrawable(CarbonGlyph.FOLDER_FILLED, 0xFF1F73F0.toInt(), dp(22f)))
        iconWrap.addView(icon, FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.CENTER))
        root.addView(iconWrap, LinearLayout.LayoutParams(dp(40f), dp(40f)))
        val text = LinearLayout(activity)
        text.orientation = LinearLayout.VERTICAL
        text.setPadding(dp(14f), 0, dp(8f), 0)
        val title = TextView(activity)
        title.setTextColor(0xFFF3F5F8.toInt())
        title.textSize = 15f
        title.typeface = Typeface.DEFAULT_BOLD
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        val subtitle = TextView(activity)
        subtitle.setTextColor(0xFF8B94A5.toInt())
        subtitle.textSize = 12.5f
        subtitle.maxLines = 1
        // Middle ellipsis keeps both the start of the path and the file count at the end visible
        // when space runs out.
        subtitle.ellipsize = TextUtils.TruncateAt.MIDDLE
        subtitle.setPadding(0, dp(2f), 0, 0)
        text.addView(title)
        text.addView(subtitle)
        root.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val chevron = ImageView(activity)
        chevron.setImageDrawable(CarbonVectorDrawable(CarbonGlyph.CHEVRON_RIGHT, 0xFF8892A4.toInt(), dp(18f)))
        root.addView(chevron, LinearLayout.LayoutParams(dp(18f), dp(18f)))
        return DirVH(root, title, subtitle)
    }

    /**
     * The bookmark slot does double duty: it shows the bookmark state normally and a selection
     * marker in multi-select mode, as decided in bindFileVH.
     */
    private fun createFileVH(): FileVH {
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.HORIZONTAL
        root.gravity = Gravity.CENTER_VERTICAL
        root.background = CarbonColors.rippleRowBg(activity)
        root.setPadding(dp(16f), dp(11f), dp(6f), dp(11f))
        root.layoutParams = AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.WRAP_CONTENT
        )
        val icon = FormatIconView(activity)
        icon.solidStyle = false
        root.addView(icon, LinearLayout.LayoutParams(dp(40f), dp(40f)))
        val text = LinearLayout(activity)
        text.orientation = LinearLayout.VERTICAL
        text.setPadding(dp(14f), 0, dp(8f), 0)
        val title = TextView(activity)
        title.setTextColor(0xFFF3F5F8.toInt())
        title.textSize = 15f
        title.typeface = Typeface.DEFAULT_BOLD
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        val sub = TextView(activity)
        sub.setTextColor(0xFF8B94A5.toInt())
        sub.textSize = 12.5f
        sub.maxLines = 1
        sub.ellipsize = TextUtils.TruncateAt.END
        sub.setPadding(0, dp(2f), 0, 0)
        text.addView(title)
        text.addView(sub)
        root.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val bookmark = ImageView(activity)
        bookmark.contentDescription = "Marcador"
        bookmark.setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
        val more = ImageView(activity)
        more.contentDescription = "Más opciones"
        more.setPadding(dp(6f), dp(8f), dp(8f), dp(8f))
        more.setImageDrawable(CarbonVectorDrawable(CarbonGlyph.MORE_VERT, 0xFF8892A4.toInt(), dp(20f)))
        root.addView(bookmark, LinearLayout.LayoutParams(dp(38f), dp(38f)))
        root.addView(more, LinearLayout.LayoutParams(dp(34f), dp(38f)))
        return FileVH(root, icon, title, sub, bookmark, more)
    }

    /**
     * Sets every per-row property on both branches, because the view may have last shown a row in
     * the other selection or mode.
     */
    private fun bindFileVH(holder: FileVH, row: HomeRow.FileRow) {
        val entry = row.entry
        holder.icon.format = entry.format
        holder.title.text = entry.displayName
        holder.sub.text = entry.formatRelativeSubtitle()
        // A selected row gets a plain ColorDrawable. The else-branch recognises that type to know
        // the view was last bound as selected and needs its ripple back.
        if (row.selected) {
            holder.itemView.setBackgroundColor(0xFF2B3547.toInt())
        } else if (holder.itemView.background == null || holder.itemView.background is ColorDrawable) {
            holder.itemView.background = CarbonColors.rippleRowBg(activity)
        }
        // In multi-select mode the overflow button is hidden, and tapping the marker behaves like
        // tapping the row, so selection handling stays with onFileClick.
        if (row.multiSelect) {
            holder.more.visibility = View.GONE
            holder.bookmark.setImageDrawable(if (row.selected) dCheckCircle else dMultiIdle)
            holder.bookmark.setOnClickListener { onFileClick(entry) }
        } else {
            holder.more.visibility = View.VISIBLE
            // The bookmark icon reflects entry.isFavorite, and tapping it is reported through
            // onBookmarkClick. The new state arrives with the next submit.
            holder.bookmark.setImageDrawable(if (entry.isFavorite) dBookmarkFilled else dBookmarkOutline)
            holder.bookmark.setOnClickListener { onBookmarkClick(entry) }
            // The tapped view is passed along, so the callback can anchor a popup to it.
            holder.more.setOnClickListener { onMoreClick(it, entry) }
        }
        holder.itemView.setOnClickListener { onFileClick(entry) }
        // Returning true consumes the long press, so a normal click is not also fired.
        holder.itemView.setOnLongClickListener {
            onFileLongClick(entry)
            true
        }
    }

    /**
     * The label text and button visibility are rebound per row. The button's listener is set once
     * here because it does not depend on the row.
     */
    private fun createEmptyVH(): EmptyVH {
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.setPadding(dp(32f), dp(64f), dp(32f), dp(64f))
        root.layoutParams = AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.WRAP_CONTENT
        )
        val badgeWrap = FrameLayout(activity)
        badgeWrap.background = CarbonColors.circleBg(activity, 0xFF242C3A.toInt())
        val icon = ImageView(activity)
        icon.setImageDrawable(CarbonVectorDrawable(CarbonGlyph.EMPTY_BINOCULARS, 0xFF1F73F0.toInt(), dp(38f)))
        badgeWrap.addView(icon, FrameLayout.LayoutParams(dp(38f), dp(38f), Gravity.CENTER))
        root.addView(badgeWrap, LinearLayout.LayoutParams(dp(76f), dp(76f)))
        val label = TextView(activity)
        label.text = "Vacío"
        label.setTextColor(0xFF8B94A5.toInt())
        label.textSize = 15f
        label.gravity = Gravity.CENTER
        label.setPadding(0, dp(14f), 0, 0)
        root.addView(label)
        val grantBtn = TextView(activity)
        grantBtn.text = "Permitir acceso a archivos"
        grantBtn.setTextColor(Color.WHITE)
        grantBtn.textSize = 13.5f
        grantBtn.typeface = Typeface.DEFAULT_BOLD
        grantBtn.background = CarbonColors.roundedBg(activity, 0xFF1F73F0.toInt(), 20f)
        grantBtn.setPadding(dp(20f), dp(10f), dp(20f), dp(10f))
        grantBtn.visibility = View.GONE
        grantBtn.setOnClickListener { onRequestStorageAccess() }
        val bParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        bParams.topMargin = dp(16f)
        root.addView(grantBtn, bParams)
        return EmptyVH(root, label, grantBtn)
    }

    /**
     * The drawables are built once, when the adapter is constructed, and shared by every row that
     * shows them rather than rebuilt per bind. They rely on dp being initialised earlier in
     * declaration order.
     */
    private val dBookmarkFilled: CarbonVectorDrawable = CarbonVectorDrawable(CarbonGlyph.BOOKMARK_FILLED, 0xFF1F73F0.toInt(), dp(20f))
    private val dBookmarkOutline: CarbonVectorDrawable = CarbonVectorDrawable(CarbonGlyph.BOOKMARK_OUTLINE, 0xFF8892A4.toInt(), dp(20f))
    private val dCheckCircle: CarbonVectorDrawable = CarbonVectorDrawable(CarbonGlyph.CHECK_CIRCLE, 0xFF1F73F0.toInt(), dp(22f))
    private val dMultiIdle: CarbonVectorDrawable = CarbonVectorDrawable(CarbonGlyph.MULTI_SELECT, 0xFF8892A4.toInt(), dp(22f))
    private val dMultiHeaderIdle: CarbonVectorDrawable = CarbonVectorDrawable(CarbonGlyph.MULTI_SELECT, 0xFFF3F5F8.toInt(), dp(21f))
    private val dMultiHeaderActive: CarbonVectorDrawable = CarbonVectorDrawable(CarbonGlyph.MULTI_SELECT, 0xFF1F73F0.toInt(), dp(21f))

    /**
     * Holder for the loading banner, which needs no child references.
     */
    private class SimpleVH(val itemView: View)

    /**
     * Both lists hold eight entries in tile order, filled by addSolidTile.
     */
    private class GridVH(
        val itemView: View,
        val countViews: List<TextView>,
        val spinnerViews: List<ProgressBar>
    )

    /**
     * recTv and recInd belong to the "Recientes" tab, and bmTv and bmInd to "Marcadores".
     */
    private class TabsVH(
        val itemView: View,
        val recTv: TextView,
        val recInd: View,
        val bmTv: TextView,
        val bmInd: View,
        val multiBtn: ImageView
    )

    private class DirVH(
        val itemView: View,
        val title: TextView,
        val subtitle: TextView
    )

    /**
     * icon takes its format at bind time. bookmark and more are the two trailing action buttons.
     */
    private class FileVH(
        val itemView: View,
        val icon: FormatIconView,
        val title: TextView,
        val sub: TextView,
        val bookmark: ImageView,
        val more: ImageView
    )

    /**
     * grantBtn starts GONE, and only EmptyState rows with showGrantButton make it visible.
     */
    private class EmptyVH(
        val itemView: View,
        val label: TextView,
        val grantBtn: TextView
    )
}
