/*
 * Checks that the back camera's repeating preview request streams into the GL renderer's
 * SurfaceTexture, follows the activity through pause and resume, and waits for the camera
 * permission. PreviewSession replaces the capture session: it keeps the running request in a
 * static field until close, and texture() maps that request to the SurfaceTexture of its single
 * target surface. The field is cleared before each test. The shared filter configuration values
 * are reset after each test, because a seek bar change in one test would otherwise show up in the
 * next.
 */
package preview

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import android.os.Looper
import android.widget.SeekBar
import androidx.test.core.app.ApplicationProvider
import app.filter.GameboyOriginalFilter
import com.bridetec.camboy.R
import launch.startMainScreen
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl

/** The host drops the repeating request; this keeps the one running until its session closes. */
@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class PreviewSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // Stored statically so tests can read it without holding the session. The method returns a
        // sequence id of 1.
        running = request
        return 1
    }

    @Implementation
    override fun close() {
        // Clearing the field on close lets tests see a stopped preview as running == null.
        running = null
        super.close()
    }

    companion object {
        var running: CaptureRequest? = null

        /** The SurfaceTexture the running camera preview streams into, null when none runs. */
        fun texture() = running?.targets?.single()?.let { shadowOf(it).surfaceTexture }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PreviewSession::class])
class CameraPreviewTest {

    @Before
    fun noPreview() { PreviewSession.running = null }

    @After
    fun resetFilterValues() = GameboyOriginalFilter().getConfigurationSet().configurations.forEach {
        it.resetToDefault()
        it.setDirty(false)
    }

    @Test
    fun backCameraStreamsIntoTheRendererThroughTheAppliedFilter() {
        val controller = startMainScreen()
        val activity = controller.get()
        val renderer = activity.binding.glSurface.mRenderer
        val size = activity.cameraHandler!!.getPreviewSize()!!

        assertSame(renderer.getSurfaceTexture(), PreviewSession.texture())
        // The renderer must use the preview size the camera handler chose.
        assertEquals(listOf(size.width, size.height), listOf(renderer.cameraWidth, renderer.cameraHeight))
        assertEquals(GameboyOriginalFilter().toString(), renderer.shaderSource)

        // The first bar of the start filter is PixelSize, 60..320.
        activity.binding.filterConfigContainer.getChildAt(0).findViewById<SeekBar>(R.id.seekBar).progress = 40
        // Progress 40 on a bar that starts at 60 gives 60 + 40 = 100 in the shader.
        assertTrue(renderer.shaderSource.contains("float PixelSize = 100.;"))
        // A filter built after the change produces the same source, which shows the values are
        // shared rather than held per instance.
        assertEquals(GameboyOriginalFilter().toString(), renderer.shaderSource)

        controller.pause()
        assertNull(PreviewSession.running)
        controller.resume()
        // Resume reopens the camera asynchronously. Idling lets it reach setRepeatingRequest
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(renderer.getSurfaceTexture(), PreviewSession.texture())
    }

    @Test
    fun cameraOpensOnlyWhenThePermissionIsGranted() {
        val activity = startMainScreen(cameraGranted = false).get()
        // Started without the permission, the screen asks for CAMERA and nothing else.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        // A denial leaves no preview running.
        assertNull(PreviewSession.running)

        // The permission is granted on the application first, so the activity finds it granted
        // when the result arrives.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(activity.binding.glSurface.mRenderer.getSurfaceTexture(), PreviewSession.texture())
    }
}
