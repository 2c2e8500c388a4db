/*
 * Writes a crash record into the app's files directory before the home starts, then walks through
 * the prompt that offers to report it. The report is sent to a local server, and the test checks
 * three results: the record is deleted, and the stored ticket names the exception.
 */
package top.drarivan.carbonoffice.ui

import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.drarivan.carbonoffice.host.HostUi
import top.drarivan.carbonoffice.server.CarbonServers

/** The app checks for a crash once per process, so this test runs in a JVM of its own (see the pom). */
@RunWith(RobolectricTestRunner::class)
class CrashPromptTest {
    @Test
    fun aCrashOfThePreviousRunIsOfferedAndReportedOnTheNextStart() {
        val home = HomeFixture()
        // The server keeps its data in a fresh temp directory and loads the resource APK from the
        // directory named by the carbon.buildDir property.
        val server = CarbonServers.start(kotlin.io.path.createTempDirectory("servers").toFile(), File(System.getProperty("carbon.buildDir"), "carbonoffice-res.apk"))
        try {
            val crash = File(home.app.filesDir, "drarivan_last_crash.txt")
            // The record has to exist before start, because the crash check reads it as the home
            // starts.
            crash.writeText("CrashTimeMs: 1\nThread: main\nException: java.lang.IllegalStateException\n")
            val main = home.start()
            HostUi.settle()
            // Advances the clock 1300 ms so the delayed prompt is showing before the dialog texts
            // are read.
            Touch.advance(1300)
            assertTrue(home.dialogTexts().contains("Cierre inesperado detectado"))
            home.tap(main, "Revisar y reportar")
            home.tap(main, "Enviar reporte")
            assertTrue(home.dialogTexts().contains("Reporte enviado"))
            assertFalse("the crash is cleared once the server has it", crash.exists())
            // On a fresh data directory the first report is expected in ticket file VT-00001.json.
            assertTrue(File(server.dataDir, "tickets/VT-00001.json").readText().contains("IllegalStateException"))
        } finally {
            CarbonServers.stop()
        }
    }
}
