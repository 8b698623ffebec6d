/*
 * Checks how pro status reaches the main screen and the captures it hands to the preview screen,
 * whether that status comes from a purchase, a watched ad or a restore. Captures go through the
 * capture helper, which draws one frame itself and returns the started intent. Whether a capture
 * is marked is read from that intent's pro flag. The go-pro dialog is opened from the remove-mark
 * button and read back as the latest dialog shown. Purchases are added before the screen starts,
 * or just before a restore, and cleared after each test.
 */
package pro

import android.content.DialogInterface
import android.content.Intent
import android.evnetix.com.gameboycamera.activity.MainActivity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.camera.VideoRenderer
import app.filter.GameboyOriginalFilter
import com.android.billingclient.api.BillingClient
import com.bridetec.camboy.R
import com.evnetix.screenshotactivity.ScreenshotActivity
import java.time.Duration
import launch.startMainScreen
import media.recordVideo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProStatusTest {

    @After
    fun forgetPurchases() = BillingClient.clearTestPurchases()

    /** Takes a photo as the GL thread would deliver it; returns the intent of the share screen. */
    private fun capture(activity: MainActivity): Intent {
        // onDrawFrame is called directly because no GL thread draws here. Idling then delivers the
        // picture and the preview start to the main thread.
        activity.binding.captureButton.performClick()
        activity.binding.glSurface.mRenderer.onDrawFrame(null)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * The default is false, so a missing extra counts as marked.
     */
    private fun watermarkFree(intent: Intent) = intent.getBooleanExtra(ScreenshotActivity.isProKey(), false)

    /**
     * The click shows the go-pro dialog, and the latest dialog is that one.
     */
    private fun openGoPro(activity: MainActivity) = activity.binding.removeMark.performClick().let { ShadowDialog.getLatestDialog() }

    @Test
    fun withoutPurchaseTheUserIsNotProSeesGoProAndCapturesWithWatermark() {
        val activity = startMainScreen().get()

        assertFalse(activity.isProUser)
        assertEquals(View.VISIBLE, activity.binding.removeMark.visibility)
        // With no purchase, the capture's intent reports it as marked.
        assertFalse(watermarkFree(capture(activity)))
    }

    @Test
    fun aPurchaseMakesTheUserProHidesGoProAndCapturesWithoutWatermark() {
        BillingClient.addTestPurchase("remove.watermark.picture")
        val activity = startMainScreen().get()

        assertTrue(activity.isProUser)
        assertEquals(View.GONE, activity.binding.removeMark.visibility)
        assertTrue(watermarkFree(capture(activity)))
    }

    @Test
    fun buyAnswersWithTheErrorDialogWhenTheStoreCannotSell() {
        val activity = startMainScreen().get()
        val goPro = openGoPro(activity)

        // The store cannot sell in tests, so buy closes go-pro and shows the error dialog in its
        // place.
        goPro.findViewById<View>(R.id.buyButton).performClick()

        assertFalse(goPro.isShowing)
        val error = ShadowDialog.getLatestDialog()
        assertTrue(error.isShowing)
        assertEquals("Please contact support", error.findViewById<TextView>(android.R.id.message).text)
    }

    @Test
    fun watchingTheAdMakesOnlyTheNextCaptureWatermarkFree() {
        val activity = startMainScreen().get()
        val goPro = openGoPro(activity)

        goPro.findViewById<View>(R.id.watchAdWatermark).performClick()

        assertFalse(goPro.isShowing)
        // The ad unmarks only the first capture. The second capture is marked again.
        assertTrue(watermarkFree(capture(activity)))
        assertFalse(watermarkFree(capture(activity)))
    }

    @Test
    fun refusedProFilterResetRestoreAndTheEndOfAReward() {
        val activity = startMainScreen().get()
        val looper = shadowOf(Looper.getMainLooper())
        val renderer = activity.binding.glSurface.mRenderer
        // Reads the renderer's private watermarkEnabled flag by reflection.
        fun watermarked() = VideoRenderer::class.java.getDeclaredField("watermarkEnabled").apply { isAccessible = true }.get(renderer)

        // Buy in the pro-filter dialog goes the purchase path; the store cannot sell here.
        activity.binding.selectFilter.performClick()
        // One second lets the filter list appear before it is scrolled.
        looper.idleFor(Duration.ofSeconds(1))
        // The item at position 6 opens the pro-filter dialog. Scrolling and idling first make sure
        // its view holder exists.
        activity.binding.filtersRecyclerView.scrollToPosition(6)
        looper.idle()
        activity.binding.filtersRecyclerView.findViewHolderForAdapterPosition(6)!!.itemView.performClick()
        val proFilterDialog = ShadowDialog.getLatestDialog()
        proFilterDialog.findViewById<View>(R.id.buyButton).performClick()
        assertFalse(proFilterDialog.isShowing)
        assertEquals("Please contact support", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)

        // Reset keeps the applied free filter, though the refused Hue Color is highlighted.
        activity.binding.resetImageView.performClick()
        // The shader source still matches the free start filter after reset.
        assertEquals(GameboyOriginalFilter().toString(), renderer.shaderSource)

        // A reward unmarks one video only; the renderer marks the next one again.
        openGoPro(activity).findViewById<View>(R.id.watchAdWatermark).performClick()
        // The video's intent is watermark-free, while the renderer's flag is already true again
        // for the next video.
        assertTrue(watermarkFree(recordVideo(activity)))
        assertEquals(true, watermarked())

        // Restore with a purchase on record makes the running screen pro.
        BillingClient.addTestPurchase("remove.watermark.picture")
        (openGoPro(activity) as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Restore completes off the main thread, so this polls up to 200 times, 10 ms apart (about
        // 2 seconds), idling the looper each time until the user is pro.
        repeat(200) { if (!activity.isProUser) { Thread.sleep(10); looper.idle() } }
        assertTrue(activity.isProUser)
        assertEquals(View.GONE, activity.binding.removeMark.visibility)
        // Restore also clears the renderer's watermark flag.
        assertEquals(false, watermarked())
    }
}
