/*
 * Drives video recording from a long press on capture. The REC counter on the main screen ticks
 * once per idled second up to the length limit, capture then stays disabled for one more second,
 * and after that the preview screen opens with the video file. Time moves only when the main
 * looper is idled, so each test decides exactly when the counter ticks and when the stop runs. The
 * limit comes from GameboyCameraApplication.maxVideoSeconds and grows by 25 seconds with a
 * purchase. Save and share are checked on the preview screen through the MediaScreens helpers, and
 * purchases are cleared after each test.
 */
package media

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.evnetix.com.gameboycamera.GameboyCameraApplication
import android.evnetix.com.gameboycamera.activity.MainActivity
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import com.android.billingclient.api.BillingClient
import com.bridetec.camboy.R
import com.evnetix.screenshotactivity.ScreenshotActivity
import common.AppPreferences
import java.io.File
import java.time.Duration
import launch.startMainScreen
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

/** Video: long press -> REC counter -> limit -> preview -> save / share. Codecs write nothing here. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {

    /**
     * Shadow of the main looper, used by every test to advance recording time.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * The assertions build the expected REC text from this value, so a change to the limit needs
     * no test edits.
     */
    private val limit = GameboyCameraApplication.maxVideoSeconds

    @After
    fun forgetPurchase() = BillingClient.clearTestPurchases()

    /**
     * Idles a second at a time while the REC indicator shows (the host's clock drifts a little on
     * each tick); returns the last count shown. The stop falls in the last second idled.
     */
    private fun recordUntilItStops(main: MainActivity): String {
        // 100 is only an upper bound on the seconds idled. Once the layout is hidden, the
        // remaining iterations do nothing. The bound must stay above limit + 25, or the pro test
        // stops counting early.
        repeat(100) { if (main.binding.recordingLayout!!.visibility == View.VISIBLE) looper.idleFor(Duration.ofSeconds(1)) }
        // Read after the layout hides, so this holds the last count shown, for example REC
        // followed by the limit.
        return main.binding.recordingText!!.text.toString()
    }

    @Test
    fun longPressRecordsUpToTheLimitThenOpensTheVideo() {
        val main = startMainScreen().get()
        main.binding.captureButton.performLongClick()
        assertEquals(View.VISIBLE, main.binding.recordingLayout!!.visibility)
        // The first long press also records that the video tip was shown.
        assertTrue(AppPreferences(main).isVideoTipShown())
        looper.idleFor(Duration.ofSeconds(1))
        // One idled second shows REC 1, so counting starts at 1, not 0.
        assertEquals("REC 1", main.binding.recordingText!!.text.toString())
        assertEquals("REC $limit", recordUntilItStops(main))
        // At the stop, capture is disabled and no activity has started yet. The preview opens only
        // after one more second.
        assertFalse(main.binding.captureButton.isEnabled)
        assertNull(shadowOf(main).nextStartedActivity)

        looper.idleFor(Duration.ofSeconds(1))
        val intent = shadowOf(main).nextStartedActivity
        // That extra second re-enables capture and starts the preview, with the video flag true
        // and the pro flag false.
        assertTrue(main.binding.captureButton.isEnabled)
        assertTrue(intent.getBooleanExtra(ScreenshotActivity.isVideoKey(), false))
        assertFalse(intent.getBooleanExtra(ScreenshotActivity.isProKey(), true))
        assertEquals("content://com.bridetec.camboy/images/video_splash_cam.mp4",
            intent.getParcelableExtra<Uri>(ScreenshotActivity.uriKey()).toString())
        val screen = openScreenshot(intent)
        // A video preview shows the movie view and the play/stop button, and hides the still image
        // view.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.screenshot_movie_view).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.imageView).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.play_stop_button).visibility)
    }

    @Test
    fun aPauseWhileRecordingRestartsTheCountWithItsLimit() {
        val controller = startMainScreen()
        val main = controller.get()
        main.binding.captureButton.performLongClick()
        looper.idleFor(Duration.ofSeconds(2))
        // Pausing at REC 2 and resuming restarts the count: one second later it reads REC 1 again.
        // Recording then runs to the full limit before the preview opens.
        controller.pause().resume()
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, main.binding.recordingLayout!!.visibility)
        assertEquals("REC 1", main.binding.recordingText!!.text.toString())
        recordUntilItStops(main)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(main).nextStartedActivity.getBooleanExtra(ScreenshotActivity.isVideoKey(), false))
    }

    @Test
    fun proUsersRecord25SecondsLonger() {
        // The purchase raises the limit, so the counter ends at REC limit + 25.
        BillingClient.addTestPurchase("remove.watermark.picture")
        val main = startMainScreen().get()
        main.binding.captureButton.performLongClick()

        assertEquals("REC ${limit + 25}", recordUntilItStops(main))
    }

    @Test
    fun saveCopiesTheVideoIntoMovies() {
        val main = startMainScreen().get()
        val screen = openScreenshot(recordVideo(main))
        // Codecs write nothing here, so the test writes a few bytes into the cached video file
        // itself. These bytes are what the saved stream must hold.
        val video = File(main.cacheDir, "images/video_splash_cam.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24, 102)) }
        val saved = savedInto(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        screen.findViewById<View>(R.id.save_screenshots_button).performClick()
        looper.idle()

        // Exactly one insert is expected, into Movies with type video/mp4.
        val values = shadowOf(screen.contentResolver).insertStatements.single().contentValues
        assertEquals("Movies", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("video/mp4", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(video.readBytes(), saved.toByteArray())
        assertEquals("Saved to gallery", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRefusedInsertEndsInCouldNotSave() {
        val screen = openScreenshot(recordVideo(startMainScreen().get()))
        // Below API 29 without the storage permission, MediaStore refuses the insert.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            // Throwing from insert makes the save fail the way a refused MediaStore insert does.
            override fun insert(uri: Uri, values: ContentValues?): Uri? = throw SecurityException("No storage permission")
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun getType(uri: Uri): String? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // Unlike savedInto, this registers no output stream. It only makes the executor
        // synchronous, so the failure shows up before idle returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        screen.findViewById<View>(R.id.save_screenshots_button).performClick()
        looper.idle()

        // The failure ends in a toast rather than an exception reaching the test.
        assertEquals("Could not save to gallery", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareOpensOneChooserWithTheVideo() {
        val screen = openScreenshot(recordVideo(startMainScreen().get()))
        screen.findViewById<View>(R.id.share_screenshots_button).performClick()

        val send = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/*", send.type)
        assertEquals("content://com.bridetec.camboy/images/video_splash_cam.mp4",
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        // A null second started activity shows that share started exactly one chooser.
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
