/*
 * Tests the presentation viewer on a text file named charla.pptx that the tests treat as three
 * slides. Swipes, taps, pinches and raw touch events drive slide changes, zoom and pan limits, and
 * the slideshow's side bands, HUD and tools. They also drive animation steps, edit boxes and
 * saving, draft recovery, links, and the failure dialog. Several tests replace the activity's
 * animations or slide objects directly to control what a tap meets. Slide bitmaps are checked by
 * identity against a cache keyed by the hidden items.
 */
package top.drarivan.carbonoffice.ui

import android.content.Intent
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.drarivan.carbonoffice.host.HostUi
import top.drarivan.carbonoffice.ui.CarbonRustViewerActivity.SlideAnimationMeta
import top.drarivan.carbonoffice.ui.CarbonRustViewerActivity.SlideObject
import top.drarivan.carbonoffice.ui.CarbonRustViewerActivity.SlideshowTool

@RunWith(RobolectricTestRunner::class)
class SlideViewerTest {
    private val home = HomeFixture()

    /**
     * The blank lines give three slides. "Notas: saludar" is the notes text edited later, and the
     * second slide's second line is the address the link test taps.
     */
    private fun charla(): File = File(home.documents, "charla.pptx").apply {
        writeText("Plan trimestral\nObjetivos\nNotas: saludar\n\nResultados\nhttps://informe.example/q3\n\nPróximos pasos\n")
    }

    private fun open() = home.openFromHome("charla.pptx", CarbonRustViewerActivity::class.java)

    /**
     * Taps the canvas, then advances the clock and settles the UI before the caller asserts.
     */
    private fun CarbonRustViewerActivity.tap(x: Float, y: Float) {
        Touch.tap(canvasView, x, y)
        Touch.advance(400)
        HostUi.settle()
    }

    @Test
    fun slidesChangeBySwipeAndZoomAndPanWithinBounds() {
        charla()
        val viewer = open()
        val canvas = viewer.canvasView
        assertTrue(home.texts(viewer).contains("1 / 3"))
        // A leftward fling moves to slide 2, and a rightward one returns. A slow 30 px drag over
        // 1000 ms does not change slides, and a fling before the first slide stays on it.
        Touch.fling(canvas, 300f, 300f, 100f, 300f)
        assertTrue(home.texts(viewer).contains("2 / 3"))
        Touch.fling(canvas, 100f, 300f, 300f, 300f)
        assertEquals(0, viewer.currentSlide)
        Touch.drag(canvas, 200f, 300f, 170f, 300f, steps = 10, durationMs = 1000)
        assertEquals("a short slow swipe stays", 0, viewer.currentSlide)
        Touch.fling(canvas, 100f, 300f, 300f, 300f)
        assertEquals("before the first slide there is none", 0, viewer.currentSlide)

        // A double tap zooms to 2.25. The pan limit is half of the scaled slide width minus the
        // view width. Example: an 800 px slide in a 1000 px view gives (1800 − 1000) / 2 = 400.
        // Two 350 px drags must stop exactly there.
        Touch.doubleTap(canvas, 300f, 200f)
        assertEquals(2.25f, canvas.userScale, 0.001f)
        val maxPan = (canvas.baseRect.width() * canvas.userScale - canvas.width) / 2
        repeat(2) { Touch.drag(canvas, 50f, 300f, 400f, 300f) }
        assertEquals("a pan stops at the slide's edge", maxPan, canvas.panX, 0.5f)
        // While zoomed, a fling pans instead of changing slides. Pinches clamp at 4 and at 1, and
        // returning to 1 resets the pan to 0.
        Touch.fling(canvas, 300f, 300f, 50f, 300f)
        assertEquals("a zoomed slide pans instead of changing", 0, viewer.currentSlide)
        repeat(3) { Touch.pinch(canvas, 200f, 300f, 180f, 390f) }
        assertEquals(4f, canvas.userScale, 0.001f)
        repeat(4) { Touch.pinch(canvas, 200f, 300f, 390f, 180f) }
        assertEquals(1f, canvas.userScale, 0.001f)
        assertEquals(0f, canvas.panX, 0f)
    }

