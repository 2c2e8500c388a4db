/*
 * Host stand-in: starts the app under Robolectric the way a device would (the launcher activity
 * from the manifest, with the stand-ins of stubs/ in place), on a storage that holds the files
 * given in -Dstart.files (comma-separated paths) or, without them, a few files it makes.
 * -Dstart.open=<name> opens that file from the home list ("Todos"); -Dstart.tap="Label|Label"
 * then taps the views (or list items) showing those texts, one after the other ("Label@Row" taps
 * Label inside the list row showing Row; "~Label" long-presses it; "Label=text" types text into
 * the field showing Label; "X,Y" taps the screen at that point in pixels, "~X,Y" holds it; "+N"
 * lets N seconds of device time pass). At the end the
 * screen, drawn again once the renders its first drawing asked for have come in, is written to target/screen.png (and the top dialog to target/dialog.png) and the texts
 * on screen are printed. The server stand-in (stubs/server) answers on 127.0.0.1:443 with its
 * data in target/server-data. A system settings screen the app opens (all-files access, installs
 * from this source) is answered as a user would: the access is granted and they come back.
 * Screens come and go as on a device: an activity the app opens goes over the one it leaves,
 * which is paused and stopped; one that finishes goes, and the one beneath comes back.
 * -Dstart.access=ask starts without "all files" access (as after install), -Dstart.action=ACTION
 * launches with that intent action instead of MAIN, -Dstart.log=TAG prints the app's log lines
 * with that tag at the end. Run it as the README says.
 */
package top.drarivan.carbonoffice.host

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.Process
import android.provider.Settings
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import top.drarivan.carbonoffice.server.CarbonServers
import top.drarivan.carbonoffice.ui.MainActivity
import top.drarivan.carbonoffice.ui.Touch

@RunWith(RobolectricTestRunner::class)
class CarbonOfficeStart {

    @Test
    fun start() {
        val documents = Device.start()
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("start.access") == "ask") {
            // As after install: the "all files" app-op at its default, which defers to the permission, not granted yet.
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        } else {
            // The user has granted "all files" access in Settings.
            shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }
        val given = System.getProperty("start.files").orEmpty().split(',').filter { it.isNotBlank() }
        if (given.isEmpty()) makeSampleFiles(documents)
        given.forEach { path -> File(path).copyTo(File(documents, File(path).name), overwrite = true) }

        val buildDir = File(System.getProperty("carbon.buildDir") ?: "target")
        runCatching { CarbonServers.start(File(buildDir, "server-data"), File(buildDir, "carbonoffice-res.apk")) }
            .onSuccess { println("[start] servers on 127.0.0.1:443, data in ${it.dataDir}") }
            .onFailure { println("[start] servers not started: $it") }

