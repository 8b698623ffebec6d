package launch

import android.Manifest
import android.app.Application
import android.evnetix.com.gameboycamera.activity.MainActivity
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Adds one back camera to the host, as a device would have. */
fun addBackCamera(app: Application) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
    // Camera id "0" faces back. It is added before the activity starts, so the activity can find
    // it.
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
}

/**
 * Starts MainActivity as the launcher does, then runs the renderer's surface callbacks as the GL
 * thread would (Robolectric's GL thread never gets a surface) and lets the main looper settle.
 * Tests that share media start here.
 */
fun startMainScreen(cameraGranted: Boolean = true): ActivityController<MainActivity> {
    // FileProvider keeps the roots it read in a static cache, while every test gets a new cache folder.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<Any, Any>())
    val app = ApplicationProvider.getApplicationContext<Application>()
    // Pass false to start without the camera permission.
    if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    addBackCamera(app)
    // setup() takes the activity through create, start and resume.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val renderer = controller.get().binding.glSurface.mRenderer
    // Null GL arguments, because the renderer is called directly on the main thread here.
    renderer.onSurfaceCreated(null, null)
    // A square 960 by 960 surface.
    renderer.onSurfaceChanged(null, 960, 960)
    // Runs whatever setup and the surface callbacks posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}
