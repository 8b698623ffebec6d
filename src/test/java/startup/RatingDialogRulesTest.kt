/*
 * Checks when RatingDialog appears and how its stars, opt-out and close respond, with
 * AboutActivity as the host. The show helper builds the dialog with a three-session limit and
 * reports whether a new dialog appeared by comparing the latest dialog before and after. freshUser
 * clears the dialog's preferences, undoing opt-out, rating and session counts. Star clicks are
 * checked for the feedback field on a low rating and for the store URI opened on a high one.
 */
package startup

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.evnetix.com.gameboycamera.activity.AboutActivity
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import app.rating.RatingDialog
import com.bridetec.camboy.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RatingDialogRulesTest {
    private lateinit var activity: Activity

    @Before
    fun startHost() {
        // A fresh host activity per test, so started activities and dialogs from one test do not
        // leak into the next.
        activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    }

    /** Builds and shows the dialog as MainActivity does; returns it when it appeared. */
    private fun show(force: Boolean = false): Dialog? {
        val before = ShadowDialog.getLatestDialog()
        // With a limit of 3, the first three unforced calls show nothing and the fourth shows the
        // dialog.
        RatingDialog.Builder().setActivity(activity).setMaxSessions(3).setIgnoreSessionLimit(force).build().show()
        // When no new dialog was shown, the latest dialog is the same object as before, so takeIf
        // returns null.
        return ShadowDialog.getLatestDialog().takeIf { it !== before }
    }

    /**
     * Clearing the dialog's preference file resets opt-out, rating and the session count together.
     */
    private fun freshUser() = activity.getSharedPreferences("PRESISTENT_DIALOG", 0).edit().clear().commit()

    /**
     * Star views in row order, with the first star at index 0.
     */
    private fun stars(dialog: Dialog) =
        dialog.findViewById<ViewGroup>(R.id.stars_container).let { row -> (0 until row.childCount).map { row.getChildAt(it) as ImageView } }

    @Test
    fun showsOnceSessionsAreDueOrWhenForcedButNeverAfterOptOutOrRating() {
        repeat(3) { assertNull(show()) }
        assertNotNull(show())

        freshUser()
        // Opting out with the checkbox stops even a forced dialog.
        show(force = true)!!.apply { findViewById<View>(R.id.optout_checkbox).performClick(); dismiss() }
        assertNull(show(force = true))

        freshUser()
        show(force = true)!!.apply {
            // Tapping the label checks the box as well.
            findViewById<View>(R.id.optout_label).performClick()
            assertTrue(findViewById<CheckBox>(R.id.optout_checkbox).isChecked)
            dismiss()
        }
        assertNull(show(force = true))

        freshUser()
        // Any rating, even one star, stops later dialogs.
        show(force = true)!!.apply { stars(this)[0].performClick(); dismiss() }
        assertNull(show(force = true))
    }

    @Test
    fun starsFillOnTouchLowRatingAsksFeedbackHighRatingOpensTheStoreAndCloseDismisses() {
        val dialog = show(force = true)!!
        // Touching the third star fills stars one to three and leaves four and five empty.
        stars(dialog)[2].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(List(3) { R.drawable.filled_star } + List(2) { R.drawable.empty_star },
            stars(dialog).map { shadowOf(it.drawable).createdFromResId })
        dialog.findViewById<View>(R.id.close_button).performClick()
        assertFalse(dialog.isShowing)

        // A dialog shown a second time answers the stars it shows then.
        val again = RatingDialog.Builder().setActivity(activity).setIgnoreSessionLimit(true).build()
        again.show()
        ShadowDialog.getLatestDialog().dismiss()
        // The same dialog object is shown a second time, and that showing must react to its own
        // stars.
        again.show()
        val low = ShadowDialog.getLatestDialog()
        stars(low)[1].performClick()
        // A two-star rating asks for feedback inside the dialog and opens nothing.
        assertNotNull(low.findViewById(R.id.feedback_edittext))
        assertNull(shadowOf(activity).nextStartedActivity)

        val market = "market://details?id=${activity.packageName}"
        val web = "https://play.google.com/store/apps/details?id=${activity.packageName}"
        // With checkActivities on, starting an intent that nothing resolves fails. On the first
        // pass only the web URI resolves, so the dialog falls back to it. The second pass also
        // registers the market URI, which is then opened.
        shadowOf(activity.application).checkActivities(true)
        for (url in listOf(web, market)) {
            freshUser()
            shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } })
            val high = show(force = true)!!
            stars(high)[2].performClick()
            // A three-star rating opens the store URI and closes the dialog.
            assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
            assertFalse(high.isShowing)
        }
    }
}
