/*
 * Drives the main screen under Robolectric to check the filter panel: picking free and pro
 * filters, the list highlight, the per-setting seek bars, reset, the sliding panel and the skin
 * toggle. It also checks ConfigurationSet equality and that each filter's shader text carries its
 * current setting values. Settings are shared across filter instances, so every value and dirty
 * flag is snapshotted when the test is built and written back after each test. Helpers open the
 * panel, scroll to a list item and advance the main looper by simulated time.
 */
package filters

import android.evnetix.com.gameboycamera.activity.FilterAdapter
import android.evnetix.com.gameboycamera.activity.MainActivity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import app.config.ConfigurationGroup
import app.config.ConfigurationSet
import app.config.ConfigurationSet.Configuration
import app.filter.*
import com.bridetec.camboy.R
import launch.startMainScreen
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FilterScreenTest {
    // Filter parameters live in companion objects shared by every instance: put them back afterwards.
    private val filters = listOf(GameboyClassicFilter(), GameboyOriginalFilter(), GameboyOriginal2Filter(),
        GameboyYellowishFilter(), CgaDitherFilter(), GameboyColorFilter(), HueColorFilter(), SaturationFilter())
    /**
     * Taken when the test instance is created, before any test body runs; JUnit builds a new
     * instance for each test method.
     */
    private val saved = filters.map { f -> f.configs().map { it.getCurrentValue() to it.isDirty() } }
    private lateinit var activity: MainActivity
    private val binding get() = activity.binding
    private val shader get() = binding.glSurface.mRenderer.shaderSource

    @After
    fun restoreFilterParameters() = filters.zip(saved).forEach { (f, values) ->
        f.configs().zip(values).forEach { (c, v) -> c.setCurrentValue(v.first); c.setDirty(v.second) }
    }

    private fun ConfigurationGroup.configs() = getConfigurationSet().configurations
    /**
     * Advances the paused main looper by ms of simulated time and runs what falls due in it; 0
     * runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun openPanel() {
        activity = startMainScreen().get()
        binding.selectFilter.performClick()
        // Gives the panel a simulated second to slide in before its items are looked up.
        idle(1000)
    }
    private fun item(position: Int): View {
        // RecyclerView only holds view holders for laid-out positions, so it scrolls first;
        // without the scroll the lookup is null for an item off screen.
        binding.filtersRecyclerView.scrollToPosition(position)
        idle(100)
        return binding.filtersRecyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }
    /**
     * An item counts as highlighted when its background is a plain color equal to the accent
     * color; the cast fails for any other drawable.
     */
    private fun highlighted(position: Int) =
        (item(position).background as ColorDrawable).color == activity.getColor(R.color.colorAccent)
    private fun bars() = binding.filterConfigContainer.let { c -> List(c.childCount) { c.getChildAt(it).findViewById<SeekBar>(R.id.seekBar) } }
    private fun resId(d: Drawable?) = d?.let { shadowOf(it).createdFromResId }

    @Test
    fun tappingAFreeFilterAppliesItAndMovesTheHighlight() {
        openPanel()
        assertTrue(highlighted(1))
        item(4).performClick()
        idle()
        assertEquals(CgaDitherFilter().toString(), shader)
        assertEquals("CGA", (binding.filtersRecyclerView.adapter as FilterAdapter).selectedItem)
        assertTrue(highlighted(4))
        assertFalse(highlighted(1))
        // The analytics event is checked through the log lines recorded under the
        // FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "event change_filter {filter=CGA}" })
    }

    @Test
    fun proFilterShowsTheBadgeAndIsAppliedAfterTheRewardedAd() {
        openPanel()
        // Hue Color at position 6 is a pro filter, so it shows the badge and the ad label; CGA at
        // position 4 shows no badge.
        val hue = item(6)
        assertEquals(View.VISIBLE, hue.findViewById<View>(R.id.badgeFameLayout).visibility)
        assertEquals(View.VISIBLE, hue.findViewById<View>(R.id.addTextView).visibility)
        assertEquals(View.GONE, item(4).findViewById<View>(R.id.badgeFameLayout).visibility)
        item(6).performClick()
        idle()
        // Tapping a pro filter only opens the dialog, and the shader stays Gameboy Original until
        // the ad button is pressed.
        assertEquals(GameboyOriginalFilter().toString(), shader)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.watchAdWatermark).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(HueColorFilter().toString(), shader)
    }

    @Test
    fun configPanelHasABarPerVisibleSettingAndMovingOneReappliesTheFilter() {
        openPanel()
        item(0).performClick()
        idle()
        // Gameboy Classic shows PixelSize 1..40 at 5 and Contrast 1..1000 at 100; its palette is hidden.
        assertEquals(listOf(39 to 4, 999 to 99), bars().map { it.max to it.progress })
        // Bars hold offsets from the minimum (40 − 1 = 39, 5 − 1 = 4). Progress 0 therefore sets
        // PixelSize to its minimum of 1, marks it dirty and reapplies the filter.
        bars()[0].progress = 0
        val pixelSize = GameboyClassicFilter().configs()[0]
        assertEquals(1, pixelSize.getCurrentValue())
        assertTrue(pixelSize.isDirty())
        assertEquals(GameboyClassicFilter().toString(), shader)
        // PixelSize 1 appears in the shader as "/ 1e1", the same form the shader-values test
        // checks for 7 and 23.
        assertTrue(shader.contains("/ 1e1"))
    }

    @Test
    fun resetRestoresTheSelectedFilterDefaultsAndAppliesItAgain() {
        openPanel()
        // Moves both Gameboy Original bars away from their defaults before reset.
        bars()[0].progress = 0
        bars()[1].progress = 100
        binding.resetImageView.performClick()
        idle()
        assertEquals(listOf(90, 20), GameboyOriginalFilter().configs().map { it.getCurrentValue() })
        assertEquals(GameboyOriginalFilter().toString(), shader)
        // Progress is the value minus the minimum, so 90 showing as 30 means that setting starts
        // at 60, and 20 showing as 20 means the other starts at 0.
        assertEquals(listOf(30, 20), bars().map { it.progress })
    }

    @Test
    fun selectButtonSlidesThePanelInAndTheCrossSlidesItOut() {
        activity = startMainScreen().get()
        val panel = binding.constrainFilterCatalog
        assertEquals(View.GONE, panel.visibility)
        binding.selectFilter.performClick()
        // A device runs no animation on a GONE view: the panel must show before its slide starts.
        assertEquals(View.VISIBLE, panel.visibility)
        idle(1000)
        assertEquals(View.VISIBLE, panel.visibility)
        binding.crossView.performClick()
        idle(1000)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun skinButtonCyclesOriginalYellowOriginal() {
        activity = startMainScreen().get()
        // Captures the screen's look: the resource ids behind the backgrounds and back image, the
        // grid's visibility, and the rotation of both button groups.
        fun look() = listOf(resId(binding.rootLayout.background), resId(binding.captureButton.background),
            resId(binding.selectFilter.background), resId(binding.cameraSurfaceLayout.background),
            resId(binding.backImageView.drawable), binding.gridGbColor.visibility,
            binding.actionButtons.rotation, binding.actionButtonLabels.rotation)
        val original = listOf(R.mipmap.background_retro, R.drawable.button_capture_selector, R.drawable.button_select_selector,
            R.drawable.screen_frame, R.mipmap.buttons_container, View.GONE, -27f, -27f)
        assertEquals(original, look())
        binding.colorSelector.performClick()
        // The yellow look swaps every resource, shows the grid, drops the back image and
        // straightens both button groups; a second click restores the original.
        assertEquals(listOf(R.drawable.background_gb_color, R.drawable.button_capture_gbcolor_selector,
            R.drawable.button_select_gb_color_selector, R.drawable.screen_frame_gbcolor, null, View.VISIBLE, 0f, 0f), look())
        binding.colorSelector.performClick()
        assertEquals(original, look())
    }

    @Test
    fun configurationSetsCompareByNameIgnoringOrderAndResetAllRestoresDefaults() {
        fun c(name: String, value: Int = 1) = Configuration(name, 1, 0, 9, value)
        val set = ConfigurationSet(mutableListOf(c("a"), c("b")))
        // Order does not matter, but a missing, extra, differently named or differently valued
        // setting makes two sets unequal.
        assertEquals(set, ConfigurationSet(mutableListOf(c("b"), c("a"))))
        assertNotEquals(set, ConfigurationSet(mutableListOf(c("a"))))
        assertNotEquals(set, ConfigurationSet(mutableListOf(c("a"), c("b"), c("c"))))
        assertNotEquals(set, ConfigurationSet(mutableListOf(c("a"), c("c"))))
        assertNotEquals(set, ConfigurationSet(mutableListOf(c("a"), c("b", 2))))
        val group = object : ConfigurationGroup("g", ConfigurationSet(mutableListOf(c("a", 7), c("b", 9))), false, -1) {}
        // resetAll takes the values 7 and 9 back to their defaults, so the group's set equals one
        // built with current value 1.
        group.resetAll()
        assertEquals(set, group.getConfigurationSet())
    }

    @Test
    fun everyShaderCarriesTheCurrentValues() {
        // Each case sets one setting on a filter and names a fragment its shader text must then
        // contain; for example, Hue −25 shows up as hsv.x+-0.25.
        val cases = listOf(
            Triple(filters[0], "PixelSize" to 7, "/ 7e1"), Triple(filters[0], "Contrast" to 333, "*333.0/100.0"),
            Triple(filters[0], "G3" to 271, "0.271"),
            Triple(filters[1], "PixelSize" to 77, "PixelSize = 77.;"), Triple(filters[1], "Contrast" to 33, "R = 33./100.;"),
            Triple(filters[2], "PixelSize" to 333, "10.0 *333.;"),
            Triple(filters[3], "PixelSize" to 77, "PixelSize = 77.;"), Triple(filters[3], "Contrast" to 33, "R = 33./100.;"),
            Triple(filters[4], "PixelSize" to 77, "PixelSize = 77.;"),
            Triple(filters[5], "PixelSize" to 23, "/ 23e1"),
            Triple(filters[6], "PixelSize" to 77, "PixelSize = 77.;"), Triple(filters[6], "Hue" to -25, "hsv.x+-0.25,"),
            Triple(filters[6], "Contrast" to 33, "R = 33./100.;"),
            Triple(filters[7], "PixelSize" to 77, "PixelSize = 77.;"), Triple(filters[7], "Saturation" to 33, "b = 33./100.;"))
        for ((filter, setting, text) in cases) {
            // This changes shared settings; restoreFilterParameters puts them back after the test.
            filter.configs().first { it.getName() == setting.first }.setCurrentValue(setting.second)
            // The message names the filter and the setting, so a failure points at its case.
            assertTrue("${filter.getName()} ${setting.first}", filter.toString().contains(text))
        }
    }
}
