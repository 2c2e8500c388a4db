package top.drarivan.carbonoffice.model

/**
 * Categorías de filtro del listado, cada una con su etiqueta para el chip.
 */
enum class CarbonCategory(val label: String) {
    ALL("Todos"),
    PDF("PDF"),
    WORD("Word"),
    EXCEL("Excel"),
    PPT(""),
    TXT("TXT"),
    IMAGE("Imagen")
}
