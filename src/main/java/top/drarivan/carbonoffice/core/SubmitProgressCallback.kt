package top.drarivan.carbonoffice.core

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

/**
 * Callback that runs when a submit finishes. Dismisses the progress dialog and, on success,
 * clears the saved crash if requested. If the activity is gone it just runs finishOnce;
 * otherwise it hands over to the result dialog.
 */
internal class SubmitProgressCallback(
    private val shownProgress: AlertDialog?,
    private val clearSavedCrashOnSuccess: Boolean,
    private val appCtx: Context,
    private val activity: Activity,
    private val finishOnce: Runnable,
    private val throwable: Throwable,
    private val fallbackState: String?,
    private val userNote: String?
) : DrarivanBugReporter.ReportCallback {

    override fun onComplete(result: DrarivanBugReporter.ReportResult?) {
        // Dismiss first so the progress dialog is gone on every path below, including the early
        // return.
        DrarivanBugReporter.dismissSafely(shownProgress)
        // On failure the saved crash is left in place.
        if (result != null && result.success && clearSavedCrashOnSuccess) {
            DrarivanBugReporter.clearSavedCrash(appCtx)
        }
        // A dead activity cannot host a dialog, so only finishOnce runs and no result is shown.
        if (DrarivanBugReporter.isActivityDead(activity)) {
            finishOnce.run()
            return
        }
        DrarivanBugReporter.showResultDialog(
            activity,
            throwable,
            fallbackState,
            userNote,
            result,
            finishOnce,
            clearSavedCrashOnSuccess
        )
    }
}
