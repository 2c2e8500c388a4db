/*
 * Tests the settings screen against the server that CarbonServers.start returns for a fresh temp
 * data folder, together with the resource APK from the folder given by the carbon.buildDir system
 * property. Tests edit files in the server's data folder (updates, fonts) or its sample limit to
 * make the server succeed or fail. They then check prefs, dialogs, toasts, started intents, and
 * files on both the app and server side. The server stops after each test. One test stops it early
 * and restarts it over the same data folder to check the pending sample queue.
 */
package top.drarivan.carbonoffice.ui

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.drarivan.carbonoffice.core.PendingBugSampleQueue
import top.drarivan.carbonoffice.data.CarbonPrefsStore
import top.drarivan.carbonoffice.engine.OfficeFontPackManager
import top.drarivan.carbonoffice.host.HostUi
import top.drarivan.carbonoffice.server.CarbonServers

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val home = HomeFixture()
    /**
     * Started as a field, so each test instance gets its own server over a new temp folder;
     * stopServer ends it after every test.
     */
    private val server = CarbonServers.start(
        kotlin.io.path.createTempDirectory("servers").toFile(),
        File(System.getProperty("carbon.buildDir"), "carbonoffice-res.apk"),
    )

    @After
    fun stopServer() = CarbonServers.stop()

    /** Home, then its settings button, as the user gets there. */
    private fun openSettings(): Activity {
        // Taps the home's settings button and builds the activity from the intent that tap
        // started, then settles it.
        val main = home.start()
        HostUi.settle()
        home.tap(main, "Ajustes")
        val intent = shadowOf(home.app).nextStartedActivity
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get().also { HostUi.settle() }
    }

    @Test
    fun switchesStoreIncludeImagesAndEditModeDefault() {
        val settings = openSettings()
        // One tap per switch leaves images off and edit mode on, so both switches start from the
        // other value.
        home.tap(settings, "Incluir imágenes")
        home.tap(settings, "Abrir documentos en modo edición")
        val prefs = CarbonPrefsStore(home.app)
        assertFalse(prefs.isIncludeImagesEnabled())
        assertTrue(prefs.isEditModeDefault())
    }

    @Test
    fun aNewerUpdateIsDownloadedCheckedAndHandedToTheInstallerOnReturn() {
        // Built with no intent, since the update flow doesn't depend on how the screen was
        // reached.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = controller.get()
        home.tap(settings, "Buscar actualizaciones")
        // The texts are passed as the failure message so an unmet expectation prints what the
        // dialog showed.
        assertTrue(home.dialogTexts().toString(), home.dialogTexts().any { it.startsWith("Nueva versión disponible: v1.1.0") })
        home.tap(settings, "Descargar e instalar")
        // Without install permission, "Permitir" sends the user to the unknown-sources settings
        // screen.
        home.tap(settings, "Permitir")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(home.app).nextStartedActivity.action)

        // Once permission is granted, a pause and resume let the screen hand the download to the
        // installer. That handoff is a VIEW intent with the APK MIME type and a URI whose bytes
        // equal the served APK.
        shadowOf(home.app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        val install = shadowOf(home.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        val bytes = home.app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertTrue(bytes.contentEquals(File(server.dataDir, "updates/carbonoffice.apk").readBytes()))
    }

    @Test
    fun aTamperedApkIsRefusedAndAMissingReleaseIsAnHttpError() {
        // Appending three bytes makes the served APK fail its SHA-256 check, so the download is
        // refused and the dialog shows the check error.
        File(server.dataDir, "updates/carbonoffice.apk").appendBytes(byteArrayOf(1, 2, 3))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        home.tap(settings, "Buscar actualizaciones")
        home.tap(settings, "Descargar e instalar")
        assertTrue(home.dialogTexts().contains("No se pudo actualizar"))
        assertTrue(home.dialogTexts().any { it.startsWith("Error: Verificación SHA-256 fallida") })
        home.tap(settings, "Cerrar")

        // Without latest.json the check itself fails, and the HTTP status 404 is shown in the
        // toast.
        File(server.dataDir, "updates/latest.json").delete()
        home.tap(settings, "Buscar actualizaciones")
        assertEquals("No se pudo buscar actualizaciones (HTTP 404)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aBugReportReachesTheServerAndShowsItsTicket() {
        val settings = openSettings()
        home.tap(settings, "Reportar un fallo")
        // The description is typed into the field labelled by that prompt. The server files it as
        // ticket VT-00001, whose JSON holds the text and whose number the dialog quotes.
        HostUi.type(settings, "Describe qué estabas haciendo (ej. abrir hoja de Excel, escribir en Word...)", "La hoja no abre")
        home.tap(settings, "Enviar reporte")
        assertTrue(home.dialogTexts().any { it.endsWith("recibido en Velora (VT-00001).") })
        val ticket = File(server.dataDir, "tickets/VT-00001.json").readText()
        assertTrue(ticket.contains("La hoja no abre"))
    }

    @Test
    fun aFontPackDownloadsIntoTheFontsFolderShowsInstalledAndDeletes() {
        val settings = openSettings()
        // The download writes Carlito into the app's fonts folder with bytes equal to the server
        // copy. The row then reads installed with its size. Deleting removes the file and the row
        // falls back to the estimated size.
        home.tap(settings, "Descargar")
        val fonts = OfficeFontPackManager.getFontsDir(home.app)
        assertTrue(File(fonts, "Carlito-Regular.ttf").readBytes().contentEquals(File(server.dataDir, "fonts/Carlito-Regular.ttf").readBytes()))
        assertTrue(home.texts(settings).contains("Instalado · 5.1 MB"))
        home.tap(settings, "Eliminar")
        assertFalse(File(fonts, "Carlito-Regular.ttf").exists())
        assertTrue(home.texts(settings).contains("No instalado · ~4.9 MB"))
    }

    @Test
    fun aServedFileThatIsNotAFontFailsThePack() {
        // 20,000 bytes all equal to 7 are not a font. The whole pack fails with the connection
        // toast, is not marked installed, and leaves no Caladea file behind.
        File(server.dataDir, "fonts/Caladea-Regular.ttf").writeBytes(ByteArray(20_000) { 7 })
        val settings = openSettings()
        home.tap(settings, "Descargar")
        assertEquals("Sin conexión o descarga interrumpida", ShadowToast.getTextOfLatestToast())
        assertFalse(OfficeFontPackManager.isPackInstalled(home.app, OfficeFontPackManager.PACK_OFFICE_CLASSIC))
        assertFalse(File(OfficeFontPackManager.getFontsDir(home.app), "Caladea-Regular.ttf").exists())
    }

    /** A damaged .docx opened from the home: its failure dialog, sent with a copy of the file. */
    private fun reportBrokenDocumentWithItsFile(): ByteArray {
        // Four leading bytes that begin like a zip archive, then 600 filler bytes, so the viewer
        // accepts the file by name but fails to read it.
        val bytes = byteArrayOf(0x50, 0x4B, 3, 4) + ByteArray(600) { 9 }
        File(home.documents, "roto.docx").writeBytes(bytes)
        val main = home.start()
        HostUi.settle()
        home.tap(main, "Todos")
        home.tap(main, "roto.docx")
        val viewer = Robolectric.buildActivity(CarbonDocViewerActivity::class.java, shadowOf(home.app).nextStartedActivity).setup().get()
        HostUi.settle()
        // The attach option's label embeds the file size, so the same formatter builds it here to
        // find the control.
        val size = PendingBugSampleQueue.formatHumanSize(bytes.size.toLong())
        home.tap(viewer, "Adjuntar copia de este archivo ($size) para estudiarlo y corregir el fallo")
        home.tap(viewer, "Enviar a velora.example")
        return bytes
    }

    @Test
    fun aSampleQueuedWhileTheServerIsDownIsSentWhenItIsUp() {
        // With the server down, the sample can't be sent and is kept in the queue. Settings then
        // shows one pending item, its size and "sin conexión".
        CarbonServers.stop()
        val bytes = reportBrokenDocumentWithItsFile()
        assertTrue(home.dialogTexts().contains("Pendiente de conexión"))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(home.texts(settings).contains("1 pendiente(s) · ${PendingBugSampleQueue.formatHumanSize(bytes.size.toLong())} · sin conexión"))

        // The restart reuses the same data folder. "Enviar ahora" must then send 1 and leave 0
        // pending, store the sample as a .bin byte-for-byte, and create a ticket.
        CarbonServers.start(server.dataDir, File(System.getProperty("carbon.buildDir"), "carbonoffice-res.apk"))
        home.tap(settings, "Enviar ahora")
        assertEquals("Enviadas: 1 · Pendientes: 0", ShadowToast.getTextOfLatestToast())
        val stored = File(server.dataDir, "samples").listFiles { f -> f.name.endsWith(".bin") }!!.single()
        assertTrue(stored.readBytes().contentEquals(bytes))
        assertTrue(File(server.dataDir, "tickets").list()!!.isNotEmpty())
        assertTrue(home.texts(settings).contains("No hay muestras pendientes"))
    }

    @Test
    fun aFullSampleStoreKeepsTheSampleQueuedUntilCleared() {
        // A 100-byte limit is below the 604-byte sample, so the server refuses it as full. The
        // finally block puts back 1 shl 30 bytes (1 GiB) even if the assertion fails.
        server.sampleLimitBytes = 100
        try {
            reportBrokenDocumentWithItsFile()
            assertTrue(home.dialogTexts().contains("Guardado en cola pendiente"))
        } finally {
            server.sampleLimitBytes = 1L shl 30
        }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The queued row ends with "servidor lleno", and "Borrar" empties the queue.
        assertTrue(home.texts(settings).any { it.startsWith("1 pendiente(s)") && it.endsWith("servidor lleno") })
        home.tap(settings, "Borrar")
        assertTrue(home.texts(settings).contains("No hay muestras pendientes"))
    }
}
