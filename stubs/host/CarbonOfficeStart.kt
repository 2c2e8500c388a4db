/*
 * Host stand-in: starts the app under Robolectric the way a device would (the launcher activity
 * from the manifest, with the stand-ins of stubs/ in place), on a storage that holds the files
 * given in -Dstart.files (comma-separated paths) or, without them, a few files it makes.
 * -Dstart.open=<name> opens that file from the home list ("Todos"); -Dstart.tap="Label|Label"
 * then taps the views (or list items) showing those texts, one after the other ("Label@Row" taps
 * Label inside the list row showing Row; "~Label" long-presses it; "Label=text" types text into
 * the field showing Label; "X,Y" taps the screen at that point in pixels, "~X,Y" holds it). At the end the
 * screen, drawn again once the renders its first drawing asked for have come in, is written to target/screen.png (and the top dialog to target/dialog.png) and the texts
 * on screen are printed. The server stand-in (stubs/server) answers on 127.0.0.1:443 with its
 * data in target/server-data. A system settings screen the app opens (all-files access, installs
 * from this source) is answered as a user would: the access is granted and they come back.
 * Run it as the README says.
 */
package top.drarivan.carbonoffice.host

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.drarivan.carbonoffice.server.CarbonServers
import top.drarivan.carbonoffice.ui.MainActivity
import top.drarivan.carbonoffice.ui.Touch

@RunWith(RobolectricTestRunner::class)
class CarbonOfficeStart {

    @Test
    fun start() {
        val documents = Device.start()
        // The user has granted "all files" access in Settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val given = System.getProperty("start.files").orEmpty().split(',').filter { it.isNotBlank() }
        if (given.isEmpty()) makeSampleFiles(documents)
        given.forEach { path -> File(path).copyTo(File(documents, File(path).name), overwrite = true) }

        val buildDir = File(System.getProperty("carbon.buildDir") ?: "target")
        runCatching { CarbonServers.start(File(buildDir, "server-data"), File(buildDir, "carbonoffice-res.apk")) }
            .onSuccess { println("[start] servers on 127.0.0.1:443, data in ${it.dataDir}") }
            .onFailure { println("[start] servers not started: $it") }

        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        var activity: Activity = controller.get()
        HostUi.settle()
        System.getProperty("start.open")?.takeIf { it.isNotBlank() }?.let { name ->
            HostUi.tap(activity, "Todos")
            check(HostUi.tap(activity, name)) { "$name is not in the home list" }
            activity = startedActivity() ?: activity
        }
        System.getProperty("start.tap").orEmpty().split('|').filter { it.isNotBlank() }.forEach { label ->
            val point = Regex("~?(\\d+),(\\d+)").matchEntire(label)?.groupValues
            val done = when {
                point != null -> pressPoint(activity, point[1].toFloat(), point[2].toFloat(), label.startsWith("~"))
                '=' in label -> HostUi.type(activity, label.substringBefore('='), label.substringAfter('='))
                label.startsWith("~") -> HostUi.longTap(activity, label.removePrefix("~"))
                else -> HostUi.tap(activity, label)
            }
            if (!done) println("[start] nothing shows \"$label\"")
            activity = startedActivity() ?: activity
        }
        report(activity)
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

    private lateinit var controller: ActivityController<out Activity>

    /**
     * Starts the activity the app asked for, as the system would; a settings screen is answered by
     * granting what it asks and coming back; other intents are printed.
     */
    private fun startedActivity(): Activity? {
        val app = RuntimeEnvironment.getApplication()
        val started = shadowOf(app).nextStartedActivity ?: return null
        when (started.action) {
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION -> shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }
        if (started.action?.startsWith("android.settings.") == true) {
            println("[start] settings screen: ${started.action}, allowed, back")
            controller.pause().stop().restart().start().resume()
            HostUi.settle()
            return startedActivity()
        }
        val component = started.component ?: return null.also { println("[start] intent sent: $started") }
        val cls = Class.forName(component.className).asSubclass(Activity::class.java)
        controller = Robolectric.buildActivity(cls, started).setup()
        HostUi.settle()
        return controller.get()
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
