/*
 * Adapts CarbonSheetViewerActivity.showPreviewSheet to a no-argument function. The mutable Ref
 * holders let that function and other users share the busy flag, current sheet index and bitmap.
 */
package top.drarivan.carbonoffice.ui

import android.app.Dialog
import kotlin.jvm.internal.Ref

class ShowVisualSheetPreviewDialogAction(
    val busy: Ref.BooleanRef,
    val sheetIndex: Ref.IntRef,
    val titleRef: Ref.ObjectRef<*>,
    val imageRef: Ref.ObjectRef<*>,
    val bitmapRef: Ref.ObjectRef<Any?>,
    val activity: CarbonSheetViewerActivity,
    val workbookHandle: Long,
    val sheetCount: Int,
    val dialog: Dialog,
    val previousRef: Ref.ObjectRef<*>,
    val nextRef: Ref.ObjectRef<*>
) : () -> Any? {
    override fun invoke() = CarbonSheetViewerActivity.showPreviewSheet(
        busy, sheetIndex, titleRef, imageRef, bitmapRef, activity, workbookHandle, sheetCount, dialog, previousRef, nextRef
    )
}
