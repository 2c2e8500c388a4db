package top.drarivan.carbonoffice.ui

import kotlin.jvm.internal.Ref

/**
 * Holds shared Ref boxes, so state changed by one invocation is seen by every later invocation and
 * by the code that created them.
 */
class ShowVisualSheetPreviewDialogAction(
    val flag: Ref.BooleanRef,
    val index: Ref.IntRef,
    val first: Ref.ObjectRef<*>,
    val second: Ref.ObjectRef<*>,
    val third: Ref.ObjectRef<*>,
    val activity: CarbonSheetViewerActivity,
    val id: Long,
    val count: Int,
    val dialog: android.app.Dialog,
    val fourth: Ref.ObjectRef<*>,
    val fifth: Ref.ObjectRef<*>
) : () -> Any? {
    override fun invoke() = CarbonSheetViewerActivity.showVisualSheetPreviewDialogLambda27(
        flag, index, first, second, third, activity, id, count, dialog, fourth, fifth
    )
}
