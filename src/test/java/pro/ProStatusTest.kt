package pro

import android.content.Intent
import android.evnetix.com.gameboycamera.activity.MainActivity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.bridetec.camboy.R
import com.evnetix.screenshotactivity.ScreenshotActivity
import launch.startMainScreen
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
        activity.binding.captureButton.performClick()
        activity.binding.glSurface.mRenderer.onDrawFrame(null)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }

    private fun watermarkFree(intent: Intent) = intent.getBooleanExtra(ScreenshotActivity.isProKey(), false)

    private fun openGoPro(activity: MainActivity) = activity.binding.removeMark.performClick().let { ShadowDialog.getLatestDialog() }

    @Test
    fun withoutPurchaseTheUserIsNotProSeesGoProAndCapturesWithWatermark() {
        val activity = startMainScreen().get()

        assertFalse(activity.isProUser)
        assertEquals(View.VISIBLE, activity.binding.removeMark.visibility)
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
        assertTrue(watermarkFree(capture(activity)))
        assertFalse(watermarkFree(capture(activity)))
    }
}
