package top.drarivan.carbonoffice.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Locale usado para formatear tamaños de archivo. */
private val ES_LOCALE: Locale = Locale("", "")

/** SimpleDateFormat no es thread-safe: una instancia por hilo. */
private val DATE_FMT_LOCAL: ThreadLocal<SimpleDateFormat> = object : ThreadLocal<SimpleDateFormat>() {
    override fun initialValue(): SimpleDateFormat =
        SimpleDateFormat("d MMM yyyy", Locale.getDefault())
}

/** "Hace 5 días", "Ayer", "5 ene 2025" — legible para español. */
fun formatRelativeTime(mtimeMs: Long): String {
    if (mtimeMs <= 0) return ""
    val nowMs = System.currentTimeMillis()
    val deltaMs = nowMs - mtimeMs
    if (deltaMs < 0) return DATE_FMT_LOCAL.get()!!.format(Date(mtimeMs))  // fecha futura: fecha absoluta

    val totalMinutes = deltaMs / 60_000L
    val totalHours = totalMinutes / 60L
    val totalDays = totalHours / 24L

    return when {
        totalMinutes < 1 -> "Justo ahora"
        totalMinutes == 1L -> "Hace 1 minuto"
        totalMinutes < 60 -> "Hace $totalMinutes minutos"
        totalHours == 1L -> "Hace 1 hora"
        totalHours < 24 -> "Hace $totalHours horas"
        totalDays == 1L -> "Ayer"
        totalDays < 7 -> "Hace $totalDays días"
        else -> DATE_FMT_LOCAL.get()!!.format(Date(mtimeMs))
    }
}

/** Tamaño compacto en unidades decimales (base 1000). */
fun formatFileSize(bytes: Long): String {
    if (bytes < 1000) return "$bytes"
    val kb = bytes / 1000.0
    if (kb < 1000) return "".format(ES_LOCALE, kb)
    val mb = kb / 1000.0
    if (mb < 1000) return "".format(ES_LOCALE, mb)
    return "".format(ES_LOCALE, mb / 1000.0)
}
