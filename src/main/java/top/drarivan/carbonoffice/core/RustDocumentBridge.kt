/*
 * Wraps an optional native library behind Kotlin methods that try the native call first and fall
 * back when the library did not load or the call throws. Loading is attempted once during object
 * initialization, and every wrapper checks the resulting flag. Version comparison, toolbar checks
 * and file-type sniffing have Kotlin fallbacks. Promo blocking falls back to true, AI enablement
 * to false, and both scans to an empty string.
 */
package top.drarivan.carbonoffice.core

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Arrays

object RustDocumentBridge {
    /**
     * Codes returned by inspectFileMagic. The native inspector's Int is returned unchanged, so
     * callers read it with these same codes.
     */
    const val MAGIC_UNKNOWN = 0
    const val MAGIC_PDF = 1
    const val MAGIC_ZIP_OOXML = 2
    const val MAGIC_OLE2_OFFICE = 3
    const val MAGIC_RTF = 4
    const val MAGIC_PLAIN_TEXT = 5
    /**
     * The Kotlin fallback of isBlockedToolbarItem checks these IDs. GO_PREMIUM_AI_ALIAS is not in
     * that list, so the fallback leaves it unblocked.
     */
    const val TOOLBAR_ID_TOP_APP_BAR_AI = 2131363878
    const val TOOLBAR_ID_GO_PREMIUM_AI_ALIAS = 2131363879
    const val TOOLBAR_ID_GO_PREMIUM_CROWN = 2131363053
    const val TOOLBAR_ID_PARAPHRASE_AI = 2131364138
    const val TOOLBAR_ID_SUMMARIZE_AI = 2131364416
    @Volatile
    private var isNativeLibraryLoaded: Boolean = false

    init {
        isNativeLibraryLoaded =
            try {
                System.loadLibrary("carbonoffice_core")
                true
            } catch (_: Throwable) {
                false
            }
    }

    @JvmStatic
    external fun nativeIsPromoBlocked(): Boolean

    @JvmStatic
    external fun nativeCompareVersions(
        localCode: Int,
        localMajor: Int,
        localMinor: Int,
        localPatch: Int,
        remoteCode: Int,
        remoteMajor: Int,
        remoteMinor: Int,
        remotePatch: Int
    ): Boolean

    @JvmStatic
    external fun nativeScanDocuments(
        rootPath: String,
        maxDepth: Int
    ): String

    @JvmStatic
    external fun nativeScanDocumentsWithMeta(
        rootPath: String,
        maxDepth: Int
    ): String

    @JvmStatic
    external fun nativeIsAiFeatureEnabled(): Boolean

    @JvmStatic
    external fun nativeIsBlockedToolbarItem(
        itemResourceId: Int
    ): Boolean

    @JvmStatic
    external fun nativeResolveEffectiveVisibility(
        itemResourceId: Int,
        requestedVisibility: Boolean
    ): Boolean

    @JvmStatic
    external fun nativeInspectMagicHeader64(
        first8BigEndian: Long,
        byteCount: Int
    ): Int

    @JvmStatic
    fun isNativeAvailable(): Boolean = isNativeLibraryLoaded

    /**
     * Returns true both when the library is absent and when the native call throws.
     */
    @JvmStatic
    fun isPromoBlocked(): Boolean =
        if (!isNativeLibraryLoaded) true
        else {
            try {
                nativeIsPromoBlocked()
            } catch (_: Throwable) {
                true
            }
        }

    @JvmStatic
    fun compareVersions(
        localCode: Int,
        localMajor: Int,
        localMinor: Int,
        localPatch: Int,
        remoteCode: Int,
        remoteMajor: Int,
        remoteMinor: Int,
        remotePatch: Int
    ): Boolean {
        if (isNativeLibraryLoaded) {
            try {
                return nativeCompareVersions(
                    localCode,
                    localMajor,
                    localMinor,
                    localPatch,
                    remoteCode,
                    remoteMajor,
                    remoteMinor,
                    remotePatch
                )
            } catch (_: Throwable) {
                // Fallback below.
            }
        }
        // The fallback returns at the first differing field. For example, local 1.4.9 against
        // remote 1.5.0 returns true at the minor step.
        if (remoteMajor != localMajor) return remoteMajor > localMajor
        if (remoteMinor != localMinor) return remoteMinor > localMinor
        if (remotePatch != localPatch) return remotePatch > localPatch
        // Reached only when all three fields are equal. The build code decides only when they are
        // all zero, so local 0.0.0 code 7 against remote 0.0.0 code 9 gives true, while equal
        // nonzero versions give false whatever the codes.
        if (remoteMajor == 0 && remoteMinor == 0 && remotePatch == 0) return remoteCode > localCode
        return false
    }

    /**
     * Returns "" for a missing library, a null or empty root, or a native failure. Callers cannot
     * tell these cases apart from an empty result.
     */
    @JvmStatic
    fun scanDocumentsNative(rootPath: String?, maxDepth: Int): String {
        return if (!isNativeLibraryLoaded || rootPath.isNullOrEmpty()) {
            ""
        } else {
            try {
                nativeScanDocuments(rootPath, maxDepth)
            } catch (_: Throwable) {
                ""
            }
        }
    }

    @JvmStatic
    fun scanDocumentsWithMetaNative(rootPath: String?, maxDepth: Int): String {
        return if (!isNativeLibraryLoaded || rootPath.isNullOrEmpty()) {
            ""
        } else {
            try {
                nativeScanDocumentsWithMeta(rootPath, maxDepth)
            } catch (_: Throwable) {
                ""
            }
        }
    }

