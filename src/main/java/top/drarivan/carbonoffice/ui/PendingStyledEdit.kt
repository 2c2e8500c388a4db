package top.drarivan.carbonoffice.ui

import top.drarivan.carbonoffice.engine.RustOfficeEngine

/** 編集状態 */
internal data class PendingStyledEdit(
    val nvId: String,
    val newText: String,
    val styleJson: String,
    val fallbackItem: RustOfficeEngine.EditableSlideItem?,
)
