package top.drarivan.carbonoffice.engine

import android.app.Activity
import android.content.Intent
import android.net.Uri

object OfficeEngineBridge {
    /** Opens [url] in whatever app handles it; false when none does. */
    fun openUrl(activity: Activity, url: String): Boolean =
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.isSuccess
}
