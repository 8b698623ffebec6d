/*
 * Drives a photo from the main screen's capture button through the preview screen, using
 * takePhoto, openScreenshot and savedInto from MediaScreens. Each test captures the same blank
 * 300x200 bitmap, then checks the intent extras the preview screen receives and how its watch-ad,
 * save, share and close buttons respond. Whether a picture is marked is read from the intent's pro
 * flag, the watch-ad button's visibility, and which cached file is shared or saved:
 * shared_image.jpg or shared_image_withmark.jpg. Test purchases are cleared after each test so a
 * pro result does not carry into the next one.
 */
package media

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import com.android.billingclient.api.BillingClient
import com.bridetec.camboy.R
import com.evnetix.screenshotactivity.ScreenshotActivity
import java.io.File
import launch.startMainScreen
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Photo: capture -> preview -> watch-ad / save / share. The host draws no text into bitmaps, so
 * the watermark is seen through what it decides: the watch-ad button and the copy saved or shared.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StreamImageDecoder::class])
class PhotoTest {

    /**
     * Blank bitmap handed to takePhoto as the renderer's result. Its 300x200 size is checked again
     * on the preview screen.
     */
    private val picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)

    /**
     * Test purchases are held on BillingClient itself, not on any activity, so clearing them here
     * makes the next test a non-pro user again.
     */
    @After
    fun forgetPurchase() = BillingClient.clearTestPurchases()

    /**
     * The cast fails if the ImageView holds anything but a BitmapDrawable.
     */
    private fun shown(screen: ScreenshotActivity) =
        (screen.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap

    private fun watchAd(screen: ScreenshotActivity) = screen.findViewById<View>(R.id.watch_ad_button)

    private fun sharedImage(screen: ScreenshotActivity): String {
        screen.findViewById<View>(R.id.share_screenshots_button).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        return send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()
    }

    @Test
    fun takenPhotoOpensMarkedPreviewAndCloseFinishes() {
        // No purchase is on record, so the intent must carry the unsuffixed shared_image.jpg URI
        // and false video and pro flags. The getBooleanExtra defaults are true, so a missing extra
        // fails.
        val intent = takePhoto(startMainScreen().get(), picture)

        assertEquals(ScreenshotActivity::class.java.name, intent.component!!.className)
        assertEquals("content://com.bridetec.camboy/images/shared_image.jpg",
            intent.getParcelableExtra<Uri>(ScreenshotActivity.uriKey()).toString())
        assertFalse(intent.getBooleanExtra(ScreenshotActivity.isVideoKey(), true))
        assertFalse(intent.getBooleanExtra(ScreenshotActivity.isProKey(), true))
        val screen = openScreenshot(intent)
        assertEquals(300 to 200, shown(screen).run { width to height })
        assertEquals(View.VISIBLE, watchAd(screen).visibility)
        // The play frame belongs to video previews, so a photo preview hides it.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.play_frame).visibility)

        screen.findViewById<View>(R.id.close_screenshots_button).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun proUserPhotoHasNoWatermarkButtonAndSharesTheUnmarkedPicture() {
        // The purchase is added before startMainScreen so it is on record when the screen starts.
        BillingClient.addTestPurchase("remove.watermark.picture")
        val intent = takePhoto(startMainScreen().get(), picture)
        val screen = openScreenshot(intent)

        assertTrue(intent.getBooleanExtra(ScreenshotActivity.isProKey(), false))
        assertEquals(View.GONE, watchAd(screen).visibility)
        // A pro user shares the unmarked file directly, without watching the ad.
        assertEquals("content://com.bridetec.camboy/images/shared_image.jpg", sharedImage(screen))
        // savedInto has to run before the save click: it points the next MediaStore insert at this
        // stream and runs save tasks on this thread.
        val saved = savedInto(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        screen.findViewById<View>(R.id.save_screenshots_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The saved bytes must equal the cached unmarked JPEG, which shows that the pro save used
        // shared_image.jpg.
        assertArrayEquals(File(screen.cacheDir, "images/shared_image.jpg").readBytes(), saved.toByteArray())
    }

    @Test
    fun watchingTheAdRestoresTheUnmarkedPicture() {
        val screen = openScreenshot(takePhoto(startMainScreen().get(), picture))
        val marked = shown(screen)
        watchAd(screen).performClick()

        // Only the Bitmap instance can be compared here, because no text is drawn into pixels on
        // this host.
        assertNotSame(marked, shown(screen))
        assertEquals(View.GONE, watchAd(screen).visibility)
        assertEquals("content://com.bridetec.camboy/images/shared_image.jpg", sharedImage(screen))
    }

    @Test
    fun saveStoresTheMarkedCopyInPictures() {
        val screen = openScreenshot(takePhoto(startMainScreen().get(), picture))
        val saved = savedInto(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        screen.findViewById<View>(R.id.save_screenshots_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // single() fails unless the save made exactly one insert. Its values fix the folder under
        // Pictures and the JPEG type.
        val values = shadowOf(screen.contentResolver).insertStatements.single().contentValues
        assertEquals("Pictures/Camboy Camera", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // A non-pro save writes the _withmark copy, not the plain one.
        assertArrayEquals(File(screen.cacheDir, "images/shared_image_withmark.jpg").readBytes(), saved.toByteArray())
        assertEquals("Saved to gallery", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareOffersTheMarkedCopy() {
        val screen = openScreenshot(takePhoto(startMainScreen().get(), picture))

        // Without a purchase or an ad, share offers the marked copy.
        assertEquals("content://com.bridetec.camboy/images/shared_image_withmark.jpg", sharedImage(screen))
    }
}
