/*
 * Robolectric tests that start the main screen and check what start-up leaves behind: ad units,
 * the subscribed topic, sign-in, the rating and new-version dialogs, the About screen and token
 * storage. The Firebase and ad classes used here are process-wide singletons that keep their state
 * in memory, so a test that reads a user or a database branch first signs out or clears that
 * branch. Time-dependent steps advance the main looper's clock explicitly with idleFor and idle.
 */
package startup

import ads.AdUnit
import ads.AdUnitPair
import ads.AdsConfig
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.evnetix.com.gameboycamera.GameboyCameraApplication
import android.evnetix.com.gameboycamera.activity.AboutActivity
import android.evnetix.com.gameboycamera.activity.GameboyMessagingService
import android.evnetix.com.gameboycamera.activity.MainActivity
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bridetec.camboy.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Duration
import launch.startMainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    /**
     * A getter, so each use shadows the current main looper; idleFor advances its clock and runs
     * the work that falls due.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val database get() = FirebaseDatabase.getInstance()

    @Test
    fun applicationRegistersAdUnitsReadsTheVideoLimitAndSubscribesToNews() {
        // AdsConfig keeps every unit constructed since the process started, so only the last two
        // are checked: an AdUnit registered before an AdUnitPair.
        assertEquals(listOf(AdUnit::class.java, AdUnitPair::class.java),
            AdsConfig.getInstance().adUnits.takeLast(2).map { it.javaClass })
        assertEquals(10L, GameboyCameraApplication.maxVideoSeconds)
        assertTrue("news" in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun startSignsInAndThreeSecondsLaterShowsTheRatingDialogWhoseFeedbackReachesTheDatabase() {
        // Signing out and removing the feedback branch make sure the sign-in and the feedback
        // entry asserted below come from this run.
        FirebaseAuth.getInstance().signOut()
        database.getReference("feedback").setValue(null)
        val prefs = GameboyCameraApplication.application.getSharedPreferences("PRESISTENT_DIALOG", 0)
        // commit writes synchronously, so the value is stored before the activity starts.
        prefs.edit().putInt("SESSION", 3).commit()
        val start = SystemClock.uptimeMillis()
        val activity = startMainScreen().get()

        assertNotNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(ShadowLog.getLogsForTag(MainActivity::class.java.name).any { it.msg == "signInAnonymously:success" })
        // At this point the latest dialog is the new-version dialog; assertSame then shows that no
        // other dialog opened before 2900 ms.
        val newVersion = ShadowDialog.getLatestDialog()
        looper.idleFor(Duration.ofMillis(start + 2900 - SystemClock.uptimeMillis()))
        assertSame(newVersion, ShadowDialog.getLatestDialog())
        looper.idleFor(Duration.ofMillis(100))
        val rating = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.hi_rate_the_app), rating.findViewById<TextView>(R.id.message).text)
        assertEquals(R.mipmap.ic_launcher, shadowOf(rating.findViewById<ImageView>(R.id.icon).drawable).createdFromResId)

        // getChildAt is zero-based, so this clicks the second star.
        rating.findViewById<ViewGroup>(R.id.stars_container).getChildAt(1).performClick()
        rating.findViewById<EditText>(R.id.feedback_edittext).setText("more filters")
        // Cleared here so the check at the end shows that the submit path sets the immersive flag
        // again.
        activity.window.decorView.systemUiVisibility = 0
        rating.findViewById<View>(R.id.submit_button).performClick()
        // Runs the work the submit click posted before the results are read.
        looper.idle()

        // The key of the entry is not checked, only that the branch holds exactly this one text.
        assertEquals(listOf("more filters"), (database.getReference("feedback").getValue() as Map<*, *>).values.toList())
        assertTrue(prefs.getBoolean("DONTASKAGAIN", false))
        assertFalse(rating.isShowing)
        assertNotEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    @Test
    fun newVersionDialogShowsOnceAndTheVideoTipStaysUntilTheFirstRecording() {
        val controller = startMainScreen()
        val activity = controller.get()
        // The only alert dialog so far is the new-version dialog.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.instaContainer).performClick()
        // nextStartedActivity removes the intent it returns, so each check reads the intent that
        // the click just before it started.
        assertEquals("https://www.instagram.com/example_account/", shadowOf(activity).nextStartedActivity.dataString)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertEquals(View.VISIBLE, activity.binding.videoTip.visibility)

        activity.binding.captureButton.performLongClick()
        // Pausing and resuming makes the screen evaluate the tip's visibility again after the
        // recording.
        controller.pause().resume()

        assertEquals(View.GONE, activity.binding.videoTip.visibility)
        // One dialog over the whole run: the resume did not show the new-version dialog a second
        // time.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun aboutScreenShowsVersionOpensTheStoreRowShowsTheVhsNoticeAndCloses() {
        val main = startMainScreen().get()
        main.binding.aboutUsText.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component?.className)
        // Robolectric does not launch the started activity, so it is built from the captured
        // intent.
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        assertEquals("1.13.1", about.findViewById<TextView>(R.id.version_number).text)

        val market = "market://details?id=com.bridetec.splashcam"
        val web = "https://play.google.com/store/apps/details?id=com.bridetec.splashcam"
        // With this set, starting an intent that no activity resolves throws instead of being
        // recorded.
        shadowOf(about.application).checkActivities(true)
        // The first pass lets only the web URL resolve, and the second adds the market URL. The
        // click must therefore open the market link when it resolves and the web link otherwise.
        for (url in listOf(web, market)) {
            shadowOf(about.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } })
            about.findViewById<View>(R.id.splashColorCamLayout).performClick()
            assertEquals(url, shadowOf(about).nextStartedActivity.dataString)
        }

        about.findViewById<View>(R.id.vhsCamLayout).performClick()
        val notice = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
        assertTrue(notice.startsWith("Sorry! this App is still under development"))
        about.findViewById<View>(R.id.close_window).performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun newTokenIsStoredUnderTheUserSigningInFirstWhenThereIsNone() {
        FirebaseAuth.getInstance().signOut()
        database.getReference("users").setValue(null)
        // The service is created directly, with no user signed in and no users branch.
        val service = Robolectric.setupService(GameboyMessagingService::class.java)

        for (token in listOf("token-1", "token-2")) {
            service.onNewToken(token)
            val stored = database.getReference("users/${FirebaseAuth.getInstance().currentUser!!.uid}").getValue() as Map<*, *>
            assertEquals(token, stored["token"])
            (stored["modificationDate"] as String).toLong()
        }
        assertEquals(1, (database.getReference("users").getValue() as Map<*, *>).size)
    }
}
