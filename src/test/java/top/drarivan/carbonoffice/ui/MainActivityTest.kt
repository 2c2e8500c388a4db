/*
 * Tests the home screen through the fixture: it writes files under Documents, starts MainActivity
 * and settles the background work. It then taps labelled views and reads back the texts on screen.
 * Row buttons are reached by position inside a file row: bookmark at index 2 and more at index 3.
 * The checks cover category counts and loading spinners, recents and bookmarks, the six sort
 * modes, folder ordering and opening, multi-select, the more menu, the prompt shown without
 * storage access, and the ad probe started by its intent action.
 */
package top.drarivan.carbonoffice.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import top.drarivan.carbonoffice.ads.AdCostProbe
import top.drarivan.carbonoffice.host.HostUi

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun categoryGridCountsEachKindAndSpinsWhileScanning() {
        val home = HomeFixture()
        // Seven files, one of them inside the Trabajo folder, which is why PDF counts 2.
        listOf("a.pdf", "b.docx", "c.xlsx", "d.pptx", "e.txt", "f.png", "Trabajo/g.pdf").forEach { home.file(it) }
        // Before the window shows, the scan's result cannot have reached the main looper yet.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        val decor = controller.get().window.decorView
        // The window is not visible yet, so the decor is measured and laid out by hand at 720 by
        // 1400 before its views are walked.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 720, 1400)
        val spinners = ArrayList<ProgressBar>()
        fun collect(view: View) {
            if (view is ProgressBar && view.visibility == View.VISIBLE) spinners.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(decor)
        assertEquals("one per tile and the loading banner", 9, spinners.size)
        assertTrue(HostUi.texts(decor).contains("Cargando archivos..."))
        // Making the window visible and settling lets the scan's result arrive and replace the
        // spinners with counts.
        val activity = controller.visible().get()
        HostUi.settle()
        assertEquals("7", home.tileCount(activity, "Todos"))
        assertEquals("2", home.tileCount(activity, "PDF"))
        listOf("Word", "Excel", "PPT", "TXT", "Imagen").forEach { assertEquals(it, "1", home.tileCount(activity, it)) }
        assertEquals("2", home.tileCount(activity, "Directorios"))
    }

    @Test
    fun openingAFileRecordsItInRecientesAndAnImageOpensThroughTheProvider() {
        val home = HomeFixture()
        val picture = home.file("foto.png", size = 64)
        val activity = home.start()
        HostUi.settle()
        assertTrue(home.texts(activity).contains("Sin archivos recientes"))

        home.tap(activity, "Imagen")
        home.tap(activity, "foto.png")
        // An image opens through a view intent with a content URI. The bytes read back through the
        // content resolver must match the file exactly.
        val view = shadowOf(home.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("boku.carbonoffice.dndpicture", view.data!!.authority)
        val bytes = home.app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }
        assertTrue(bytes.contentEquals(picture.readBytes()))

        // Back returns to the home screen, where the opened file now shows among the recents.
        activity.onBackPressed()
        assertTrue(home.texts(activity).contains("foto.png"))
    }

    @Test
    fun bookmarkToggleMovesAFileInAndOutOfMarcadores() {
        val home = HomeFixture()
        home.file("contrato.pdf")
        val activity = home.start()
        HostUi.settle()
        home.tap(activity, "Todos")
        home.bookmarkButton(activity, "contrato.pdf").performClick()
        activity.onBackPressed()
        home.tap(activity, "Marcadores")
        assertTrue(home.texts(activity).contains("contrato.pdf"))

        home.bookmarkButton(activity, "contrato.pdf").performClick()
        // Unmarking inside Marcadores removes the row at once and shows the empty text.
        assertFalse(home.texts(activity).contains("contrato.pdf"))
        assertTrue(home.texts(activity).contains("Sin marcadores"))
    }

    @Test
    fun aRowIconDimmedBySetAlphaDrawsAtThatAlpha() {
        val home = HomeFixture()
        home.file("contrato.pdf")
        val activity = home.start()
        HostUi.settle()
        home.tap(activity, "Todos")
        // mutate gives the icon its own drawable state, so setting alpha affects only this copy.
        val icon = (home.moreButton(activity, "contrato.pdf") as ImageView).drawable.mutate()
        val shot = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        icon.setBounds(0, 0, 48, 48)
        icon.alpha = 0x40
        icon.draw(Canvas(shot))
        // The most opaque pixel must equal the alpha that was set, 0x40.
        val alphas = IntArray(48 * 48).also { shot.getPixels(it, 0, 48, 0, 0, 48, 48) }.map { Color.alpha(it) }
        assertEquals(0x40, alphas.max())
    }

    @Test
    fun categoryListFollowsEachOfTheSixSortModes() {
        val home = HomeFixture()
        // Sizes are 300, 100, 200 and 50, so "Tamaño" lists largest first. Alfa and gamma share a
        // time, and both time orders put Alfa first. "Tipo" puts the one docx before the pdfs,
        // then orders by name.
        home.file("beta.pdf", size = 300, mtimeSec = 1_700_000_300)
        home.file("Alfa.pdf", size = 100, mtimeSec = 1_700_000_100)
        home.file("gamma.pdf", size = 200, mtimeSec = 1_700_000_100)
        home.file("delta.docx", size = 50, mtimeSec = 1_700_000_200)
        val activity = home.start()
        HostUi.settle()
        home.tap(activity, "Todos")
        val names = listOf("Alfa.pdf", "beta.pdf", "gamma.pdf", "delta.docx")
        val expected = mapOf(
            "Nombre (A-Z)" to listOf("Alfa.pdf", "beta.pdf", "delta.docx", "gamma.pdf"),
            "Nombre (Z-A)" to listOf("gamma.pdf", "delta.docx", "beta.pdf", "Alfa.pdf"),
            "Más antiguos" to listOf("Alfa.pdf", "gamma.pdf", "delta.docx", "beta.pdf"),
            "Más recientes" to listOf("beta.pdf", "delta.docx", "Alfa.pdf", "gamma.pdf"),
            "Tamaño" to listOf("beta.pdf", "gamma.pdf", "Alfa.pdf", "delta.docx"),
            "Tipo" to listOf("delta.docx", "Alfa.pdf", "beta.pdf", "gamma.pdf"),
        )
        // Each mode is picked from the Ordenar menu. The list is then read as the order in which
        // the four names appear.
        for ((mode, order) in expected) {
            home.tap(activity, "Ordenar")
            home.tap(activity, mode)
            assertEquals(mode, order, home.order(activity, names))
        }
    }

    @Test
    fun directoriosSortsFoldersAndOpensTheFilesOfOne() {
        val home = HomeFixture()
        listOf("Zeta/1.pdf", "Zeta/2.pdf", "alfa/3.txt", "Media/4.pdf", "Media/5.pdf", "Media/6.txt").forEach { home.file(it) }
        val activity = home.start()
        HostUi.settle()
        home.tap(activity, "Directorios")
        val folders = listOf("Zeta", "alfa", "Media")
        // The three folders hold 3, 2 and 1 files.
        assertEquals(listOf("Media", "Zeta", "alfa"), home.order(activity, folders))
        home.tap(activity, "Ordenar")
        home.tap(activity, "Nombre (A-Z)")
        // In A-Z mode, "alfa" sorts before "Media", so letter case does not decide the folder
        // order.
        assertEquals(listOf("alfa", "Media", "Zeta"), home.order(activity, folders))
        home.tap(activity, "Ordenar")
        home.tap(activity, "Nombre (Z-A)")
        assertEquals(listOf("Zeta", "Media", "alfa"), home.order(activity, folders))

        home.tap(activity, "Zeta")
        // Opening Zeta lists only its two files; they are sorted here so that their order is not
        // checked.
        assertEquals(listOf("1.pdf", "2.pdf"), home.order(activity, listOf("1.pdf", "2.pdf", "3.txt", "4.pdf")).sorted())
    }

    @Test
    fun multiSelectFromHeaderOrLongPressAddsTheSelectionToBookmarks() {
        val home = HomeFixture()
        listOf("uno.pdf", "dos.pdf", "tres.pdf").forEach { home.file(it) }
        val activity = home.start()
        HostUi.settle()
        home.tap(activity, "Todos")
        // A long press starts selection with uno.pdf, and a plain tap then adds dos.pdf.
        assertTrue(HostUi.longTap(activity, "uno.pdf"))
        home.tap(activity, "dos.pdf")
        assertTrue(home.texts(activity).contains("2 seleccionado(s)"))
        home.tap(activity, "Añadir a marcadores")
        activity.onBackPressed()
        home.tap(activity, "Marcadores")
        assertEquals(listOf("dos.pdf", "uno.pdf"), home.order(activity, listOf("uno.pdf", "dos.pdf", "tres.pdf")).sorted())

        // The header's multi-select button is the fourth child of the row that holds the
        // "Marcadores" title. Clicking it turns selection on with nothing selected, and clicking
        // again turns it off.
        val multiButton = (HostUi.find(activity.window.decorView, "Marcadores")!!.parent.parent as ViewGroup).getChildAt(3)
        multiButton.performClick()
        assertTrue(home.texts(activity).contains("0 seleccionado(s)"))
        multiButton.performClick()
        assertFalse(home.texts(activity).contains("0 seleccionado(s)"))
    }

    @Test
    fun moreMenuRemovesAFileFromRecientes() {
        val home = HomeFixture()
        home.file("acta.txt")
        val activity = home.start()
        HostUi.settle()
        home.tap(activity, "TXT")
        home.tap(activity, "acta.txt")
        // Opening the file adds it to recents. Back shows that list, whose row has the more
        // button.
        activity.onBackPressed()
        home.moreButton(activity, "acta.txt").performClick()
        HostUi.settle()
        home.tap(activity, "Quitar de recientes")
        assertFalse(home.texts(activity).contains("acta.txt"))
        assertTrue(home.texts(activity).contains("Sin archivos recientes"))
    }

    @Test
    fun withoutStorageAccessTheGrantButtonOpensTheAllFilesSetting() {
        val home = HomeFixture(grantAccess = false)
        home.file("oculto.pdf")
        val activity = home.start()
        HostUi.settle()
        // Without storage access the category grid is not shown.
        assertFalse(home.texts(activity).contains("Todos"))
        home.tap(activity, "Permitir acceso a archivos")
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(home.app).nextStartedActivity.action)
    }

    @Test
    fun adProbeActionStartsTheProbeInTheForeground() {
        val home = HomeFixture()
        // Starting the home with AdCostProbe.ACTION must log a start line under the AdProbe tag
        // with fg set to true.
        home.start(Intent(AdCostProbe.ACTION))
        HostUi.settle()
        val logs = ShadowLog.getLogsForTag("AdProbe").map { it.msg }
        assertTrue(logs.toString(), logs.contains("""{"probe":"start","fg":true}"""))
    }
}