        val action = System.getProperty("start.action")?.takeIf { it.isNotBlank() } ?: Intent.ACTION_MAIN
        screens.add(Robolectric.buildActivity(MainActivity::class.java, Intent(action)).setup())
        HostUi.settle()
        follow()
        System.getProperty("start.open")?.takeIf { it.isNotBlank() }?.let { name ->
            HostUi.tap(shown, "Todos")
            if (!HostUi.tap(shown, name)) println("[start] $name is not in the home list")
            follow()
        }
        System.getProperty("start.tap").orEmpty().split('|').filter { it.isNotBlank() }.forEach { label ->
            val point = Regex("~?(\\d+),(\\d+)").matchEntire(label)?.groupValues
            val seconds = Regex("\\+(\\d+)").matchEntire(label)?.groupValues?.get(1)
            val done = when {
                point != null -> pressPoint(shown, point[1].toFloat(), point[2].toFloat(), label.startsWith("~"))
                seconds != null -> pass(seconds.toLong())
                '=' in label -> HostUi.type(shown, label.substringBefore('='), label.substringAfter('='))
                label.startsWith("~") -> HostUi.longTap(shown, label.removePrefix("~"))
                else -> HostUi.tap(shown, label)
            }
            if (!done) println("[start] nothing shows \"$label\"")
            follow()
        }
        report(shown)
        System.getProperty("start.log")?.takeIf { it.isNotBlank() }?.let { tag ->
            println("[start] log $tag:")
            ShadowLog.getLogsForTag(tag).forEach { println("  ${it.msg}") }
        }
        CarbonServers.stop()
    }

    /** Two PDFs (one a form with a link), a text, a sheet, a note, a presentation (text, as the engine stand-in reads one) and two pictures. */
    private fun makeSampleFiles(dir: File) {
        SampleFiles.pdf(File(dir, "contrato.pdf"), 3, "Contrato")
        SampleFiles.form(File(dir, "solicitud.pdf"))
        File(dir, "charla.pptx").writeText("Plan trimestral\n+ Objetivos del equipo\n+ Calendario\nNotas: saludar\n\nResultados\nhttps://informe.example/q3\n")
        File(dir, "informe.txt").writeText("Informe trimestral\n\nVentas en alza.\n")
        File(dir, "notas.md").writeText("# Notas\n\n- Revisar contrato\n")
        File(dir, "ventas.csv").writeText("Mes,Importe\nEnero,120\nFebrero,95\n")
        SampleFiles.png(File(dir, "foto.png"), 64, 48, Color.rgb(30, 115, 240))
        SampleFiles.png(File(dir, "Escaneos/recibo.png"), 48, 96, Color.rgb(240, 200, 60))
    }

    /** The app's activities, the one on screen last; the others are stopped beneath it. */
    private val screens = ArrayList<ActivityController<out Activity>>()

    /** The activity the run is on: the top one, or the last one left when the app has closed. */
    private lateinit var shown: Activity

    /**
     * Follows the app's screens as the system would: an activity the app starts goes over the one
     * it leaves (paused, then stopped), a settings screen is answered by granting what it asks
     * and coming back, other intents are printed; a finished activity is destroyed, and when it
     * was on top the one beneath is restarted and resumed.
     */
    private fun follow() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val started = shadowOf(app).nextStartedActivity
            val top = screens.lastOrNull()
            if (started == null) {
                val finished = screens.filter { it.get().isFinishing }
                if (finished.isEmpty()) break
                finished.forEach { screen -> (if (screen === top) screen.pause().stop() else screen).destroy() }
                screens.removeAll(finished)
                if (top in finished) screens.lastOrNull()?.restart()?.start()?.resume() ?: println("[start] the app has closed")
                HostUi.settle()
                continue
            }
            when (started.action) {
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION -> shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            }
            if (started.action?.startsWith("android.settings.") == true) {
                println("[start] settings screen: ${started.action}, allowed, back")
                top?.pause()?.stop()?.restart()?.start()?.resume()
            } else {
                val component = started.component
                if (component == null) {
                    println("[start] intent sent: $started")
                    continue
                }
                val cls = Class.forName(component.className).asSubclass(Activity::class.java)
                top?.pause()
                screens.add(Robolectric.buildActivity(cls, started).setup())
                top?.stop()
            }
            HostUi.settle()
        }
        screens.lastOrNull()?.let { shown = it.get() }
    }

    /** Lets [seconds] of device time pass on the main looper's clock, a tenth of a second at a time, the app's threads settling after each. */
    private fun pass(seconds: Long): Boolean {
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            HostUi.settle()
        }
        return true
    }

    /** A finger on the screen at (x, y) px, held long or lifted at once; the time a tap waits for a second one passes. */
    private fun pressPoint(activity: Activity, x: Float, y: Float, long: Boolean): Boolean {
        val root = activity.window.decorView
        if (long) Touch.longPress(root, x, y) else Touch.tap(root, x, y)
        Touch.advance(400)
        HostUi.settle()
        return true
    }

    private fun report(activity: Activity) {
        val out = File(System.getProperty("carbon.buildDir") ?: "target")
        HostUi.screenshot(activity.window.decorView, File(out, "screen.png"))
        println("[start] wrote ${File(out, "screen.png")}; screen of ${activity.javaClass.simpleName}:")
        HostUi.texts(activity.window.decorView).forEach { println("  $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("[start] toast: $it") }
        HostUi.topDialog(activity)?.window?.decorView?.let { dialog ->
            HostUi.screenshot(dialog, File(out, "dialog.png"))
            println("[start] wrote ${File(out, "dialog.png")}; dialog:")
            HostUi.texts(dialog).forEach { println("  $it") }
        }
    }
}
