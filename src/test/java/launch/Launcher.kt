/*
 * Prints a summary of the started main screen instead of asserting anything. The summary gives the
 * lifecycle state, the listed and selected filters, whether a camera device opened along with the
 * preview size, and which buttons are visible.
 */
package launch

import android.evnetix.com.gameboycamera.activity.FilterAdapter
import android.view.View
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host (Robolectric): `mvn -B -q test -Dtest=Launcher`. Not part of the test
 * run; it prints what the main screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val activity = startMainScreen().get()
        val renderer = activity.binding.glSurface.mRenderer

        val adapter = activity.binding.filtersRecyclerView.adapter as FilterAdapter
        val buttons = listOf(activity.binding.captureButton, activity.binding.galleryButton,
            activity.binding.selectCameraButton, activity.binding.selectFilter, activity.binding.removeMark)
        println("MainActivity resumed: ${activity.lifecycle.currentState}")
        println("Filters listed: ${adapter.items.joinToString { it.getName() }}")
        println("Selected filter: ${adapter.selectedItem} (applied: ${activity.currentFilter?.getName()})")
        // Reads the handler's private cameraDevice field by reflection; a null handler or a null
        // field prints false.
        val device = activity.cameraHandler?.let { h -> h.javaClass.getDeclaredField("cameraDevice").apply { isAccessible = true }.get(h) }
        println("Camera opened: ${device != null}, preview ${renderer.cameraWidth}x${renderer.cameraHeight}")
        // Each visible button is printed by its resource entry name, with its text quoted only
        // when the text is not empty.
        println("Buttons shown: " + buttons.filter { it.visibility == View.VISIBLE }
            .joinToString { activity.resources.getResourceEntryName(it.id) + (if ((it as Button).text.isNotEmpty()) " \"${it.text}\"" else "") })
    }

}
