package media

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.evnetix.com.gameboycamera.activity.MainActivity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.camera.CameraHandler
import com.evnetix.screenshotactivity.ScreenshotActivity
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

/** Taps capture, then delivers the renderer's MSG_BITMAP (GL read-back draws nothing here). */
fun takePhoto(main: MainActivity, picture: Bitmap): Intent {
    // The click must come first, so the screen is waiting for a bitmap when MSG_BITMAP arrives.
    main.binding.captureButton.performClick()
    CameraHandler(main).obtainMessage(CameraHandler.MSG_BITMAP, picture).sendToTarget()
    // Idling runs the queued message and whatever it posts, so the preview intent has been started
    // when it is read below.
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(main).nextStartedActivity
}

/** Long-presses capture, taps it again after two seconds and waits out the one-second lock. */
fun recordVideo(main: MainActivity): Intent {
    main.binding.captureButton.performLongClick()
    // Two seconds of recording; the tap below stops it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    main.binding.captureButton.performClick()
    // After the stop the screen opens only once the one-second lock has passed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    return shadowOf(main).nextStartedActivity
}

fun openScreenshot(intent: Intent): ScreenshotActivity =
    Robolectric.buildActivity(ScreenshotActivity::class.java, intent).setup().get()

/**
 * The host has no MediaStore: the next insert into [collection] writes into the returned stream.
 * Save tasks run on the calling thread.
 */
fun savedInto(collection: Uri): ByteArrayOutputStream {
    val resolver = shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver)
    // The stream below is registered under id 1, which must match the URI the next insert returns
    // after this reset.
    resolver.setNextDatabaseIdForInserts(0)
    // Each AsyncTask runs inline, so the save has finished once the click and an idle return.
    ShadowPausedAsyncTask.overrideExecutor { it.run() }
    return ByteArrayOutputStream().also { resolver.registerOutputStream(ContentUris.withAppendedId(collection, 1), it) }
}
