/*
 * Covers a gallery picture taking the camera's place in the renderer. The pick helper answers the
 * image chooser that the gallery button starts; the picture is then decoded and turned by its EXIF
 * orientation, the camera preview stops, and retake brings the preview back. RenderRequests counts
 * requestRender calls so a test can run the renderer's onDrawFrame once per request, as the GL
 * thread would. The picture's content URI is registered with a size hint and a stream supplier
 * that counts open streams, so tests can check that every stream opened is closed.
 * BitmapHelper.rotateBitmap is also checked directly against each EXIF orientation.
 */
package preview

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.opengl.GLSurfaceView
import android.evnetix.com.gameboycamera.activity.MainActivity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.camera.VideoRenderer
import app.image.BitmapHelper
import java.io.ByteArrayInputStream
import launch.startMainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLSurfaceView
import com.evnetix.screenshotactivity.ScreenshotActivity
import org.robolectric.shadows.ShadowBitmapFactory

/** Counts the view's render requests; the host's GL thread never draws for them. */
@Implements(GLSurfaceView::class)
class RenderRequests : ShadowGLSurfaceView() {
    /**
     * Only counts requests. Nothing is drawn, so tests call onDrawFrame themselves.
     */
    @Implementation
    fun requestRender() { count++ }

    companion object {
        /**
         * Static and never reset, so tests compare against a value read before they act.
         */
        var count = 0
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PreviewSession::class, RenderRequests::class])
class GalleryPictureTest {

    @Before
    fun noPreview() { PreviewSession.running = null }

    /**
     * A 40x20 picture stored turned: the host decodes by size hint, so the JPEG is only its EXIF
     * segment (one TIFF entry: Orientation 0x0112 = 6, ROTATE_90).
     */
    private val picture: Uri = Uri.parse("content://pictures/1").also { uri ->
        val jpeg = intArrayOf(0xFF, 0xD8, 0xFF, 0xE1, 0, 34, 'E'.code, 'x'.code, 'i'.code, 'f'.code, 0, 0,
            'M'.code, 'M'.code, 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, 0xFF, 0xD9)
            .map { it.toByte() }.toByteArray()
        // The decoder reports this 40x20 hint as the picture's size. The bytes carry only the
        // orientation.
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 40, 20)
        shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver).registerInputStreamSupplier(uri) {
            // Each open adds one to openStreams and each close subtracts one, so 0 after decoding
            // means every stream opened was closed.
            object : ByteArrayInputStream(jpeg) { override fun close() { openStreams-- } }.also { openStreams++ }
        }
    }
    /**
     * Declared after picture, but the supplier only runs when a stream is opened, after
     * construction has finished.
     */
    private var openStreams = 0

    /**
     * Reads the renderer's private image field by reflection. It is null when no picture is shown.
     */
    private fun shownPicture(renderer: VideoRenderer) =
        VideoRenderer::class.java.getDeclaredField("image").apply { isAccessible = true }.get(renderer) as Bitmap?

    /** Clicks the gallery button and answers the image picker it starts. */
    private fun pick(activity: MainActivity, resultCode: Int, picked: Uri?) {
        activity.binding.galleryButton.performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(picker.action, picker.type))
        // A null URI delivers no data intent, as a cancelled picker does.
        shadowOf(activity).receiveResult(chooser, resultCode, picked?.let { Intent().setData(it) })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pickedPictureReplacesTheCameraUntilRetake() {
        val controller = startMainScreen()
        val activity = controller.get()
        val renderer = activity.binding.glSurface.mRenderer

        pick(activity, Activity.RESULT_OK, picture)
        // A 40x20 picture stored as ROTATE_90 comes back 20x40, because a quarter turn swaps width
        // and height.
        assertEquals(listOf(20, 40), shownPicture(renderer)?.let { listOf(it.width, it.height) })
        assertNull(PreviewSession.running)
        assertEquals(0, openStreams)

        // Resuming does not reopen the camera while a picture is shown.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(PreviewSession.running)

        // Retake clears the picture and restarts the preview into the renderer's texture.
        activity.binding.selectCameraButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shownPicture(renderer))
        assertSame(renderer.getSurfaceTexture(), PreviewSession.texture())
    }

    @Test
    fun captureOverAPickedPictureOpensTheFilteredPhoto() {
        val activity = startMainScreen().get()
        pick(activity, Activity.RESULT_OK, picture)
        // Read before the click so that only the requests the capture makes are drawn.
        val before = RenderRequests.count
        activity.binding.captureButton.performClick()
        // One frame for each request, as the GL thread draws them.
        repeat(RenderRequests.count - before) { activity.binding.glSurface.mRenderer.onDrawFrame(null) }
        // Idling delivers the drawn photo to the main thread, which then starts the preview
        // screen.
        shadowOf(Looper.getMainLooper()).idle()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ScreenshotActivity::class.java.name, intent?.component?.className)
        assertFalse(intent.getBooleanExtra(ScreenshotActivity.isVideoKey(), true))
    }

    @Test
    fun cancellingThePickerClearsTheShownPicture() {
        val activity = startMainScreen().get()
        pick(activity, Activity.RESULT_OK, picture)
        // A cancelled second pick clears the picture from the first pick.
        pick(activity, Activity.RESULT_CANCELED, null)
        assertNull(shownPicture(activity.binding.glSurface.mRenderer))
    }

    @Test
    fun rotateBitmapTurnsByExifOrientation() {
        val source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        // 0 is what getExifOrientation returns when it cannot read the picture.
        val sizes = listOf(0, ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL, ExifInterface.ORIENTATION_TRANSPOSE,
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface.ORIENTATION_ROTATE_270)
            .map { BitmapHelper.rotateBitmap(source, it).let { b -> "${b.width}x${b.height}" } }
        // The first five values (unreadable, normal, both single-axis flips and 180) keep 40x20.
        // The last four, which turn a quarter or flip across a diagonal, swap to 20x40.
        assertEquals(List(5) { "40x20" } + List(4) { "20x40" }, sizes)
    }
}
