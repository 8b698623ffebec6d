/*
 * Shows a star-rating dialog once a stored session count reaches a threshold, and never again
 * after the user rates or opts out. `show()` bumps the count in `PersistentRepository`, checks the
 * stored flags, then builds the content in two steps: an outer layout with a container, then a
 * rating view inside it. A star touch fills the stars, and the click that follows routes low
 * ratings to a feedback form in the same container. Higher ratings open the store listing.
 * `Builder` gathers the options and passes them to the constructor positionally, so argument order
 * there must match this constructor.
 */
package app.rating

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class RatingDialog(
    private val showCloseButton: Boolean,
    private val showOptOut: Boolean,
    private val message: String?,
    private val iconResId: Int?,
    private val badRankListener: (String) -> Unit,
    private val goodRankListener: () -> Unit,
    private var showExtra: Boolean,
    private var showCheckBox: Boolean,
    private var showFeedbackForm: Boolean,
    private var onCancelListener: () -> Unit,
    private var defaultMaxSessions: Int,
    private var ignoreSessionLimit: Boolean,
    private val activity: Activity
) {

    /**
     * Holds the session count and the ranked and don't-ask-again flags in shared preferences, so
     * they survive across instances and app restarts.
     */
    private var repository = PersistentRepository(activity)
    /**
     * Filled by `addStarViews`; index i is star i+1, so every loop over `starCount` relies on this
     * list holding exactly `starCount` views.
     */
    private var stars = mutableListOf<ImageView>()
    private val starCount = 5
    private var dialog: Dialog? = null
    private var contentView: View? = null
    private var container: FrameLayout? = null

    fun show() {
        // The count is read before the increment and the threshold is compared against that old
        // value, so every call counts, even when the dialog is then suppressed.
        val sessions = repository.getSessionCount()
        repository.setSessionCount(sessions + 1)

        val isOptOut = repository.isDontAskAgain()
        val isAlreadyRanked = repository.isRanked()

        // Wait until the session threshold is reached, unless the limit is ignored
        if (!ignoreSessionLimit && defaultMaxSessions > 0 && defaultMaxSessions > sessions) {
            return
        }

        if (isOptOut) {
            return
        }

        if (isAlreadyRanked) {
            return
        }

        // `inflateContent` must run first because it sets `container`, which `populateView` adds
        // the rating view into.
        inflateContent()
        populateView()

        // Initialisation du dialog
        val dialogBuilder = Dialog(activity)
        dialogBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogBuilder.setContentView(contentView!!)
        dialogBuilder.setCancelable(true)
        dialogBuilder.setCanceledOnTouchOutside(true)
        // Runs on every dismissal, including the `dismiss()` calls after feedback submission and
        // after opening the store, not only on a cancel.
        dialogBuilder.setOnDismissListener {
            onCancelListener()
        }

        // Paramétrage de l'affichage du dialog : pleine largeur de l'écran et centré
        val layoutParams = WindowManager.LayoutParams()
        // Existing window attributes are copied first so that only width, height and gravity
        // change; the rest of the dialog's window settings are kept.
        layoutParams.copyFrom(dialogBuilder.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER
        dialogBuilder.window?.attributes = layoutParams

        dialog = dialogBuilder
        dialogBuilder.show()
    }

    private fun inflateContent() {
        val view = activity.layoutInflater.inflate(R.layout.dialog_layout, null)

        contentView = view
        iconResId?.let {
            view.findViewById<ImageView>(R.id.icon)?.setImageResource(it)
        }
        // Stays null if the layout lacks this id, in which case later `addView` and
        // `removeAllViews` calls are skipped through the safe calls.
        container = contentView?.findViewById<FrameLayout>(R.id.container)
    }

    private fun populateView() {
        val view = activity.layoutInflater.inflate(R.layout.rating_layout, null)

        message?.let {
            // Display if defined
            view.findViewById<TextView>(R.id.message)?.text = it
        }

        addStarViews(view)

        // Init stars click listener
        for (i in 0 until starCount) {
            // The touch listener returns false, so the same tap still reaches the click listener
            // set in the loop below.
            stars[i].setOnTouchListener(starTouchListener(view, i))
        }
        for (i in 0 until starCount) {
            stars[i].setOnClickListener { onRatingSelected(i) }
        }

        // The feedback input starts hidden in the rating view; feedback is shown by replacing the
        // whole container content in `showFeedbackForm`.
        view.findViewById<TextInputLayout>(R.id.feedback_layout)?.visibility = View.GONE

        // OptOut view
        val checkBox = view.findViewById<CheckBox>(R.id.optout_checkbox)
        val label = view.findViewById<TextView>(R.id.optout_label)
        if (showCheckBox) {
            checkBox?.visibility = View.VISIBLE
            label?.visibility = View.VISIBLE
            // Tapping the label flips the checkbox itself and then stores the new state, so label
            // and box stay in sync.
            val labelClicked = View.OnClickListener {
                val checked = checkBox?.isChecked ?: false
                checkBox?.isChecked = !checked
                repository.setDontAskAgain(checkBox?.isChecked ?: false)
            }
            // The checkbox has already toggled itself by the time this runs, so its current state
            // is stored as is.
            checkBox?.setOnClickListener {
                repository.setDontAskAgain(checkBox?.isChecked ?: false)
            }
            label?.setOnClickListener(labelClicked)
        } else {
            checkBox?.visibility = View.GONE
            label?.visibility = View.GONE
        }

        if (showCloseButton) {
            view.findViewById<Button>(R.id.close_button)?.setOnClickListener {
                this@RatingDialog.dialog?.dismiss()
            }
        } else {
            view.findViewById<Button>(R.id.close_button)?.visibility = View.GONE
        }

        container?.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    private fun addStarViews(view: View?) {
        // Dynamically add ImageView instances to the container, in place of those of an earlier show()
        stars.clear()
        for (i in 0 until starCount) {
            val imageView = ImageView(activity).apply {
                setImageResource(getEmptyStarResource())
            }
            stars.add(imageView)
            val layoutParams = LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    1f
            ).apply {
                setMargins(20, 0, 0, 0)
            }
            // Each star gets weight 1 so the five share the row's width, and a left margin of 20
            // pixels.
            view?.findViewById<LinearLayout>(R.id.stars_container)?.addView(imageView, layoutParams)
        }
    }

    private fun starTouchListener(view: View?, count: Int) = object : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            // Only the visual fill happens here; the rating is recorded by the click listener.
            updateStars(view, event, count)
            return false
        }
    }

    private fun updateStars(view: View?, event: MotionEvent, count: Int) {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Fill the stars up to the touched one and empty the rest
            for (i in 0 until starCount) {
                // `count` is a zero-based index, so touching index 2 fills stars 0 to 2, which is
                // three stars, and empties 3 and 4.
                if (i <= count) {
                    stars[i].setImageResource(getFilledStarResource()) // Fill star
                } else {
                    stars[i].setImageResource(getEmptyStarResource()) // Empty star
                }
            }
        }
    }

    private fun onRatingSelected(count: Int) {
        // Marked ranked before branching, so even a low rating with no feedback form blocks all
        // later `show()` calls.
        repository.setRanked(true)
        // Here `starCount / 2` is integer division, giving 2, so indices 0 and 1 (one or two
        // stars) count as low and three stars or more count as good.
        if (count < starCount / 2) {
            // When the form is disabled, a low rating does nothing else, and the dialog stays open
            // until closed.
            if (showFeedbackForm) {
                showFeedbackForm()
            }
        } else {
            goodRankListener()
            openStore()
        }
    }

    private fun showFeedbackForm() {
        // Removes the rating view so the feedback layout takes its place inside the same dialog.
        container?.removeAllViews()
        val feedbackView = activity.layoutInflater.inflate(R.layout.feedback_layout, null)
        bindFeedbackListeners(feedbackView)
        container?.addView(feedbackView)
    }

    private fun bindFeedbackListeners(view: View) {
        val editText = view.findViewById<TextInputEditText>(R.id.feedback_edittext)
        editText?.setOnClickListener{
            editText.requestFocus() // Ensure focus for proper keyboard handling
            // The keyboard is requested explicitly with a forced show and an always-visible input
            // mode, so it opens for the field inside the dialog.
            editText.isFocusableInTouchMode = true
            // set window input mode
            dialog?.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            // Get the input method manager from the context
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Show the keyboard for the current input focus
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
        }

        val submitButton = view.findViewById<Button>(R.id.submit_button)
        submitButton?.setOnClickListener {
            badRankListener(editText?.text.toString())
            // After feedback is sent, the don't-ask-again flag is set, which means `show()` also
            // returns early on its opt-out check.
            repository.setDontAskAgain(true)
            this@RatingDialog.dialog?.dismiss()
        }
    }

    private fun openStore() {
        // Tries the store app's `market:` scheme first; if no activity handles it, the catch falls
        // back to the web listing for the same package name.
        val uri = Uri.parse("market://details?id=${activity.packageName}")
        val marketIntent = Intent(Intent.ACTION_VIEW, uri)
        try {
            activity.startActivity(marketIntent)
        } catch (e: ActivityNotFoundException) {
            // If GooglePlay is not available, open in the web-browser
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")))
        }
        // Dismissing fires the dismiss listener, so `onCancelListener` also runs after a good
        // rating.
        this.dialog?.dismiss()
        repository.setDontAskAgain(true)
    }

    private fun getEmptyStarResource() =
        R.drawable.empty_star

    private fun getFilledStarResource() =
        R.drawable.filled_star

    data class PersistentRepository(private val activity: Activity){

        /**
         * All reads and writes go through this one private preferences file, so separate
         * repository instances see the same values.
         */
        private val preferences = activity.getSharedPreferences("PRESISTENT_DIALOG", Context.MODE_PRIVATE)

        fun isDontAskAgain(): Boolean {
            return preferences.getBoolean("DONTASKAGAIN", false)
        }

        fun getSessionCount(): Int {
            return preferences.getInt("SESSION", 0)
        }

        fun isRanked(): Boolean {
            return preferences.getBoolean("RANKED", false)
        }

        fun setDontAskAgain(bool: Boolean) {
            // `apply()` updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after sees the new value.
            preferences.edit().putBoolean("DONTASKAGAIN", bool).apply()
        }

        fun setSessionCount(count: Int) {
            preferences.edit().putInt("SESSION", count).apply()
        }

        fun setRanked(bool: Boolean) {
            preferences.edit().putBoolean("RANKED", bool).apply()
        }
    }

    class Builder {

        /**
         * At -1 the session threshold in `show()` is off, so the dialog can appear on the first
         * call.
         */
        private var maxSessions: Int = -1
        /**
         * Must be set through `setActivity` before `build()`, otherwise reading this `lateinit`
         * property throws `UninitializedPropertyAccessException`.
         */
        private lateinit var activity: Activity
        private var ignoreSessionLimit: Boolean = false
        private var badRankListener: (String) -> Unit = {}
        private var goodRankListener: () -> Unit = {}
        private var cancelListener: () -> Unit = {}
        private var showFeedbackForm: Boolean = true
        private var showExtra: Boolean = true
        private var showCheckBox: Boolean = true
        private val showCloseButton: Boolean = true
        private val showOptOut: Boolean = true
        private var iconResId: Int? = null
        private var message: String? = null

        fun setMaxSessions(maxSessions: Int): Builder {
            this.maxSessions = maxSessions
            return this
        }

        fun setActivity(activity: Activity): Builder {
            this.activity = activity
            return this
        }

        fun setIgnoreSessionLimit(ignoreSessionLimit: Boolean): Builder {
            this.ignoreSessionLimit = ignoreSessionLimit
            return this
        }

        fun setBadRankListener(listener: (String) -> Unit): Builder {
            this.badRankListener = listener
            return this
        }

        fun setOnCancelListener(listener: () -> Unit): Builder {
            this.cancelListener = listener
            return this
        }

        fun setIconResId(iconResId: Int): Builder {
            this.iconResId = iconResId
            return this
        }

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        /**
         * The arguments are positional and must follow the constructor's parameter order; for
         * example, swapping the two listeners or the boolean flags would still compile.
         */
        fun build(): RatingDialog {
            return RatingDialog(
                this.showCloseButton,
                this.showOptOut,
                this.message,
                this.iconResId,
                this.badRankListener,
                this.goodRankListener,
                this.showExtra,
                this.showCheckBox,
                this.showFeedbackForm,
                this.cancelListener,
                this.maxSessions,
                this.ignoreSessionLimit,
                this.activity
            )
        }
    }
}
