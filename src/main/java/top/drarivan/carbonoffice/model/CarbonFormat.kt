/*
 * Classifies a document into one of a fixed set of formats, each carrying a default extension, a
 * display badge, a MIME type and a category. Classification goes either by file-name extension or
 * by MIME type. Both lookups lowercase with Locale.US and fall back to UNKNOWN. Many inputs
 * collapse onto one entry, so an entry's own extension and mimeType need not match what was
 * classified; for example, a "key" file becomes PPT with extension "ppt".
 */
package top.drarivan.carbonoffice.model

import java.util.Locale

enum class CarbonFormat(
    val extension: String,
    val badge: String,
    val mimeType: String,
    val category: CarbonCategory,
) {
    PDF("pdf", "PDF", "application/pdf", CarbonCategory.PDF),
    DOCX("docx", "DOCX", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", CarbonCategory.WORD),
    DOC("doc", "DOC", "application/msword", CarbonCategory.WORD),
    ODT("odt", "ODT", "application/vnd.oasis.opendocument.text", CarbonCategory.WORD),
    RTF("rtf", "RTF", "application/rtf", CarbonCategory.WORD),
    XLSX("xlsx", "XLSX", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", CarbonCategory.EXCEL),
    XLS("xls", "XLS", "application/vnd.ms-excel", CarbonCategory.EXCEL),
    ODS("ods", "ODS", "application/vnd.oasis.opendocument.spreadsheet", CarbonCategory.EXCEL),
    CSV("csv", "CSV", "text/csv", CarbonCategory.EXCEL),
    TSV("tsv", "TSV", "text/tab-separated-values", CarbonCategory.EXCEL),
    PPTX("pptx", "PPTX", "application/vnd.openxmlformats-officedocument.presentationml.presentation", CarbonCategory.PPT),
    PPT("ppt", "PPT", "application/vnd.ms-powerpoint", CarbonCategory.PPT),
    ODP("odp", "ODP", "application/vnd.oasis.opendocument.presentation", CarbonCategory.PPT),
    TXT("txt", "TXT", "text/plain", CarbonCategory.TXT),
    MD("md", "MD", "text/markdown", CarbonCategory.TXT),
    /**
     * IMAGE stands for several raster extensions, so its extension is only a default and its MIME
     * type is a wildcard.
     */
    IMAGE("jpg", "IMG", "image/*", CarbonCategory.IMAGE),
    /**
     * UNKNOWN is the fallback for both lookups; it has an empty extension but still shows the
     * "DOC" badge and falls in the TXT category.
     */
    UNKNOWN("", "DOC", "*/*", CarbonCategory.TXT),
    ;

    companion object {
        /**
         * Every extension in this list resolves in fromFileName to a format other than UNKNOWN.
         * Image extensions are not in it, although fromFileName maps them to IMAGE.
         */
        val SUPPORTED_DOCUMENT_EXTENSIONS: List<String> = listOf(
            "pdf","docx","docm","dotx","dotm","doc","dot","pages","wps","odt","ott","epub","fb2","rtf",
            "xlsx","xlsm","xltx","xltm","xlsb","et","xls","xlt","numbers","ods","ots","csv","tsv",
            "pptx","pptm","ppsx","ppsm","potx","potm","ppt","pps","pot","key","dps","odp","otp",
            "txt","html","htm","xhtml","mht","mhtml","eml","xml","json","log","md","markdown"
        )

/**
 * Only the text after the last dot counts, so "Report.Final.DOCX" gives "docx" and maps to DOCX. A
 * name with no dot, or one ending in a dot, yields "" and maps to UNKNOWN. Locale.US keeps
 * lowercasing independent of the device locale.
 */
fun fromFileName(name: String): CarbonFormat = when (name.substringAfterLast('.', "").lowercase(Locale.US)) {
    "pdf" -> PDF
    "docx", "docm", "dotx", "dotm" -> DOCX
    "doc", "dot", "wps", "pages" -> DOC
    "odt", "ott", "epub", "fb2" -> ODT
    "rtf" -> RTF
    "xlsx", "xlsm", "xltx", "xltm", "xlsb", "et" -> XLSX
    "xls", "xlt", "numbers" -> XLS
    "ods", "ots" -> ODS
    "csv" -> CSV
    "tsv" -> TSV
    "pptx", "pptm", "ppsx", "ppsm", "potx", "potm" -> PPTX
    "ppt", "pps", "pot", "key", "dps" -> PPT
    "odp", "otp" -> ODP
    "txt", "html", "htm", "xhtml", "mht", "mhtml", "eml", "xml", "json", "log" -> TXT
    "md", "markdown" -> MD
    "jpg", "jpeg", "png", "webp", "bmp" -> IMAGE
    else -> UNKNOWN
}

fun fromMimeType(mime: String?): CarbonFormat {
    // A null MIME type becomes "" and ends in UNKNOWN. Parameters are dropped before matching, so
    // "text/csv; charset=utf-8" becomes "text/csv".
    val normalized = mime?.substringBefore(';')?.lowercase(Locale.US)?.trim().orEmpty()
    // Branches are tried top to bottom and the first match wins. Substring checks accept vendor
    // and x- variants of a type, while equality checks need the exact string.
    return when {
        normalized == "application/pdf" || normalized == "application/x-pdf" -> PDF
        normalized.contains("wordprocessingml") ||
            normalized == "application/vnd.ms-word.document.macroenabled.12" ||
            normalized == "application/vnd.ms-word.template.macroenabled.12" -> DOCX
        normalized == "application/msword" ||
            normalized == "application/vnd.ms-word" ||
            normalized == "application/kswps" ||
            normalized == "application/vnd.ms-works" ||
            normalized == "application/vnd.wps-office.wps" ||
            normalized == "application/vnd.apple.pages" ||
            normalized == "application/x-iwork-pages-sffpages" -> DOC
        // EPUB and FictionBook types are grouped with OpenDocument text, matching fromFileName's
        // mapping of "epub" and "fb2" to ODT.
        normalized.contains("opendocument.text") || normalized.contains("epub") || normalized.contains("fictionbook") -> ODT
        normalized.contains("rtf") -> RTF
        normalized.contains("spreadsheetml") ||
            normalized == "application/vnd.ms-excel.sheet.macroenabled.12" ||
            normalized == "application/vnd.ms-excel.sheet.binary.macroenabled.12" ||
            normalized == "application/vnd.ms-excel.template.macroenabled.12" ||
            normalized == "application/kset" ||
            normalized == "application/vnd.wps-office.et" -> XLSX
        normalized == "application/vnd.ms-excel" ||
            normalized == "application/msexcel" ||
            normalized == "application/x-msexcel" ||
            normalized == "application/vnd.apple.numbers" ||
            normalized == "application/x-iwork-numbers-sffnumbers" -> XLS
        normalized.contains("opendocument.spreadsheet") -> ODS
        normalized.contains("csv") || normalized.contains("comma-separated") -> CSV
        normalized.contains("tab-separated") || normalized == "text/tsv" || normalized == "application/tsv" -> TSV
        normalized.contains("presentationml") ||
            normalized == "application/vnd.ms-powerpoint.presentation.macroenabled.12" ||
            normalized == "application/vnd.ms-powerpoint.slideshow.macroenabled.12" ||
            normalized == "application/vnd.ms-powerpoint.template.macroenabled.12" -> PPTX
        normalized == "application/vnd.ms-powerpoint" ||
            normalized == "application/mspowerpoint" ||
            normalized == "application/ksdps" ||
            normalized == "application/vnd.wps-office.dps" ||
            normalized == "application/vnd.apple.keynote" ||
            normalized == "application/x-iwork-keynote-sffkey" -> PPT
        normalized.contains("opendocument.presentation") -> ODP
        // This check comes before the plain-text branch, so "text/markdown" yields MD rather than
        // TXT.
        normalized.contains("markdown") -> MD
        // HTML, mail, MHTML archives, XML, JSON and log types are all treated as plain text, in
        // line with fromFileName.
        normalized == "text/plain" ||
            normalized == "text/html" ||
            normalized == "application/xhtml+xml" ||
            normalized == "message/rfc822" ||
            normalized == "application/eml" ||
            normalized.contains("mhtml") ||
            normalized == "application/x-mimearchive" ||
            normalized == "multipart/related" ||
            normalized == "text/xml" ||
            normalized == "application/xml" ||
            normalized == "application/json" ||
            normalized == "text/json" ||
            normalized == "text/x-log" -> TXT
        // Any image subtype maps to IMAGE, including ones with no extension case in fromFileName.
        normalized.startsWith("image/") -> IMAGE
        else -> UNKNOWN
    }
}


    }
}
