package launch

import android.Manifest
import android.app.Application
import android.evnetix.com.gameboycamera.activity.FilterAdapter
import android.evnetix.com.gameboycamera.activity.MainActivity
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Starts the app in its host (Robolectric): `mvn -B -q test -Dtest=Launcher`. Not part of the test
 * run; it prints what the main screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        addBackCamera(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val renderer = activity.binding.glSurface.mRenderer
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 960, 960)
        shadowOf(Looper.getMainLooper()).idle()

        val adapter = activity.binding.filtersRecyclerView.adapter as FilterAdapter
        val buttons = listOf(activity.binding.captureButton, activity.binding.galleryButton,
            activity.binding.selectCameraButton, activity.binding.selectFilter, activity.binding.removeMark)
        println("MainActivity resumed: ${activity.lifecycle.currentState}")
        println("Filters listed: ${adapter.items.joinToString { it.getName() }}")
        println("Selected filter: ${adapter.selectedItem} (applied: ${activity.currentFilter?.getName()})")
        println("Camera opened: ${activity.cameraHandler?.getPreviewSize() != null}, preview ${renderer.cameraWidth}x${renderer.cameraHeight}")
        println("Buttons shown: " + buttons.filter { it.visibility == View.VISIBLE }
            .joinToString { activity.resources.getResourceEntryName(it.id) + (if ((it as Button).text.isNotEmpty()) " \"${it.text}\"" else "") })
    }

    companion object {
        fun addBackCamera(app: Application) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        }
    }
}
