/*
 * Runs the camera screen, where a GL surface view and its renderer (captureGLRender) draw either
 * the camera preview or a picked gallery image through the selected filter. A tap takes a still
 * and a long press records video. A still comes back through onBitmapCaptured, is saved as a JPEG
 * in the cache and is handed to ScreenshotActivity. A recording ends in beginScreenshotCapture,
 * which hands the video file to the same activity one second later. The camera opens only when the
 * renderer has supplied a SurfaceTexture and camera permission is granted, triggered by whichever
 * of handleSetSurfaceTexture, onResume or the permission result comes last. Billing status and
 * rewarded ads both set watermarkFree, which decides whether the renderer stamps a watermark.
 */
package android.evnetix.com.gameboycamera.activity

import ads.RewardCallback
import ads.RewardManager
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.evnetix.com.gameboycamera.GameboyCameraApplication
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import billing.BillingManager
import camera.CameraHandler
import app.camera.CameraActivity
import app.camera.VideoRenderer
import app.camera.CameraHandler as CaptureHandler
import capture.VideoEncoder
import com.bridetec.camboy.R
import com.evnetix.screenshotactivity.ScreenshotActivity
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import common.AppPreferences
import common.FilterConfigPanel
import common.Skin
import app.viewbinding.MainActivityBinding
import app.config.ConfigurationGroup
import app.filter.CgaDitherFilter
import app.filter.GameboyOriginalFilter
import app.filter.SaturationFilter
import app.filter.GameboyColorFilter
import app.filter.GameboyOriginal2Filter
import app.filter.GameboyYellowishFilter
import app.filter.GameboyClassicFilter
import app.filter.HueColorFilter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.rating.RatingDialog
import app.image.BitmapHelper
import app.image.CameraPermission
import util.ScreenUtils

