/*
 * Stores favorites, recents and a few flags in one private SharedPreferences file. Favorites are a
 * string set of keys. Recents are a JSON array string that getRecents parses, marking each entry
 * as a favorite from the current set. recordRecent and removeRecent read the whole list, filter it
 * and rewrite it through saveRecents. Writes use apply, which updates memory at once and saves to
 * disk asynchronously.
 */
package top.drarivan.carbonoffice.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import top.drarivan.carbonoffice.model.CarbonFileEntry
import top.drarivan.carbonoffice.model.CarbonFormat

class CarbonPrefsStore(context: Context) {
    companion object {
        private const val PREFS_NAME = "carbonoffice_shell_prefs"
        private const val KEY_FAVORITES = "favorite_keys"
        private const val KEY_RECENTS_JSON = "recents_json_v1"
        private const val KEY_EDIT_MODE_DEFAULT = "edit_mode_default_v2"
        private const val KEY_EDIT_MODE_RESET_V3 = "edit_mode_reset_v3"
        private const val KEY_ENGINE_MODE = "engine_mode_v1"
        private const val KEY_INCLUDE_IMAGES = "include_images_v1"
        private const val KEY_LAST_UPDATE_CHECK = "last_update_check_ms"
        private const val MAX_RECENTS = 100
    }

    /**
     * Using the application context keeps the store from holding on to a passed Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    init {
        // One-time migration: force-disable legacy "default edit mode" ON state.
        val needsReset = !prefs.getBoolean(KEY_EDIT_MODE_RESET_V3, false)
        // The marker is written in the same edit as the flag, so the reset runs once and later
        // setEditModeDefault values survive.
        if (needsReset) {
            prefs.edit()
                .putBoolean(KEY_EDIT_MODE_DEFAULT, false)
                .putBoolean(KEY_EDIT_MODE_RESET_V3, true)
                .apply()
        }
    }

    fun getFavoriteKeys(): Set<String> =
        HashSet(prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet())

    fun toggleFavorite(entry: CarbonFileEntry): Boolean {
        // The code edits a copy because SharedPreferences forbids modifying the set that
        // getStringSet returns.
        val favorites = HashSet(prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet())
        val key = entry.dedupKey
        val nowFavorite = if (favorites.contains(key)) {
            favorites.remove(key)
            false
        } else {
            favorites.add(key)
            true
        }
        prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply()
        return nowFavorite
    }

    fun addFavorites(entries: Collection<CarbonFileEntry>) {
        val favorites = HashSet(prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet())
        entries.forEach { favorites.add(it.dedupKey) }
        prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply()
    }

    fun getRecents(): List<CarbonFileEntry> {
        val raw = prefs.getString(KEY_RECENTS_JSON, null) ?: return emptyList()
        val favorites = getFavoriteKeys()
        val out = ArrayList<CarbonFileEntry>()
        // Malformed JSON yields an empty list. Non-objects and items with a blank uri or name are
        // skipped.
        val array = runCatching { JSONArray(raw) }.getOrElse { return out }
        for (index in 0 until array.length()) {
            // A failing entry stops reading; entries read so far are kept.
            val failed = runCatching {
                val item = array.optJSONObject(index) ?: return@runCatching
                val uri = item.optString("uri", "")
                val name = item.optString("name", "")
                if (uri.isBlank() || name.isBlank()) return@runCatching
                val formatName = item.optString("fmt", "")
                // A missing or unknown fmt makes valueOf throw, so the format is derived from the
                // file name instead.
                val format = runCatching { CarbonFormat.valueOf(formatName) }
                    .getOrElse { CarbonFormat.fromFileName(name) }
                val savedPath = item.optString("path", "")
                // The favorite lookup uses the saved path, or the uri when the path is blank, not
                // dedupKey.
                val favoriteKey = savedPath.ifBlank { uri }
                out.add(
                    CarbonFileEntry(
                        uriString = uri,
                        displayName = name,
                        format = format,
                        sizeBytes = item.optLong("size", 0L),
                        lastModifiedMs = item.optLong("mtime", 0L),
                        localPath = savedPath,
                        isFavorite = favorites.contains(favoriteKey)
                    )
                )
            }.isFailure
            if (failed) break
        }
        return out
    }

    fun recordRecent(entry: CarbonFileEntry) {
        // Canonical paths let two spellings of one file match. If canonicalization throws, the raw
        // path is used.
        val targetPath = entry.localPath.takeIf { it.isNotBlank() }?.let { path ->
            runCatching { File(path).canonicalPath }.getOrElse { path }
        }.orEmpty()
        val existing = getRecents().filterNot { item ->
            val itemPath = item.localPath.takeIf { it.isNotBlank() }?.let { path ->
                runCatching { File(path).canonicalPath }.getOrElse { path }
            }.orEmpty()
            // An older item is dropped on a matching dedupKey, a matching canonical path, or the
            // same name with an equal positive size. For example, two 2048-byte "report.pdf"
            // entries from different URIs collapse to one.
            item.dedupKey == entry.dedupKey ||
                (targetPath.isNotEmpty() && itemPath == targetPath) ||
                (
                    item.displayName == entry.displayName &&
                        item.sizeBytes > 0L &&
                        item.sizeBytes == entry.sizeBytes
                    )
        }
        val next = buildList {
            // lastModifiedMs is overwritten with the time of recording, not the file's own
            // modification time.
            add(entry.copy(lastModifiedMs = System.currentTimeMillis()))
            // Keeps at most MAX_RECENTS - 1 older items, so the list never exceeds MAX_RECENTS.
            addAll(existing.take(MAX_RECENTS - 1))
        }
        saveRecents(next)
    }

    fun removeRecent(entry: CarbonFileEntry) {
        // Matches on dedupKey only, unlike recordRecent.
        val next = getRecents().filterNot { it.dedupKey == entry.dedupKey }
        saveRecents(next)
    }

    fun isEditModeDefault(): Boolean = prefs.getBoolean(KEY_EDIT_MODE_DEFAULT, false)

    fun setEditModeDefault(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_EDIT_MODE_DEFAULT, enabled).apply()
    }

    fun isIncludeImagesEnabled(): Boolean = prefs.getBoolean(KEY_INCLUDE_IMAGES, true)

    fun setIncludeImagesEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_INCLUDE_IMAGES, enabled).apply()
    }

    fun getLastUpdateCheckMs(): Long = prefs.getLong(KEY_LAST_UPDATE_CHECK, 0L)

    fun setLastUpdateCheckMs(ms: Long) {
        prefs.edit().putLong(KEY_LAST_UPDATE_CHECK, ms).apply()
    }

    /**
     * isFavorite is not stored; getRecents recomputes it from the favorites set on each read.
     */
    private fun saveRecents(items: List<CarbonFileEntry>) {
        val array = JSONArray()
        items.forEach { item ->
            val json = JSONObject().apply {
                put("uri", item.uriString)
                put("name", item.displayName)
                put("fmt", item.format.name)
                put("size", item.sizeBytes)
                put("mtime", item.lastModifiedMs)
                put("path", item.localPath)
            }
            array.put(json)
        }
        prefs.edit().putString(KEY_RECENTS_JSON, array.toString()).apply()
    }
}
