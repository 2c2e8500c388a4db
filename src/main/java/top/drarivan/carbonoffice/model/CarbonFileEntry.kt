package top.drarivan.carbonoffice.model

import java.io.File

/**
 * Un archivo del listado: URI, nombre, formato, tamaño, fecha de modificación,
 * ruta local (opcional) y marca de favorito.
 */
data class CarbonFileEntry(
    val uriString: String,
    val displayName: String,
    val format: CarbonFormat,
    val sizeBytes: Long,
    val lastModifiedMs: Long,
    val localPath: String = "",
    val isFavorite: Boolean = false
) {
    /**
     * Clave para deduplicar: la ruta local si existe, si no la URI.
     */
    val dedupKey: String get() = if (localPath.isBlank()) uriString else localPath

    /**
     * Nombre de la carpeta padre (última carpeta antes del archivo).
     * Devuelve "" si no hay ruta local o si la carpeta es una raíz de sistema
     * ("storage", "0", "emulated").
     */
    val parentFolderName: String get() {
        if (localPath.isBlank()) return ""
        val name = File(localPath).parentFile?.name ?: ""
        return when (name) {
            "storage", "0", "emulated" -> ""
            else -> name
        }
    }

    /**
     * Path relativo completo de la carpeta padre (multi-nivel), desde la raíz de
     * almacenamiento hasta la carpeta que contiene el archivo, sin el nombre del
     * archivo ni las carpetas raíz de sistema.
     */
    val parentFolderPath: String get() {
        if (localPath.isBlank()) return ""
        val normalized = localPath.replace('\\', '/').trimEnd(*charArrayOf())
        val lastSlash = normalized.lastIndexOf('/')
        if (lastSlash <= 0) return ""
        val parentPath = normalized.substring(0, lastSlash).trimEnd(*charArrayOf())
        if (parentPath.isEmpty()) return ""
        // Quita las carpetas raíz de almacenamiento; el resto queda como path relativo.
        val stripped = when {
            parentPath == "/storage/emulated/0" ||
            parentPath == "/storage/self/primary" ||
            parentPath == "/sdcard" ||
            parentPath == "/storage" || parentPath == "/storage/emulated" -> ""
            parentPath.startsWith("/storage/emulated/") ->
                parentPath.removePrefix("/storage/emulated/").substringAfter('/', "")
            parentPath.startsWith("/storage/self/primary/") ->
                parentPath.removePrefix("/storage/self/primary/")
            parentPath.startsWith("/sdcard/") -> parentPath.removePrefix("/sdcard/")
            parentPath.startsWith("/storage/") -> parentPath.removePrefix("/storage/")
            else -> parentPath.trimStart(*charArrayOf())
        }
        val result = stripped.trim(*charArrayOf())
        return when (result) {
            "storage", "0", "emulated" -> ""
            else -> result
        }
    }

    /**
     * Subtítulo compacto: fecha relativa y tamaño; si faltan ambos, el badge del formato.
     */
    fun formatRelativeSubtitle(): String {
        val date = formatRelativeTime(lastModifiedMs)
        val size = if (sizeBytes > 0) formatFileSize(sizeBytes) else ""
        return when {
            date.isNotBlank() && size.isNotBlank() -> "$date$size"
            date.isNotBlank() -> date
            size.isNotBlank() -> size
            else -> format.badge
        }
    }
}