class MainActivity : FragmentActivity(), CameraActivity, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Built in onCreate around the title bitmap and handed to captureGLRender together with
     * outputFile.
     */
    private lateinit var videoEncoder : VideoEncoder
    /**
     * Written only by setProUser, which refreshProStatus calls after asking the billing manager;
     * it is read through isProUser.
     */
    private var proUser:Boolean = false
    private lateinit var billingManager : BillingManager
    private lateinit var rewardManager : RewardManager
    /**
     * Flipped by each reward earned from the pro-filter dialog in onCreate. While it is true,
     * choosing a pro filter applies it without showing the dialog.
     */
    var rewardUnlocked : Boolean = false
    /**
     * Holds the image picked from the gallery. While it is non-null, neither onResume nor
     * handleSetSurfaceTexture reopens the camera; onRetakeClicked sets it back to null.
     */
    private var pendingBitmap : Bitmap? = null
    /**
     * Together with captureWidth, this is the size in pixels of the square blank bitmap that the
     * title is drawn onto in onCreate.
     */
    private val captureHeight = 556
    private val captureWidth = 556

    lateinit var binding: MainActivityBinding

    private val logTag = MainActivity::class.java.name

    private val permissionRequestCode: Int = CameraPermission.REQUEST_CODE

    private val pickImageRequestCode = 333
    /**
     * Built with this activity and passed to VideoRenderer in onCreate.
     */
    private val captureListener : CaptureHandler = CaptureHandler(this)

    /**
     * Volatile, so a write made on one thread is seen by reads on others. applyFilter sets it; the
     * reset button and the camera onReady callback read it.
     */
    @Volatile
    var currentFilter : ConfigurationGroup? = null

    /**
     * Readable from outside but assigned only in onCreate.
     */
    var cameraHandler : CameraHandler? = null
        private set

    private lateinit var mAuth: FirebaseAuth

    // video

    private var mainHandler: Handler = Handler()

    /**
     * True from the long press that starts a recording until a tap, a second long press or the
     * time limit in onSecondPassed stops it.
     */
    private var recording: Boolean = false

    /**
     * Cache file that recordings are written to; startScreenshotActivity shares it through
     * FileProvider when no other uri is given.
     */
    lateinit var outputFile: File

    /**
     * Keeps the first texture passed to handleSetSurfaceTexture. It is needed every time the
     * camera is reopened and stays null until that callback arrives.
     */
    private var surfaceTexture: SurfaceTexture? = null

    /**
     * Holds the display rotation snapped to 0, 90, 180 or 270. The object also serves as the lock
     * around the renderer's camera setup in onReady.
     */
    private val orientationValue = AtomicInteger(20)

    /**
     * Seconds counted by onSecondPassed for the current recording; onPause and onResume set it
     * back to 0.
     */
    private var recordSeconds = 0

    /**
     * Cycled through Skin.values() by the colour selector button.
     */
    private var currentSkin = Skin.original

    private lateinit var captureGLRender : VideoRenderer

    /**
     * When true, capture is watermark-free: for pro users, or for one capture after a rewarded ad.
     */
    private var watermarkFree = false

    val isProUser: Boolean
        get() = proUser

    /**
     * The activity's onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainActivityBinding.inflate(layoutInflater)

        setContentView(binding.root)

        mAuth = FirebaseAuth.getInstance()

        rewardManager = RewardManager.getInstance()
        rewardManager.loadAd(this, false)

        cameraHandler = CameraHandler(this)

        // Recordings go to cacheDir/images, the same directory where saveBitmapForSharing writes
        // stills.
        val mediaStorageDir = File(cacheDir, "images")
        mediaStorageDir.mkdirs()
        outputFile = File(mediaStorageDir, "video_splash_cam.mp4")

        // A blank square with the title drawn onto it. The same bitmap goes to both the encoder
        // and the renderer.
        val blankBitmap = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888)
        val titleBitmap: Bitmap = BitmapHelper.addWatermark(
            this,
            blankBitmap,
            "Gameboy Camera",
            "andina.ttf"
        )

        videoEncoder = VideoEncoder(titleBitmap)
        // The renderer starts with this filter, which matches the adapter item selected further
        // down.
        currentFilter = GameboyOriginalFilter()

        captureGLRender = VideoRenderer(captureListener, videoEncoder, outputFile, currentFilter!!, titleBitmap)

        binding.glSurface.initialize(this, captureGLRender, null)

        binding.selectCameraButton.setOnClickListener { onRetakeClicked() }

        binding.removeMark?.setOnClickListener { showGoProDialog() }

        // A tap while recording stops the recording and shares the video. Otherwise it sets the
        // watermark (off for pro users or after a reward), asks the renderer for a still and
        // forces one draw so the picture is taken; the result arrives in onBitmapCaptured.
        binding.captureButton.setOnClickListener {
            val bundle = Bundle()
            FirebaseAnalytics.getInstance(this).logEvent("capture_screen", bundle)
            if (recording) {
                recording = false
                captureGLRender.setRecording(false)
                beginScreenshotCapture()
            } else {
                if (!isProUser) {
                    captureGLRender.setWatermarkEnabled(!watermarkFree)
                } else {
                    captureGLRender.setWatermarkEnabled(false)
                }
                binding.glSurface.mRenderer.takePicture()
                binding.glSurface.requestRender()
            }
        }

        binding.galleryButton.setOnClickListener { openImagePicker() }

        binding.aboutUsText?.setOnClickListener { openAbout() }

        binding.recordingLayout?.visibility = View.GONE
        // The first long press marks the video tip as seen, starts recording and starts the
        // one-second tick. The next long press stops the recording and shares it. Returning true
        // consumes the press.
        binding.captureButton.setOnLongClickListener {
            FirebaseAnalytics.getInstance(this).logEvent("capture_video", Bundle())
            if (!recording) {
                AppPreferences(this).setVideoTipShown(true)
                recording = !recording
                captureGLRender.setRecording(recording)
                binding.recordingLayout?.visibility = View.VISIBLE
                binding.recordingText?.text = "REC $recordSeconds"

                postAfterSecond(mainHandler, ::onSecondPassed)
            } else {
                recording = false
                captureGLRender.setRecording(false)
                beginScreenshotCapture()
            }
            true
        }

        // isProUser is still false here, because proUser is set only by refreshProStatus after
        // billing connects, so the adapter is built with the non-pro value.
        val filterAdapter = FilterAdapter(
            this,
            isProUser,
            object : FilterClickListener {
                override fun onFilterSelected(filter: ConfigurationGroup) {
                    logFilterChanged(filter)
                    // When a non-pro user without a reward picks a pro filter, the go-pro dialog
                    // opens instead. The filter is applied only after a reward; buying goes
                    // through launchPurchase.
                    if (filter.isPro() && !isProUser && !rewardUnlocked) {
                        val view = LayoutInflater.from(this@MainActivity)
                            .inflate(R.layout.gopro_layout, null)
                        val watchAdButton = view.findViewById<MaterialButton>(R.id.watchAdWatermark)
                        val buyButton = view.findViewById<MaterialButton>(R.id.buyButton)
                        val dialog = androidx.appcompat.app.AlertDialog.Builder(this@MainActivity)
                            .setView(view)
                            .setNegativeButton(getString(android.R.string.no)) { _, _ -> }
                            .setNegativeButton("Restore") { _, _ ->
                                lifecycleScope.launch {
                                    billingManager.restore()
                                    refreshProStatus()
                                }
                            }
                            .show()
                        buyButton.setOnClickListener {
                            launchPurchase()
                            dialog.dismiss()
                        }
                        watchAdButton.setOnClickListener {
                            FirebaseAnalytics.getInstance(this@MainActivity).logEvent("removeMark", Bundle.EMPTY)
                            rewardManager.showAd(this@MainActivity, object : RewardCallback {
                                // The reward applies the filter that was refused.
                                override fun onRewarded() {
                                    applyFilter(filter)
                                    rewardUnlocked = !rewardUnlocked
                                }
                            }, false)
                            dialog.dismiss()
                        }
                    } else {
                        applyFilter(filter)
                    }
                }
            }
        )

        // Clears every setting of the current filter, redraws the list and re-applies the filter
        // so the renderer shows the defaults.
        binding.resetImageView.setOnClickListener {
            // Resets the applied filter, not the highlighted one: a refused pro filter is
            // highlighted but never applied.
            val selectedFilter = currentFilter
            selectedFilter?.resetAll()
            filterAdapter.notifyDataSetChanged()
            if (selectedFilter != null) {
                applyFilter(selectedFilter)
            }
        }
        binding.filtersRecyclerView.adapter = filterAdapter
        binding.filtersRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // The filters appear in the horizontal list in this order.
        val filterList: ArrayList<ConfigurationGroup> = arrayListOf(
            GameboyClassicFilter(), GameboyOriginalFilter(),
            GameboyOriginal2Filter(), GameboyYellowishFilter(),
            CgaDitherFilter(),
            GameboyColorFilter(),
            HueColorFilter(),
            SaturationFilter()
        )

        filterAdapter.submitList(filterList)
        // Index 1 is GameboyOriginalFilter, the same filter onCreate installs in the renderer.
        filterAdapter.selectedItem = filterList[1].getName()

        findViewById<Button>(R.id.selectFilter).setOnClickListener { showFilterPanel() }

        initPlaceholder()

        // The string is the product id that the billing manager queries and buys.
        billingManager = BillingManager(this, "remove.watermark.picture")

        // Both connection callbacks re-read pro status, so the watermark and the remove button
        // follow the purchase state once billing connects.
        lifecycleScope.launch {
            billingManager.connect(
                { _, _ -> refreshProStatus() },
                { refreshProStatus() }
            )
        }

        applySkin(skin = Skin.original)

        binding.colorSelector?.setOnClickListener {
            // Wraps from the last skin back to the first: at the last skin the index equals
            // values().size, so it becomes 0.
            var index = Skin.values().indexOf(currentSkin) + 1
            if (index >= Skin.values().size) {
                index = 0
            }
            currentSkin = Skin.values()[index]
            applySkin(currentSkin)
        }

        fetchRemoteConfig()
        // Called during onCreate, before layout, when the panel's width is still 0. The slide
        // therefore covers no distance, and the panel just ends up GONE after 300 ms.
        hideSidePanel()
    }

    /**
     * Fetches remote config and, on success, shows the rating dialog built from the fetched
     * values.
     */
    private fun fetchRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Sets a minimum interval of one hour for later fetches; the fetch(0) call below asks for
        // a zero minimum interval for this call only.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()

        remoteConfig.setConfigSettingsAsync(configSettings)
        // Defaults from XML are used for keys that were never fetched.
        remoteConfig.setDefaultsAsync(R.xml.remote_config)
        remoteConfig.fetch(0)
            .addOnCompleteListener {
                if (it.isSuccessful) {

                    // The fetched values are read once activating them is done. The rating dialog
                    // is shown 3 s later, tied to the activity's lifecycle, so it is dropped if the
                    // activity is destroyed first.
                    remoteConfig.activate().addOnCompleteListener {
                        // force_rate makes the dialog ignore the session limit. num_sessions_rate
                        // is narrowed to Int to become the session limit.
                        val force = remoteConfig.getBoolean("force_rate")
                        val sessions = remoteConfig.getLong("num_sessions_rate")
                        lifecycleScope.launch {
                            delay(3000)
                            RatingDialog.Builder()
                                .setActivity(this@MainActivity)
                                .setIconResId(R.mipmap.ic_launcher)
                                .setMaxSessions(sessions.toInt())
                                .setIgnoreSessionLimit(force)
                                .setMessage(getString(R.string.hi_rate_the_app))
                                .setBadRankListener { feedback: String ->
                                    FirebaseDatabase.getInstance().reference
                                        .child("/feedback").push().setValue(feedback)
                                }
                                .setOnCancelListener { hideSystemUi() }
                                .build()
                                .show()
                        }
                    }
                }
            }
    }

    /**
     * Slides the filter catalog left by its own width over 300 ms. fillAfter holds the end
     * position until onAnimationEnd clears the animation and sets the panel to GONE.
     */
    private fun hideSidePanel() {
        val animate = TranslateAnimation(
            0f,
            (-binding.constrainFilterCatalog.width.toFloat()), // toXDelta
            0f,
            0f
        ) // toYDelta

        animate.duration = 300
        animate.fillAfter = true
        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                binding.constrainFilterCatalog.clearAnimation()
                binding.constrainFilterCatalog.visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animation?) {}

        })

        binding.constrainFilterCatalog.startAnimation(animate)
    }

    /**
     * Runs whenever the window gains focus and when the rating dialog is cancelled. It lays
     * content under the bars and hides the status and navigation bars in immersive mode.
     */
    private fun hideSystemUi() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE
    }

    /**
     * Opened by the remove-watermark button. It offers a rewarded ad, a purchase or a restore, and
     * logs go_pro each time it is shown.
     */
    private fun showGoProDialog() {
        val analytics = FirebaseAnalytics.getInstance(this)
        val view = LayoutInflater.from(this).inflate(R.layout.gopro_layout, null)
        val watchAdButton = view.findViewById<MaterialButton>(R.id.watchAdWatermark)
        val buyButton = view.findViewById<MaterialButton>(R.id.buyButton)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(view)
            .setNegativeButton(getString(android.R.string.no)) { _, _ ->
                analytics.logEvent("no_watch_ad_no_buy", Bundle.EMPTY)
            }
            .setNegativeButton("Restore") { _, _ ->
                GlobalScope.launch {
                    billingManager.restore()
                    refreshProStatus()
                }
            }
            .show()

        val bundle = Bundle()
        bundle.putCharSequence("gorpo", "button_pushed")
        analytics.logEvent("go_pro", bundle)

        // A reward clears the watermark only until the next share: startScreenshotActivity resets
        // watermarkFree to isProUser and hands that to the renderer.
        watchAdButton.setOnClickListener {
            analytics.logEvent("removeMark", Bundle.EMPTY)
            rewardManager.showAd(this, object : RewardCallback {
                override fun onRewarded() {
                    watermarkFree = true
                    // The renderer is updated right away, so the next capture comes out without
                    // the watermark.
                    captureGLRender.setWatermarkEnabled(!watermarkFree)
                }
            }, false)
            dialog.dismiss()
        }

        buyButton.setOnClickListener {
            analytics.logEvent("yes_buy", Bundle.EMPTY)
            launchPurchase()
            dialog.dismiss()
        }
    }

    /**
     * Starts the purchase flow only once product details have loaded; otherwise an error dialog
     * asks the user to try again.
     */
    private fun launchPurchase() {
        if (billingManager.getProductDetails() != null) {
            billingManager.launchBillingFlow(this)
        } else {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage("Please try again")
                .setPositiveButton(getString(android.R.string.yes)) { _, _ -> }
                .show()
        }
    }

    /**
     * Shows the loading view and disables the four buttons, then shares the recording after 1000
     * ms. startScreenshotActivity re-enables the buttons in its finally block. If onPause runs
     * within that second, the pending share is removed, and onResume re-enables the buttons.
     */
    private fun beginScreenshotCapture() {


        binding.loadingLayout?.visibility = View.VISIBLE
        binding.captureButton.isEnabled = false
        binding.selectCameraButton.isEnabled = false
        binding.galleryButton.isEnabled = false
        binding.selectFilter.isEnabled = false


        mainHandler.postDelayed(Runnable {
            startScreenshotActivity(this)
        }, 1000)

    }

    /**
     * With no uri, it shares outputFile as a video through FileProvider. onBitmapReady passes the
     * uri of the saved JPEG instead, with isVideo set to false.
     */
    private fun startScreenshotActivity(
        mainActivity: MainActivity,
        uri: Uri? = null,
        isVideo: Boolean = true
    ) {
        val shareIntent = Intent(mainActivity, ScreenshotActivity::class.java)
        try {

            val contentUri: Uri = uri ?: FileProvider.getUriForFile(
                mainActivity,
                "com.bridetec.camboy",
                outputFile
            )
            shareIntent.putExtra(ScreenshotActivity.uriKey(), contentUri)
            // Carries watermarkFree as it stands at share time, before the reset below.
            shareIntent.putExtra(ScreenshotActivity.isProKey(),
                watermarkFree
            )
            shareIntent.putExtra(ScreenshotActivity.textWatermarkKey(), "Camboy Camera")
            shareIntent.putExtra(ScreenshotActivity.watermarkKey(), true)
            shareIntent.putExtra(
                ScreenshotActivity.isVideoKey(),
                isVideo
            )
            // The reset comes after the extras are written, so a reward covers this one share
            // only, while pro users stay free of the watermark.
            watermarkFree = isProUser
            captureGLRender.setWatermarkEnabled(!watermarkFree)
            mainActivity.startActivity(shareIntent)
            mainActivity.overridePendingTransition(
                android.R.anim.fade_in,
                R.anim.screenshot_anim
            )

        } catch (e: IOException) {
            Log.d(logTag, "IOException while trying to write file for sharing: " + e.localizedMessage)
        } finally {

            // Runs on success and on failure, so the controls disabled by beginScreenshotCapture
            // are always re-enabled.
            binding.loadingLayout?.visibility = View.GONE
            binding.captureButton.isEnabled = true
            binding.selectCameraButton.isEnabled = true
            binding.galleryButton.isEnabled = true
            binding.selectFilter.isEnabled = true
        }

    }

    /**
     * Asks billing inside a lifecycle coroutine. A pro user gets the remove button hidden and the
     * watermark turned off. A non-pro user gets the button shown and the watermark back on, which
     * also cancels an unused reward.
     */
    private fun refreshProStatus() {
        lifecycleScope.launch {
            val hasProPermission = billingManager.isProUser()
            setProUser(hasProPermission)
            if (isProUser) {
                binding.removeMark?.visibility = View.GONE
                watermarkFree = true
                captureGLRender.setWatermarkEnabled(false)
            } else {
                binding.removeMark?.visibility = View.VISIBLE
                watermarkFree = false
                captureGLRender.setWatermarkEnabled(true)
            }
        }
    }

    private fun openAbout() {
        val i = Intent(this, AboutActivity::class.java)
        startActivity(i)
    }

    /**
     * The chosen image comes back in onActivityResult under pickImageRequestCode.
     */
    private fun openImagePicker() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickImageRequestCode)
    }

    private fun showFilterPanel() {
        val animFilterPanel = binding.constrainFilterCatalog
        // Slides in from the right by the screen frame's width. The panel is made visible first,
        // because an animation on a GONE view never runs.
        val animFilter = TranslateAnimation(
            binding.cameraSurfaceLayout.width.toFloat(),
            0F,
            0F,
            0F
        )

        // A 500 ms slide. fillAfter holds the position until onAnimationEnd clears the animation,
        // which leaves the panel VISIBLE in its laid-out place.
        animFilter.duration = 500
        animFilter.fillAfter = true

        animFilterPanel.visibility = View.VISIBLE
        animFilterPanel.startAnimation(animFilter)
        animFilter.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                animFilterPanel.clearAnimation()
            }

            override fun onAnimationStart(animation: Animation?) {
                animFilterPanel.visibility = View.VISIBLE
            }

        })

        // The close view slides the panel back out through hideSidePanel.
        binding.crossView.setOnClickListener {
            hideSidePanel()
        }
    }

    /**
     * Both the positive button and any dismissal store the flag, so onResume keeps showing this
     * dialog only until it has been seen once.
     */
    private fun showNewVersionDialog() {
        val builder = AlertDialog.Builder(this)
        val popupTitle: View = layoutInflater.inflate(R.layout.new_version_layout, null)
        popupTitle.findViewById<LinearLayoutCompat>(R.id.instaContainer).setOnClickListener {
            val url = "https://www.instagram.com/example_account/"
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        builder.setView(popupTitle)
        builder.setPositiveButton(android.R.string.yes) { dialog, which ->
            AppPreferences(this@MainActivity).setNewVersionShown(true)
        }

        builder.setOnDismissListener {
            AppPreferences(this@MainActivity).setNewVersionShown(true)
        }
        val dialog = builder.create()
        dialog.show()
    }

    override fun onRenderEvent(value: Int) {}

    /**
     * Only the first texture is stored; it triggers the permission request or, when no picked
     * image is pending, opens the camera. Every texture passed in gets the frame listener.
     * Recording is then switched off on the GL thread.
     */
    override fun handleSetSurfaceTexture(surface: SurfaceTexture) {
        Log.d(logTag, "handleSetSurfaceTexture")
        if (surfaceTexture == null) {
            surfaceTexture = surface
            if (!CameraPermission.hasCameraPermission(this)) {
                CameraPermission.requestCameraPermission(this, false)
            } else {
                Log.w(logTag, "User has already allowed to use the camera")
                if (pendingBitmap == null) {
                    surfaceTexture?.let { openCameraPreview(binding.glSurface.width, binding.glSurface.height, surfaceTexture = it) }
                }
            }
        }
        // Each new camera frame reaches onFrameAvailable, which requests a render; the view only
        // draws on request.
        surface.setOnFrameAvailableListener(this)
        binding.glSurface.queueEvent { captureGLRender.setRecording(false) }
    }

    /**
     * Switches the renderer's watermark back to pro status alone for later frames, then moves
     * saving and sharing onto the UI thread.
     */
    override fun onBitmapCaptured(bmp: Bitmap) {
        captureGLRender.setWatermarkEnabled(!isProUser)
        runOnUiThread { onBitmapReady(bmp) }
    }

    private fun initPlaceholder() {
    }

    override fun onStart() {
        super.onStart()

        // Signs in anonymously on every start; the result is only logged. Because the listener is
        // tied to the activity, it is removed when the activity stops.
        mAuth.signInAnonymously()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Log.d(logTag, "signInAnonymously:success")
                } else {
                    Log.w(logTag, "signInAnonymously:failure", task.exception)
                }
            }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Log.d(logTag, "onWindowFocusChanged")
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
        }
    }

    /**
     * Closes the camera and removes the recording tick and any pending delayed share. The
     * recording flag is left as it is, so onResume can restart the tick.
     */
    override fun onPause() {
        super.onPause()
        cameraHandler?.closeCamera()
        recordSeconds = 0
        mainHandler.removeCallbacksAndMessages(null)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onResume() {
        super.onResume()

        // On the first resume the texture is usually still null, so the camera opens later from
        // handleSetSurfaceTexture.
        if (!CameraPermission.hasCameraPermission(this)) {
            CameraPermission.requestCameraPermission(this, false)
        } else {
            Log.w(logTag, "User has already allowed to use the camera")
            if (pendingBitmap == null){
                surfaceTexture?.let { openCameraPreview(binding.glSurface.width, binding.glSurface.height, surfaceTexture = it) }
            }
        }

        // Turns the Surface rotation constant into degrees, which updateOrientation then snaps.
        val rotation = windowManager.defaultDisplay.rotation
        val orientation = when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

        updateOrientation(orientation)

        val size = ScreenUtils.getScreenSize(GameboyCameraApplication.application)
        // In portrait the GL view becomes a square of screen width minus 120 pixels with no
        // weight; a screen 1080 wide gives a 960×960 view.
        if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            val linearParams = LinearLayout.LayoutParams(
                size.width - 120,
                size.width - 120,0.0F)

            binding.glSurface.layoutParams = linearParams

            binding.cameraSurfaceLayout.setPadding(10, 10, 10, 90)
        }

        // Bottom padding equal to the navigation bar's height keeps the controls above the bar.
        val fullDisplay = ScreenUtils.getNavigationBarSize(this)
        binding.rootLayout?.setPadding(0,0,0,fullDisplay.y)

        // In WHEN_DIRTY mode frames are drawn only on requestRender, which onFrameAvailable and
        // the filter code trigger.
        binding.glSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        binding.glSurface.onResume()

        if (!AppPreferences(this).isVideoTipShown())
            binding.videoTip?.visibility = View.VISIBLE
        else binding.videoTip?.visibility = View.GONE

        if (!AppPreferences(this).isNewVersionShown()){
           showNewVersionDialog()
        }

        binding.recordingLayout?.visibility = View.GONE
        recordSeconds = 0
        // A recording that outlived the pause gets its tick back, and with it the indicator and
        // the limit.
        if (recording) postAfterSecond(mainHandler, ::onSecondPassed)

        // Re-enables the controls in case onPause dropped a delayed share that would have
        // re-enabled them.
        binding.loadingLayout?.visibility = View.GONE
        binding.captureButton.isEnabled = true
        binding.selectCameraButton.isEnabled = true
        binding.galleryButton.isEnabled = true
        binding.selectFilter.isEnabled = true

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Called for every new camera frame; it asks the GL view for one draw.
     */
    override fun onFrameAvailable(st: SurfaceTexture) {
        binding.glSurface.requestRender()
    }

    /**
     * Clears any picked image so the renderer shows the camera again. It then opens the camera on
     * the texture at the view's size; only onReady below does anything.
     */
    private fun openCameraPreview(width: Int, height: Int, surfaceTexture: SurfaceTexture) {

        binding.glSurface.mRenderer.clearImage()

        this.cameraHandler?.openCamera(
            surfaceTexture, width, height, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {}
                override fun onActive(session: CameraCaptureSession) {
                    super.onActive(session)
                }

                override fun onSurfacePrepared(
                    session: CameraCaptureSession,
                    surface: Surface
                ) {
                    super.onSurfacePrepared(session, surface)

                }

                override fun onReady(session: CameraCaptureSession) {
                    super.onReady(session)
                    Log.d(logTag, "Camera::onReady")

                    // Holds the orientation lock while it tells the renderer the camera is ready
                    // and sets its size from the preview size, which is 0×0 when none is known.
                    synchronized(orientationValue) {
                        captureGLRender.onCameraReady()
                        try {
                            captureGLRender.setCameraSize(curImageWidth(), curImageHeight())
                        } catch (e: IOException) {
                            throw RuntimeException(e)
                        }
                    }

                    // Re-applies the current filter from the view's thread. currentFilter is set
                    // in onCreate and is never set back to null.
                    binding.glSurface.post(Runnable {
                        applyFilter(currentFilter!!)
                    })
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {

                }

            }
        )

    }

    /**
     * Both helpers return 0 when there is no camera handler or no preview size yet.
     */
    private fun curImageHeight(): Int = cameraHandler?.getPreviewSize()?.height ?: 0
    private fun curImageWidth(): Int = cameraHandler?.getPreviewSize()?.width ?: 0

    /**
     * Ticks once a second while recording, and the chain ends when recording is false. The limit
     * is maxVideoSeconds, plus 25 for pro users. If maxVideoSeconds were 10, a non-pro recording
     * would show REC 1 to REC 10, and the next tick would stop it and share it.
     */
    private fun onSecondPassed() {
        if (recording) {
            val extra = if (isProUser) 25 else 0
            if (recordSeconds < GameboyCameraApplication.maxVideoSeconds + extra) {
                recordSeconds++
                binding.recordingLayout?.visibility = View.VISIBLE
                binding.recordingText?.text = "REC $recordSeconds"
                postAfterSecond(mainHandler, ::onSecondPassed)
            } else {
                binding.recordingLayout?.visibility = View.GONE
                recording = false
                captureGLRender.setRecording(false)
                beginScreenshotCapture()

            }
        }
    }

    // Runs the listener on the given handler one second later
    private fun postAfterSecond(handler: Handler, listener: () -> Unit) {
        handler.postDelayed({ listener() }, 1000)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. A grant opens the camera if a texture already exists;
        // a denial is only logged.
        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(logTag, "Permisions GRANTED!")
                surfaceTexture?.let { openCameraPreview(binding.glSurface.width, binding.glSurface.height, surfaceTexture = it) }
            } else {
                Log.i(logTag, "Permisions DENIED")
            }
        }
    }

    private fun onBitmapReady(bmp: Bitmap) {
        // When saving fails, nothing is shared.
        saveBitmapForSharing(bmp)?.let { startScreenshotActivity(this, it, false) }
    }

    // Override for the image picker
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Handling picking an image from the camera roll
            pickImageRequestCode -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        if (data != null) {
                            try {
                                // The original is kept in pendingBitmap so the camera is not
                                // reopened on resume. The renderer gets a copy rotated to the
                                // image's EXIF orientation, and the camera is closed once the
                                // image is shown.
                                pendingBitmap = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
                                val orientation: Int = BitmapHelper.getExifOrientation(GameboyCameraApplication.application,data.data!!)
                                val bmp = BitmapHelper.rotateBitmap(pendingBitmap!!,orientation)
                                binding.glSurface.mRenderer.setImage(bmp)
                                binding.glSurface.requestRender()
                                cameraHandler?.closeCamera()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        // Cancelling the picker clears any image from the renderer.
                        binding.glSurface.mRenderer.clearImage()
                    }
                }
            }
        }
    }

    /**
     * Logs change_filter with the filter's name for every selection, including refused pro
     * filters.
     */
    fun logFilterChanged(filter: ConfigurationGroup) {
        val analytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putCharSequence("filter", filter.getName())
        analytics.logEvent("change_filter", bundle)
    }

    /**
     * Binds a new config panel to the filter; every change made in the panel sets the filter on
     * the renderer again and redraws. The filter is also applied right away.
     */
    fun applyFilter(filter: ConfigurationGroup) {

        val configPanel = FilterConfigPanel(binding.filterConfigContainer)
        configPanel.bind(filter)
        configPanel.setOnChangeListener {
            currentFilter = filter
            binding.glSurface.mRenderer.setFilter(filter)
            binding.glSurface.requestRender()
        }

        currentFilter = filter
        binding.glSurface.mRenderer.setFilter(filter)
        binding.glSurface.requestRender()
    }

    /**
     * Resets the camera handler and drops the picked image so that the preview can come back.
     */
    private fun onRetakeClicked() {
        cameraHandler?.reset()
        pendingBitmap = null

        restartCameraPreview()
    }

    /**
     * Closes and reopens the camera on the stored texture; nothing opens while the texture is
     * still null.
     */
    private fun restartCameraPreview() {
        cameraHandler?.closeCamera()
        surfaceTexture?.let { openCameraPreview(binding.glSurface.width, binding.glSurface.height, surfaceTexture = it) }
    }

    /**
     * Snaps an angle to a quarter turn under the same lock that onReady uses. The values onResume
     * passes map to themselves: 90 falls in 46..134, 180 in 136..235, 270 in 236..314, and 0 falls
     * to else and stays 0.
     */
    private fun updateOrientation(orientation: Int) {

        Log.d("MAIN", "orientation changed $orientation")
        synchronized(orientationValue) {
            when (orientation) {
                in 46..134 -> orientationValue.set(90)
                in 136..235 -> orientationValue.set(180)
                in 236..314 -> orientationValue.set(270)
                else -> {
                    orientationValue.set(0)
                }
            }
        }
    }

    /**
     * Overwrites cacheDir/images/shared_image.jpg with a JPEG at quality 90 and returns its
     * FileProvider uri, or null on IOException.
     */
    private fun saveBitmapForSharing(
        bitmap: Bitmap
    ): Uri? {
        val mediaStorageDir = File(cacheDir, "images")
        try {
            mediaStorageDir.mkdirs()
            val resultFile = File(mediaStorageDir, "shared_image.jpg")

            val fos = FileOutputStream(resultFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            fos.flush()
            fos.close()

            // Return the content URI for the image
            return FileProvider.getUriForFile(
                this,
                    "com.bridetec.camboy", resultFile
            )
        } catch (e: IOException) {
            Log.d(logTag, "IOException while trying to write file for sharing: " + e.localizedMessage)
        }
        return null
    }

    /**
     * Only stores the flag; refreshProStatus handles the matching UI and watermark changes.
     */
    fun setProUser(proUser: Boolean) {
        this.proUser = proUser
    }

    /**
     * The original skin uses the retro background and the button container image and tilts the
     * action buttons by -27°. The yellow skin shows the colour grid, removes the container image
     * and sets the tilt to 0. Any other skin changes nothing.
     */
    fun applySkin(skin: Skin) {
        when (skin) {
            Skin.original -> {
                binding.rootLayout?.background = AppCompatResources.getDrawable(this, R.mipmap.background_retro)
                binding.galleryButton.background = AppCompatResources.getDrawable(this,
                    R.drawable.button_capture_selector)
                binding.captureButton.background = AppCompatResources.getDrawable(this, R.drawable.button_capture_selector)
                binding.selectCameraButton.background = AppCompatResources.getDrawable(this, R.drawable.button_select_selector)
                binding.selectFilter.background = AppCompatResources.getDrawable(this, R.drawable.button_select_selector)
                binding.backImageView.setImageDrawable(AppCompatResources.getDrawable(this, R.mipmap.buttons_container))
                binding.cameraSurfaceLayout.background = AppCompatResources.getDrawable(this, R.drawable.screen_frame)
                binding.gridGbColor?.visibility = View.GONE
                binding.actionButtons.rotation = -27f
                binding.actionButtonLabels.rotation = -27f
            }
            Skin.yellow -> {
                binding.rootLayout?.background = AppCompatResources.getDrawable(this,
                    R.drawable.background_gb_color)
                binding.galleryButton.background = AppCompatResources.getDrawable(this,
                    R.drawable.button_capture_gbcolor_selector)
                binding.captureButton.background = AppCompatResources.getDrawable(this,
                    R.drawable.button_capture_gbcolor_selector)
                binding.selectCameraButton.background = AppCompatResources.getDrawable(this,
                    R.drawable.button_select_gb_color_selector)
                binding.selectFilter.background = AppCompatResources.getDrawable(this,
                    R.drawable.button_select_gb_color_selector)
                binding.cameraSurfaceLayout.background = AppCompatResources.getDrawable(this,
                    R.drawable.screen_frame_gbcolor)
                binding.backImageView.setImageDrawable(null)
                binding.gridGbColor?.visibility = View.VISIBLE
                binding.actionButtons.rotation = 0f
                binding.actionButtonLabels.rotation = 0f
            }
            else -> Unit

        }

    }

    /**
     * Implemented in onCreate and passed to FilterAdapter to receive filter choices.
     */
    interface FilterClickListener {
        fun onFilterSelected(filter: ConfigurationGroup)
    }
}
