/*
 * Starts the main screen under Robolectric and checks three things. The activity reaches RESUMED,
 * the list holds eight filters in a fixed order with Gameboy Original selected, and the renderer
 * got that filter's shader text.
 */
package app

import android.evnetix.com.gameboycamera.activity.FilterAdapter
import androidx.lifecycle.Lifecycle
import app.filter.GameboyOriginalFilter
import launch.startMainScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun mainScreenResumesWithTheEightFiltersAndTheStartFilterApplied() {
        val activity = startMainScreen().get()
        val adapter = activity.binding.filtersRecyclerView.adapter as FilterAdapter

        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertEquals(listOf("Gameboy Classic", "Gameboy Original", "Gameboy Original 2", "Gameboy Yellowish",
            "CGA", "Gameboy Color", "Hue Color", "Saturation"), adapter.items.map { it.getName() })
        assertEquals("Gameboy Original", adapter.selectedItem)
        // The shader source must equal the text of a fresh GameboyOriginalFilter, which shows the
        // selected filter was applied and not only highlighted.
        assertEquals(GameboyOriginalFilter().toString(), activity.binding.glSurface.mRenderer.shaderSource)
    }
}
