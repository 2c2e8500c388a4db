package top.drarivan.carbonoffice.ui

/** Number of files per home tile; directories counts distinct parent folders. */
data class CategoryCounts(
    val all: Int = 0,
    val pdf: Int = 0,
    val word: Int = 0,
    val excel: Int = 0,
    val ppt: Int = 0,
    val txt: Int = 0,
    val image: Int = 0,
    val directories: Int = 0,
)
