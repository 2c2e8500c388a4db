package top.drarivan.carbonoffice.ui

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.drarivan.carbonoffice.host.Device
import top.drarivan.carbonoffice.host.HostUi

/** Storage with files in it and the home started on it, as a user with access would see it. */
internal class HomeFixture(grantAccess: Boolean = true) {
    val documents: File = Device.start()
    val app = RuntimeEnvironment.getApplication()

    init {
        if (grantAccess) shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        else shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED,
        )
    }

    /** Writes [name] under Documents with [size] bytes, modified [mtimeSec] seconds after the epoch. */
    fun file(name: String, size: Int = 10, mtimeSec: Long = 1_700_000_000L): File =
        File(documents, name).apply {
            parentFile?.mkdirs()
            writeBytes(ByteArray(size) { 'x'.code.toByte() })
            setLastModified(mtimeSec * 1000L)
        }

    fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): Activity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Opens [name] from the home's "Todos" list; the viewer activity it starts, set up. */
    fun <T : Activity> openFromHome(name: String, viewer: Class<T>): T {
        val main = start()
        HostUi.settle()
        tap(main, "Todos")
        tap(main, name)
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(intent.component?.className, intent.component?.className == viewer.name)
        return Robolectric.buildActivity(viewer, intent).setup().get().also { HostUi.settle() }
    }

    fun texts(activity: Activity): List<String> = HostUi.texts(activity.window.decorView)

    fun dialogTexts(): List<String> = HostUi.topDialog()?.window?.decorView?.let { HostUi.texts(it) }.orEmpty()

    fun tap(activity: Activity, label: String) = assertTrue("nothing shows $label", HostUi.tap(activity, label))

    /** The file row that shows [name]: icon, texts, bookmark, more. */
    fun row(activity: Activity, name: String): ViewGroup {
        val title = HostUi.find(activity.window.decorView, name) ?: error("no row shows $name")
        return title.parent.parent as ViewGroup
    }

    fun bookmarkButton(activity: Activity, name: String): View = row(activity, name).getChildAt(2)

    fun moreButton(activity: Activity, name: String): View = row(activity, name).getChildAt(3)

    /** The file names listed, in order, among [names]. */
    fun order(activity: Activity, names: Collection<String>): List<String> = texts(activity).filter { it in names }

    /** The count shown under the tile labelled [label]. */
    fun tileCount(activity: Activity, label: String): String {
        val texts = texts(activity)
        return texts[texts.indexOf(label) + 1]
    }
}