    @Test
    fun theSlideshowStepsByItsSideBandsTogglesItsHudAndTools() {
        charla()
        val viewer = open()
        val canvas = viewer.canvasView
        home.tap(viewer, "Presentar")
        assertTrue(viewer.isPresentationMode)
        val w = canvas.width.toFloat()
        // In presentation mode, a tap at 90% of the width steps forward, one at 10% steps back,
        // and one in the middle toggles the HUD with its exit control.
        viewer.tap(w * 0.9f, 300f)
        assertEquals(1, viewer.currentSlide)
        viewer.tap(w * 0.1f, 300f)
        assertEquals(0, viewer.currentSlide)
        viewer.tap(w * 0.5f, 300f)
        assertTrue("the middle toggles the HUD", home.texts(viewer).contains("1 / 3"))
        assertNotNull(HostUi.find(viewer.window.decorView, "Salir de la presentación"))

        home.tap(viewer, "Puntero láser")
        assertEquals(SlideshowTool.LASER_POINTER, viewer.slideshowTool)
        // With the laser tool, a finger down sets laserAt, and lifting it does not step the slide.
        val down = android.os.SystemClock.uptimeMillis()
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, w * 0.9f, 200f, 0))
        assertNotNull(canvas.laserAt)
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, w * 0.9f, 200f, 0))
        assertEquals("a laser tap does not step", 0, viewer.currentSlide)

        // The black screen shows an overlay, and tapping it returns the tool to navigation.
        home.tap(viewer, "Pantalla negra")
        assertEquals(View.VISIBLE, HostUi.find(viewer.window.decorView, "Pantalla en negro")!!.visibility)
        home.tap(viewer, "Pantalla en negro")
        assertEquals(SlideshowTool.NAVIGATE, viewer.slideshowTool)

        // Auto-advance moves one slide per 5200 ms interval. Once it reaches the last slide, the
        // tool goes back to navigation.
        home.tap(viewer, "Avance automático")
        Touch.advance(5200)
        assertEquals(1, viewer.currentSlide)
        Touch.advance(5200)
        Touch.advance(5200)
        assertEquals("it stops at the end", SlideshowTool.NAVIGATE, viewer.slideshowTool)

        home.tap(viewer, "Salir de la presentación")
        assertFalse(viewer.isPresentationMode)
        // Presenting from the current slide starts at slide index 2, where auto-advance ended.
        // Back then ends presentation mode.
        home.tap(viewer, "Presentar desde la actual")
        assertEquals(2, viewer.currentSlide)
        viewer.onBackPressed()
        assertFalse("leaving ends it", viewer.isPresentationMode)
    }

    @Test
    fun animationsPlayInTheirOrderBeforeTheNextSlide() {
        charla()
        val viewer = open()
        // The order field, not the list position, decides the sequence: slide 0's a (1) plays
        // before b (2).
        viewer.animations = listOf(
            SlideAnimationMeta(0, "b", "fade", 2, 400),
            SlideAnimationMeta(0, "a", "fly", 1, 400),
            SlideAnimationMeta(1, "c", "zoom", 1, 400),
        )
        assertEquals(listOf("a", "b"), viewer.animationsFor(0).map { it.nvId })
        home.tap(viewer, "Presentar")
        HostUi.settle()
        // The drawn bitmap must be the same object cached under "0:" plus the comma-joined ids
        // still hidden.
        fun drawnHiding(hidden: String) = assertSame(hidden, viewer.slideBitmaps.get("0:$hidden")!!, viewer.slideBitmap(0))
        drawnHiding("a,b")
        val w = viewer.canvasView.width.toFloat()
        // Each forward tap reveals one item: a,b hidden, then b, then none at step 2. Back hides b
        // again. Two forward taps then reach slide 1 at step 0.
        viewer.tap(w * 0.9f, 300f)
        drawnHiding("b")
        viewer.tap(w * 0.9f, 300f)
        assertEquals(0 to 2, viewer.currentSlide to viewer.animationStep)
        drawnHiding("")
        viewer.tap(w * 0.1f, 300f)
        drawnHiding("b")
        viewer.tap(w * 0.9f, 300f)
        viewer.tap(w * 0.9f, 300f)
        assertEquals(1 to 0, viewer.currentSlide to viewer.animationStep)
        // Going back from slide 1 returns to slide 0 at its final step 2, with everything shown.
        viewer.tap(w * 0.1f, 300f)
        assertEquals("back to the previous slide as it ended", 0 to 2, viewer.currentSlide to viewer.animationStep)
    }

    @Test
    fun markedLinesAnimateAndEveryTextItemHasABoxInEditMode() {
        // Lines starting with "+ " become slide 0's animations, with ids 2 and 3 matching their
        // line positions, while the last slide gets none.
        File(home.documents, "charla.pptx").writeText("Plan\n+ Uno\n+ Dos\n\nFin\n")
        val viewer = open()
        assertEquals(listOf("2", "3"), viewer.animationsFor(0).map { it.nvId })
        assertTrue(viewer.animationsFor(1).isEmpty())
        home.tap(viewer, "Editar")
        // Edit mode gives each text line its own box, ids 1–3, each starting at or below the
        // bottom of the one before.
        assertEquals(listOf("1", "2", "3"), viewer.slideObjects.map { it.nvId })
        assertTrue("one under the other", viewer.slideObjects.zipWithNext().all { (a, b) -> b.y >= a.y + a.h })
    }

    @Test
    fun aSlidesTextAndNotesEditedAreSavedAndShowAfterReopening() {
        val file = charla()
        val viewer = open()
        home.tap(viewer, "Editar")
        // One object whose box is 0.1..0.6 across and 0.1..0.3 down. toScreen(0.2, 0.15) lands
        // inside it, so a down on the overlay selects it, and a tap at (5, 5) clears it.
        viewer.slideObjects = listOf(SlideObject("t1", "Título", 0.1f, 0.1f, 0.5f, 0.2f))
        val (x, y) = viewer.canvasView.toScreen(0.2f, 0.15f)
        viewer.slideOverlayView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        assertNotNull(viewer.slideOverlayView.selected)
        viewer.tap(5f, 5f)
        assertNull("a tap elsewhere clears the selection", viewer.slideOverlayView.selected)

        home.tap(viewer, "Editar diapositiva")
        // The dialog's title and notes fields are found by their current text and rewritten.
        // Saving must rewrite the file with both changes while keeping the other lines.
        val fields = HostUi.topDialog()!!.window!!.decorView
        (HostUi.find(fields, "Plan trimestral") as android.widget.EditText).setText("Plan anual")
        (HostUi.find(fields, "saludar") as android.widget.EditText).setText("presentar al equipo")
        home.tap(viewer, "N")
        home.tap(viewer, "Aplicar")
        home.tap(viewer, "Guardar")
        assertTrue(file.readText().startsWith("Plan anual\nObjetivos\nNotas: presentar al equipo\n\nResultados"))

        val again = open()
        home.tap(again, "Editar")
        home.tap(again, "Editar diapositiva")
        assertTrue(home.dialogTexts().containsAll(listOf("Plan anual", "presentar al equipo")))
    }

    @Test
    fun unsavedSlideEditsComeBackAsADraftCopy() {
        charla()
        // The first open only provides the intent. The controller destroys the activity with the
        // edit applied but not saved, and "Recuperar" on reopening brings it back.
        val intent = open().intent
        val controller = Robolectric.buildActivity(CarbonRustViewerActivity::class.java, intent).setup()
        val viewer = controller.get()
        home.tap(viewer, "Editar")
        home.tap(viewer, "Editar diapositiva")
        (HostUi.find(HostUi.topDialog()!!.window!!.decorView, "Objetivos") as android.widget.EditText).setText("Metas")
        home.tap(viewer, "Aplicar")
        controller.pause().stop().destroy()

        val again = open()
        home.tap(again, "Recuperar")
        home.tap(again, "Editar")
        home.tap(again, "Editar diapositiva")
        assertTrue(home.dialogTexts().contains("Metas"))
    }

    @Test
    fun aLinkOnTheSlideOpensItsAddress() {
        charla()
        val viewer = open()
        viewer.goToSlide(1)
        // The address is the slide's second line: 0.1 + 0.08 down in the stand-in's layout.
        val (x, y) = viewer.canvasView.toScreen(0.07f, 0.2f)
        // The tap must start a VIEW intent carrying the slide's address.
        viewer.tap(x, y)
        val view = shadowOf(home.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://informe.example/q3", view.dataString)
    }

    @Test
    fun aPresentationThatCannotBeReadShowsTheFailureDialog() {
        val file = charla()
        val main = home.start()
        HostUi.settle()
        home.tap(main, "Todos")
        // The file is deleted after the home lists it, so opening fails and the dialog names PPTX.
        file.delete()
        home.tap(main, "charla.pptx")
        Robolectric.buildActivity(CarbonRustViewerActivity::class.java, shadowOf(home.app).nextStartedActivity).setup()
        HostUi.settle()
        assertTrue(home.dialogTexts().contains("Reportar fallo al abrir (PPTX)"))
    }
}