    /**
     * There is no Kotlin fallback: AI counts as disabled unless the native call loads and returns
     * true.
     */
    @JvmStatic
    fun isAiFeatureEnabled(): Boolean {
        if (!isNativeLibraryLoaded) return false
        return try {
            nativeIsAiFeatureEnabled()
        } catch (_: Throwable) {
            false
        }
    }

    @JvmStatic
    fun isBlockedToolbarItem(itemResourceId: Int): Boolean {
        if (isNativeLibraryLoaded) {
            try {
                return nativeIsBlockedToolbarItem(itemResourceId)
            } catch (_: Throwable) {
                // Fallback below.
            }
        }
        return when (itemResourceId) {
            TOOLBAR_ID_TOP_APP_BAR_AI,
            TOOLBAR_ID_PARAPHRASE_AI,
            TOOLBAR_ID_GO_PREMIUM_CROWN,
            TOOLBAR_ID_SUMMARIZE_AI -> true
            else -> false
        }
    }

    @JvmStatic
    fun resolveEffectiveToolbarVisibility(itemResourceId: Int, requestedVisibility: Boolean): Boolean {
        // A false request returns false before any native call. The native side is only asked with
        // true, so it can only hide an item, never show one the caller hid.
        if (!requestedVisibility) return false
        if (isNativeLibraryLoaded) {
            try {
                return nativeResolveEffectiveVisibility(itemResourceId, true)
            } catch (_: Throwable) {
                // Fallback below.
            }
        }
        // isBlockedToolbarItem tries the native call again before using its own ID list.
        return !isBlockedToolbarItem(itemResourceId)
    }

    @JvmStatic
    fun inspectFileMagic(documentFile: File?): Int {
        val safeFile = documentFile ?: return MAGIC_UNKNOWN
        if (!safeFile.isFile || !safeFile.canRead()) return MAGIC_UNKNOWN

        val header = ByteArray(8)
        val readCount = try {
            // One read may fill fewer than 8 bytes. readCount records how many are valid, and -1
            // at end of stream is caught by the check that follows.
            FileInputStream(safeFile).use { stream -> stream.read(header) }
        } catch (_: Throwable) {
            return MAGIC_UNKNOWN
        }
        if (readCount <= 0) return MAGIC_UNKNOWN

        if (isNativeLibraryLoaded) {
            try {
                var packed = 0L
                // Packs the bytes big-endian, with the first byte in the top 8 bits and missing
                // bytes left as zero. For example, a file containing "abc" gives
                // 0x6162630000000000 with byteCount 3.
                for (index in 0 until 8) {
                    val value = if (index < readCount) (header[index].toLong() and 0xFFL) else 0L
                    packed = (packed shl 8) or value
                }
                return nativeInspectMagicHeader64(packed, readCount)
            } catch (_: Throwable) {
                // Fallback below.
            }
        }

        if (readCount >= 5) {
            val isPdf =
                header[0] == '%'.code.toByte() &&
                    header[1] == 'P'.code.toByte() &&
                    header[2] == 'D'.code.toByte() &&
                    header[3] == 'F'.code.toByte() &&
                    header[4] == '-'.code.toByte()
            if (isPdf) return MAGIC_PDF
        }

        if (readCount >= 4) {
            val isZip =
                header[0] == 'P'.code.toByte() &&
                    header[1] == 'K'.code.toByte() &&
                    header[2] == 3.toByte() &&
                    header[3] == 4.toByte()
            if (isZip) return MAGIC_ZIP_OOXML

            // Compared as unsigned ints because these values exceed 0x7F and are negative as
            // Kotlin Bytes.
            val isOle2 =
                (header[0].toInt() and 0xFF) == 0xD0 &&
                    (header[1].toInt() and 0xFF) == 0xCF &&
                    (header[2].toInt() and 0xFF) == 0x11 &&
                    (header[3].toInt() and 0xFF) == 0xE0
            if (isOle2) return MAGIC_OLE2_OFFICE
        }

        if (readCount >= 5) {
            val isRtf =
                header[0] == '{'.code.toByte() &&
                    header[1] == '\\'.code.toByte() &&
                    header[2] == 'r'.code.toByte() &&
                    header[3] == 't'.code.toByte() &&
                    header[4] == 'f'.code.toByte()
            if (isRtf) return MAGIC_RTF
        }

        // Any readable, nonempty file without a matched signature, binary or not, lands here.
        return MAGIC_PLAIN_TEXT
    }

    /**
     * Returns 64 lowercase hex characters for the 32-byte digest. Null input gives "", while an
     * empty array is still hashed.
     */
    @JvmStatic
    fun sha256Hex(inputBytes: ByteArray?): String {
        val safeInput = inputBytes ?: return ""
        return try {
            val digest = MessageDigest.getInstance("SHA-256").digest(safeInput)
            val out = CharArray(digest.size * 2)
            val hex = "0123456789abcdef"
            for (index in digest.indices) {
                val value = digest[index].toInt() and 0xFF
                out[index * 2] = hex[value ushr 4]
                out[(index * 2) + 1] = hex[value and 0x0F]
            }
            String(out)
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Sorts in place with the comparator arguments reversed, so the order is descending.
     * File.lastModified returns 0 for a missing file, so such files sort last.
     */
    @JvmStatic
    fun sortFilesNewestFirst(documentFiles: Array<File>?) {
        if (documentFiles == null || documentFiles.size <= 1) return
        Arrays.sort(documentFiles) { first, second ->
            second.lastModified().compareTo(first.lastModified())
        }
    }
}
