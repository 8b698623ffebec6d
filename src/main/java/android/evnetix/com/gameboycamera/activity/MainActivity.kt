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
import capture.CaptureCallback
import capture.CaptureGLRender
import capture.CaptureHandler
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
import databinding.ActivityMainBinding
import filter.Filter
import filters.ArcadeFilter
import filters.DefaultFilter
import filters.NoirFilter
import filters.PixelFilter
import filters.PocketFilter
import filters.PrinterFilter
import filters.RetroFilter
import filters.VintageFilter
import io.flutter.embedding.android.FlutterActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.rating.RatingDialog
import util.BitmapUtils
import util.PermissionUtils
import util.ScreenUtils

/**
 * Main camera screen. It drives the GL preview, photo and video capture, filter selection, skins
 * and the pro/reward state. It also receives the renderer's capture callbacks and camera frame
 * notifications.
 */
class MainActivity : FragmentActivity(), CaptureCallback, SurfaceTexture.OnFrameAvailableListener {

    private lateinit var videoEncoder : VideoEncoder
    private var proUser:Boolean = false
    private lateinit var billingManager : BillingManager
    private lateinit var rewardManager : RewardManager
    var rewardUnlocked : Boolean = false
    private var pendingBitmap : Bitmap? = null
    /**
     * The placeholder bitmap and the video encoder both use this square 556x556 size.
     */
    private val captureHeight = 556
    private val captureWidth = 556

    lateinit var binding: ActivityMainBinding

    private val recordingTag = MainActivity::class.java.name

    private val permissionRequestCode: Int = 555

    private val pickImageRequestCode = 333
    /**
     * Built at construction with this activity as its target, so the renderer can report captured
     * frames back here.
     */
    private val captureListener : CaptureHandler = CaptureHandler(this)

    @Volatile
    var currentFilter : Filter? = null

    var cameraHandler : CameraHandler? = null
        private set

    private lateinit var mAuth: FirebaseAuth

    // video

    private var mainHandler: Handler = Handler()

    private var recording: Boolean = false

    lateinit var outputFile: File

    private var surfaceTexture: SurfaceTexture? = null

    /**
     * Holds the last bucketed display orientation (0, 90, 180 or 270). It also serves as the lock
     * around camera-size setup in onReady, so updateOrientation and camera setup never interleave.
     */
    private val orientationValue = AtomicInteger(20)

    private var recordSeconds = 0

    /**
     * Must match the skin applied at the end of onCreate, because the skin button advances from
     * this value.
     */
    private var currentSkin = Skin.original

    private lateinit var captureGLRender : CaptureGLRender

    /**
     * When true, capture is watermark-free: for pro users, or for one capture after a rewarded ad.
     * Not a mirror flag.
     */
    private var mirrored = false

    val isProUser: Boolean
        get() = proUser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)

        setContentView(binding.root)

        mAuth = FirebaseAuth.getInstance()

        rewardManager = RewardManager.getInstance()
        rewardManager.loadAd(this, false)

        cameraHandler = CameraHandler(this)

        // The video and the shared image share this cache folder. FileProvider exposes it, so the
        // folder must stay inside the provider's configured paths.
        val mediaStorageDir = File(cacheDir, "images")
        mediaStorageDir.mkdirs()
        outputFile = File(mediaStorageDir, "video_splash_cam.mp4")

        // A blank bitmap with the title text drawn on it. It is handed to both the encoder and the
        // renderer.
        val b = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888)
        val btmp: Bitmap = BitmapUtils.drawText(
            this,
            b,
            "Gameboy Camera",
            "andina.ttf"
        )

        videoEncoder = VideoEncoder(btmp)
        // Set before the renderer is built because of the non-null assertion below. It also
        // matches the adapter's default selection at index 1.
        currentFilter = DefaultFilter()

        captureGLRender = CaptureGLRender(captureListener, videoEncoder, outputFile, currentFilter!!, btmp)

        binding.gbView.setup(this, captureGLRender, null)

        binding.retakeButton.setOnClickListener { onRetakeClicked() }

        binding.goProButton?.setOnClickListener { showGoProDialog() }

        // A tap while recording ends the recording and opens the share screen. Otherwise it takes
        // a still. The watermark is off for pro users, and for others only while a reward is
        // active.
        binding.cameraButton.setOnClickListener {
            val bundle = Bundle()
            FirebaseAnalytics.getInstance(this).logEvent("capture_screen", bundle)
            if (recording) {
                recording = false
                captureGLRender.setRecording(false)
                beginScreenshotCapture()
            } else {
                if (!isProUser) {
                    captureGLRender.setWatermarkEnabled(!mirrored)
                } else {
                    captureGLRender.setWatermarkEnabled(false)
                }
                binding.gbView.mRenderer.takePicture()
            }
        }

        binding.galleryButton.setOnClickListener { openImagePicker() }

        binding.aboutButton?.setOnClickListener { openAbout() }

        binding.recIndicator?.visibility = View.GONE
        // A long press starts recording, or stops it if it is already running. Returning true
        // consumes the event, so the tap listener does not also fire.
        binding.cameraButton.setOnLongClickListener {
            FirebaseAnalytics.getInstance(this).logEvent("capture_video", Bundle())
            if (!recording) {
                AppPreferences(this).setVideoTipShown(true)
                recording = !recording
                captureGLRender.setRecording(recording)
                binding.recIndicator?.visibility = View.VISIBLE
                binding.recText?.text = "REC $recordSeconds"

                // Starts the once-per-second tick. onSecondPassed keeps re-posting itself until
                // the time limit is reached or recording stops.
                postAfterSecond(mainHandler, ::onSecondPassed)
            } else {
                recording = false
                captureGLRender.setRecording(false)
                beginScreenshotCapture()
            }
            true
        }

        val filterAdapter = FilterAdapter(
            this,
            isProUser,
            object : FilterClickListener {
                override fun onFilterClicked(filter: Filter) {
                    logFilterChanged(filter)
                    // Pro filters open the upsell dialog unless the user is pro or a reward has
                    // already unlocked them.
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
                                    billingManager.restorePurchases()
                                }
                            }
                            .show()
                        watchAdButton.setOnClickListener {
                            FirebaseAnalytics.getInstance(this@MainActivity).logEvent("removeMark", Bundle.EMPTY)
                            rewardManager.showAd(this@MainActivity, object : RewardCallback {
                                override fun onRewarded() {
                                    applyFilter(filter)
                                    // This flips the flag rather than setting it.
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

        binding.applyFilterButton.setOnClickListener {
            // Finds the selection by name, so filter names must be unique in the list. If nothing
            // matches, the filter is only refreshed in the list and never applied.
            val selectedFilter = filterAdapter.getFilters()
                .firstOrNull { it.getName() == filterAdapter.getSelectedFilterName() }
            selectedFilter?.refresh()
            filterAdapter.notifyDataSetChanged()
            if (selectedFilter != null) {
                applyFilter(selectedFilter)
            }
        }
        binding.filterList.adapter = filterAdapter
        binding.filterList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        val filterList: ArrayList<Filter> = arrayListOf(
            RetroFilter(), DefaultFilter(),
            PocketFilter(), PrinterFilter(),
            ArcadeFilter(),
            PixelFilter(),
            VintageFilter(),
            NoirFilter()
        )

        filterAdapter.setFilters(filterList)
        // Index 1 is DefaultFilter, the same filter onCreate installs in the renderer.
        filterAdapter.setSelectedFilterName(filterList[1].getName())

        findViewById<Button>(R.id.selectFilter).setOnClickListener { showFilterPanel() }

        initPlaceholder()

        billingManager = BillingManager(this, "remove.watermark.picture")

        // Both the connect callback and the failure callback re-read pro status, so the UI ends in
        // a defined pro or non-pro state either way.
        lifecycleScope.launch {
            billingManager.connect(
                { _, _ -> refreshProStatus() },
                { refreshProStatus() }
            )
        }

        applySkin(skin = Skin.original)

        binding.skinButton?.setOnClickListener {
            // Cycles through the skins in declaration order. After the last one it wraps to index
            // 0.
            var index = Skin.values().indexOf(currentSkin) + 1
            if (index >= Skin.values().size) {
                index = 0
            }
            currentSkin = Skin.values()[index]
            applySkin(currentSkin)
        }

        fetchRemoteConfig()
        // Runs before layout, when the panel width may still be 0. In that case the slide has no
        // distance and the panel simply ends up GONE.
        hideSidePanel()
    }

    private fun fetchRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()

        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config)
        // fetch(0) skips the one-hour minimum interval for this call, so every launch asks the
        // server directly.
        remoteConfig.fetch(0)
            .addOnCompleteListener {
                if (it.isSuccessful) {

                    // The fetched values are activated before being read. The rating dialog is
                    // shown 3 s later, tied to the activity's lifecycle, so it is dropped if the
                    // activity is destroyed first.
                    remoteConfig.activate()
                    val force = remoteConfig.getBoolean("force_rate")
                    val sessions = remoteConfig.getLong("num_sessions_rate")
                    lifecycleScope.launch {
                        delay(3000)
                        RatingDialog.Builder()
                            .context(this@MainActivity)
                            .icon(R.mipmap.ic_launcher)
                            .sessions(sessions.toInt())
                            .forceShow(force)
                            .title(getString(R.string.hi_rate_the_app))
                            .onFeedback { feedback: String ->
                                FirebaseDatabase.getInstance().reference
                                    .child("/feedback").push().setValue(feedback)
                            }
                            .onClose { hideSystemUi() }
                            .build()
                            .show()
                    }
                }
            }
    }

    private fun hideSidePanel() {
        val animate = TranslateAnimation(
            0f,
            (-binding.filterPanel.width.toFloat()), // toXDelta
            0f,
            0f
        ) // toYDelta

        animate.duration = 300
        // fillAfter keeps the panel off-screen until onAnimationEnd sets it to GONE.
        animate.fillAfter = true
        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {}

            override fun onAnimationEnd(p0: Animation?) {
                binding.filterPanel.clearAnimation()
                binding.filterPanel.visibility = View.GONE
            }

            override fun onAnimationStart(p0: Animation?) {}

        })

        binding.filterPanel.startAnimation(animate)
    }

    private fun hideSystemUi() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        // Immersive flags are re-applied whenever focus returns (see onWindowFocusChanged) and
        // after the rating dialog closes, since dialogs bring the system bars back.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE
    }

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
                    billingManager.restorePurchases()
                }
            }
            .show()

        val bundle = Bundle()
        bundle.putCharSequence("gorpo", "button_pushed")
        analytics.logEvent("go_pro", bundle)

        // A reward clears the watermark only until the next share: startScreenshotActivity resets
        // mirrored to isProUser.
        watchAdButton.setOnClickListener {
            analytics.logEvent("removeMark", Bundle.EMPTY)
            rewardManager.showAd(this, object : RewardCallback {
                override fun onRewarded() {
                    mirrored = true
                    captureGLRender.setWatermarkEnabled(!mirrored)
                }
            }, false)
            dialog.dismiss()
        }

        buyButton.setOnClickListener {
            analytics.logEvent("yes_buy", Bundle.EMPTY)
            // Product details may not be loaded yet. Purchasing without them is not attempted, and
            // the user is asked to retry instead.
            if (billingManager.getProductDetails() != null) {
                billingManager.purchase(this)
            } else {
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Please try again")
                    .setPositiveButton(getString(android.R.string.yes)) { _, _ -> }
                    .show()
            }
            dialog.dismiss()
        }
    }

    private fun beginScreenshotCapture() {


        // Input stays disabled during the 1 s wait so a second capture cannot start. It is
        // re-enabled in startScreenshotActivity's finally block and again in onResume.
        binding.takingScreenshotAlert?.visibility = View.VISIBLE
        binding.cameraButton.isEnabled = false
        binding.retakeButton.isEnabled = false
        binding.galleryButton.isEnabled = false
        binding.selectButton.isEnabled = false


        val mainActivity = this@MainActivity

        // The 1000 ms delay gives the renderer time to finish writing outputFile before the share
        // screen reads it.
        mainHandler.postDelayed(Runnable {
            startScreenshotActivity(mainActivity)
        }, 1000)

    }

    private fun startScreenshotActivity(
        mainActivity: MainActivity
    ) {
        val shareIntent = Intent(mainActivity, ScreenshotActivity::class.java)
        try {

            // The authority string must match the FileProvider declared for this app, or
            // getUriForFile throws.
            val contentUri: Uri = FileProvider.getUriForFile(
                mainActivity,
                "com.bridetec.camboy",
                outputFile
            )
            shareIntent.putExtra(ScreenshotActivity.getUriKey(), contentUri)
            shareIntent.putExtra(ScreenshotActivity.getIsProKey(),
                !mirrored
            )
            shareIntent.putExtra(ScreenshotActivity.getTextWatermarkKey(), "Camboy Camera")
            shareIntent.putExtra(ScreenshotActivity.getWatermarkKey(), true)
            shareIntent.putExtra(
                ScreenshotActivity.getIsVideoKey(),
                isProUser
            )
            // Ends any one-off reward. Non-pro users get the watermark again on the next capture.
            mirrored = isProUser
            mainActivity.overridePendingTransition(
                android.R.anim.linear_interpolator,
                R.anim.screenshot_anim
            )
            mainActivity.startActivity(shareIntent)

        } catch (e: IOException) {
            Log.d(recordingTag, "IOException while trying to write file for sharing: " + e.localizedMessage)
        } finally {

            binding.takingScreenshotAlert?.visibility = View.GONE
            binding.cameraButton.isEnabled = true
            binding.retakeButton.isEnabled = true
            binding.galleryButton.isEnabled = true
            binding.selectButton.isEnabled = true
        }

    }

    /**
     * The pro check runs in lifecycleScope, so the UI and watermark updates below happen on the
     * main thread after it returns.
     */
    private fun refreshProStatus() {
        lifecycleScope.launch {
            val hasProPermission = billingManager.isPro()
            setProUser(hasProPermission)
            if (isProUser) {
                binding.goProButton?.visibility = View.GONE
                // Pro users are always watermark-free. Non-pro users lose any active reward here.
                mirrored = true
                captureGLRender.setWatermarkEnabled(false)
            } else {
                binding.goProButton?.visibility = View.VISIBLE
                mirrored = false
                captureGLRender.setWatermarkEnabled(true)
            }
        }
    }

    private fun openAbout() {
        val i = Intent(this, AboutActivity::class.java)
        startActivity(i)
    }

    private fun openImagePicker() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickImageRequestCode)
    }

    private fun showFilterPanel() {
        val animFilterPanel = binding.filterPanel
        // Slides in from the right by the screen frame's width. The panel becomes visible at the
        // start of the animation, not before.
        val animFilter = TranslateAnimation(
            binding.screenFrame.width.toFloat(),
            0F,
            0F,
            0F
        )

        animFilter.duration = 500
        animFilter.fillAfter = true

        animFilterPanel.startAnimation(animFilter)
        animFilter.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {}

            override fun onAnimationEnd(p0: Animation?) {
                animFilterPanel.clearAnimation()
            }

            override fun onAnimationStart(p0: Animation?) {
                animFilterPanel.visibility = View.VISIBLE
            }

        })

        // Re-registered on every open. Each call replaces the previous listener, so it never
        // stacks.
        binding.closeFilterPanel.setOnClickListener {
            hideSidePanel()
        }
    }

    private fun showNewVersionDialog() {
        AlertDialog.Builder(this)
        val builder = AlertDialog.Builder(this)
        val popupTitle: View = layoutInflater.inflate(R.layout.new_version_layout, null)
        popupTitle.findViewById<LinearLayoutCompat>(R.id.instaContainer).setOnClickListener {
            val url = "https://www.instagram.com/example_account/"
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        builder.setView(popupTitle)
        // The flag is saved on both confirm and dismiss, so the dialog appears once however it is
        // closed.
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
     * Only the first texture is stored and used to open the camera. Later textures still get the
     * frame listener.
     */
    override fun handleSetSurfaceTexture(surface: SurfaceTexture) {
        Log.d(recordingTag, "handleSetSurfaceTexture")
        if (surfaceTexture == null) {
            surfaceTexture = surface
            if (!PermissionUtils.hasCameraPermission(this)) {
                PermissionUtils.requestCameraPermission(this, false)
            } else {
                Log.w(recordingTag, "User has already allowed to use the camera")
                // A non-null pendingBitmap means a gallery image is on screen, so the camera stays
                // closed.
                if (pendingBitmap == null) {
                    surfaceTexture?.let { openCameraPreview(binding.gbView.width, binding.gbView.height, surfaceTexture = it) }
                }
            }
        }
        surface.setOnFrameAvailableListener(this)
        // Queued on the GL thread so the recording flag changes where the renderer reads it.
        binding.gbView.queueEvent { captureGLRender.setRecording(false) }
    }

    /**
     * May arrive off the main thread, hence runOnUiThread before touching views or starting
     * activities.
     */
    override fun onBitmapCaptured(bmp: Bitmap) {
        captureGLRender.setWatermarkEnabled(!isProUser)
        runOnUiThread { onBitmapReady(bmp) }
    }

    private fun initPlaceholder() {
    }

    override fun onStart() {
        super.onStart()

        // Anonymous sign-in is retried on every start. The result is only logged.
        mAuth.signInAnonymously()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Log.d(recordingTag, "signInAnonymously:success")
                    val user = mAuth.currentUser
                } else {
                    Log.w(recordingTag, "signInAnonymously:failure", task.exception)
                }
            }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Log.d(recordingTag, "onWindowFocusChanged")
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
        }
    }

    override fun onPause() {
        super.onPause()
        // Closing the camera and removing all handler callbacks stops the recording tick and any
        // pending share launch. The counter resets to 0.
        cameraHandler?.closeCamera()
        recordSeconds = 0
        mainHandler.removeCallbacksAndMessages(null)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onResume() {
        super.onResume()

        if (!PermissionUtils.hasCameraPermission(this)) {
            PermissionUtils.requestCameraPermission(this, false)
        } else {
            Log.w(recordingTag, "User has already allowed to use the camera")
            if (pendingBitmap == null){
                surfaceTexture?.let { openCameraPreview(binding.gbView.width, binding.gbView.height, surfaceTexture = it) }
            }
        }

        // Maps the display rotation to degrees. updateOrientation then buckets it: 90 stays 90,
        // 180 stays 180, 270 stays 270, and 0 stays 0.
        val rotation = windowManager.defaultDisplay.rotation
        val orientation = when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

        updateOrientation(orientation)

        val size = ScreenUtils.getScreenSize(GameboyCameraApplication.getInstance())
        // In portrait the preview is a square, 120 px narrower than the screen. For example, a
        // 1080 px wide screen gives 960x960.
        if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            val linearParams = LinearLayout.LayoutParams(
                size.width - 120,
                size.width - 120,0.0F)

            binding.gbView.layoutParams = linearParams

            binding.screenFrame.setPadding(10, 10, 10, 90)
        }

        val fullDisplay = ScreenUtils.getNavigationBarSize(this)
        binding.backgroundContainer?.setPadding(0,0,0,fullDisplay.y)

        // Frames are drawn only on request; onFrameAvailable asks for a render per camera frame.
        binding.gbView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        binding.gbView.onResume()

        // The video tip shows until the first long press records a video.
        if (!AppPreferences(this).isVideoTipShown())
            binding.videoTip?.visibility = View.VISIBLE
        else binding.videoTip?.visibility = View.GONE

        if (!AppPreferences(this).isNewVersionShown()){
           showNewVersionDialog()
        }

        binding.recIndicator?.visibility = View.GONE
        recordSeconds = 0

        // Restores the UI in case the activity was left while a share was pending.
        binding.takingScreenshotAlert?.visibility = View.GONE
        binding.cameraButton.isEnabled = true
        binding.retakeButton.isEnabled = true
        binding.galleryButton.isEnabled = true
        binding.selectButton.isEnabled = true

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onFrameAvailable(st: SurfaceTexture) {
        binding.gbView.requestRender()
    }

    private fun openCameraPreview(width: Int, height: Int, surfaceTexture: SurfaceTexture) {

        binding.gbView.mRenderer.clearImage()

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
                    Log.d(recordingTag, "Camera::onReady")

                    // Camera setup runs under the same lock as updateOrientation.
                    synchronized(orientationValue) {
                        captureGLRender.onCameraReady()
                        try {
                            // The preview size falls back to 0x0 when there is no handler or no
                            // preview size.
                            captureGLRender.setCameraSize(curImageWidth(), curImageHeight())
                        } catch (e: IOException) {
                            throw RuntimeException(e)
                        }
                    }

                    // Posted to the view so the filter is applied on the main thread.
                    // currentFilter was set in onCreate before any camera could open.
                    binding.gbView.post(Runnable {
                        applyFilter(currentFilter!!)
                    })
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {

                }

            }
        )

    }

    private fun curImageHeight(): Int = cameraHandler?.getPreviewSize()?.height ?: 0
    private fun curImageWidth(): Int = cameraHandler?.getPreviewSize()?.width ?: 0

    /**
     * Recording is capped at the app limit. Pro users get 25 extra seconds, so a limit of 10
     * becomes 35. When the cap is reached, recording stops and the share screen opens.
     */
    private fun onSecondPassed() {
        if (recording) {
            val extra = if (isProUser) 25 else 0
            if (recordSeconds < GameboyCameraApplication.getMaxRecordingSeconds() + extra) {
                recordSeconds++
                binding.recIndicator?.visibility = View.VISIBLE
                binding.recText?.text = "REC $recordSeconds"
                postAfterSecond(mainHandler, ::onSecondPassed)
            } else {
                binding.recIndicator?.visibility = View.GONE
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
        i: Int,
        strings: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(i, strings, grantResults)
        if (i == permissionRequestCode) {
            // Empty results, which happen when the request is interrupted, count as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(recordingTag, "Permisions GRANTED!")
                surfaceTexture?.let { openCameraPreview(binding.gbView.width, binding.gbView.height, surfaceTexture = it) }
            } else {
                Log.i(recordingTag, "Permisions DENIED")
            }
        }
    }

    private fun onBitmapReady(bmp: Bitmap) {
        saveBitmapForSharing(bmp)
        startActivity(FlutterActivity.createDefaultIntent(this))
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
                                // Keeping pendingBitmap set blocks the camera from reopening in
                                // onResume until Retake is pressed. The image is rotated by its
                                // stored orientation before display.
                                pendingBitmap = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
                                val orientation: Int = BitmapUtils.getOrientation(GameboyCameraApplication.getInstance(),data.data!!)
                                val bmp = BitmapUtils.rotate(pendingBitmap!!,orientation)
                                binding.gbView.mRenderer.setImage(bmp)
                                binding.gbView.requestRender()
                                cameraHandler?.closeCamera()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        // Cancelling the picker clears any displayed image but does not reopen the
                        // camera.
                        binding.gbView.mRenderer.clearImage()
                    }
                }
            }
        }
    }

    fun logFilterChanged(filter: Filter) {
        val analytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putCharSequence("filter", filter.getName())
        analytics.logEvent("change_filter", bundle)
    }

    fun applyFilter(filter: Filter) {

        // A new config panel is bound on every call. Its change listener re-applies this same
        // filter and redraws.
        val configPanel = FilterConfigPanel(binding.filterConfigContainer)
        configPanel.bind(filter)
        configPanel.setOnChangeListener {
            currentFilter = filter
            binding.gbView.mRenderer.setFilter(filter)
            binding.gbView.requestRender()
        }

        currentFilter = filter
        binding.gbView.mRenderer.setFilter(filter)
        binding.gbView.requestRender()
    }

    private fun onRetakeClicked() {
        cameraHandler?.reset()
        // Clearing pendingBitmap lets the camera preview open again.
        pendingBitmap = null

        restartCameraPreview()
    }

    private fun restartCameraPreview() {
        cameraHandler?.closeCamera()
        surfaceTexture?.let { openCameraPreview(binding.gbView.width, binding.gbView.height, surfaceTexture = it) }
    }

    private fun updateOrientation(orientation: Int) {

        Log.d("MAIN", "orientation changed $orientation")
        synchronized(orientationValue) {
            // Buckets a degree value into the nearest right angle. For example, 100 gives 90, 200
            // gives 180, 300 gives 270, and 20 gives 0.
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
     * Overwrites the same cache file on each capture. Returns null if writing fails.
     */
    private fun saveBitmapForSharing(
        bitmap: Bitmap
    ): Uri? {
        val mediaStorageDir = File(cacheDir, "images")
        try {
            mediaStorageDir.mkdirs()
            val resultFile = File(mediaStorageDir, "shared_image.png")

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
            Log.d(recordingTag, "IOException while trying to write file for sharing: " + e.localizedMessage)
        }
        return null
    }

    fun setProUser(proUser: Boolean) {
        this.proUser = proUser
    }

    /**
     * Only original and yellow change the UI. Any other skin leaves the current look as it is.
     */
    fun applySkin(skin: Skin) {
        when (skin) {
            Skin.original -> {
                binding.backgroundContainer?.background = AppCompatResources.getDrawable(this, R.mipmap.background_retro)
                binding.galleryButton.background = AppCompatResources.getDrawable(this,
                    R.drawable.button_capture_selector)
                binding.cameraButton.background = AppCompatResources.getDrawable(this, R.drawable.button_capture_selector)
                binding.retakeButton.background = AppCompatResources.getDrawable(this, R.drawable.button_select_selector)
                binding.selectButton.background = AppCompatResources.getDrawable(this, R.drawable.button_select_selector)
                binding.buttonsContainer.setImageDrawable(AppCompatResources.getDrawable(this, R.mipmap.buttons_container))
                binding.screenFrame.background = AppCompatResources.getDrawable(this, R.drawable.screen_frame)
                binding.colorLogo?.visibility = View.GONE
                // The original skin tilts the action buttons and their labels by -27 degrees. The
                // yellow skin sets them back to 0.
                binding.actionButtons.rotation = -27f
                binding.actionButtonLabels.rotation = -27f
            }
            Skin.yellow -> {
                binding.backgroundContainer?.background = AppCompatResources.getDrawable(this,
                    R.drawable.background_gb_color)
                binding.galleryButton.background = AppCompatResources.getDrawable(this,
                    R.drawable.button_capture_gbcolor_selector)
                binding.cameraButton.background = AppCompatResources.getDrawable(this,
                    R.drawable.button_capture_gbcolor_selector)
                binding.retakeButton.background = AppCompatResources.getDrawable(this,
                    R.drawable.button_select_gb_color_selector)
                binding.selectButton.background = AppCompatResources.getDrawable(this,
                    R.drawable.button_select_gb_color_selector)
                binding.screenFrame.background = AppCompatResources.getDrawable(this,
                    R.drawable.screen_frame_gbcolor)
                binding.buttonsContainer.setImageDrawable(null)
                binding.colorLogo?.visibility = View.VISIBLE
                binding.actionButtons.rotation = 0f
                binding.actionButtonLabels.rotation = 0f
            }
            else -> Unit

        }

    }

    /**
     * Callback used by FilterAdapter when a filter is tapped.
     */
    interface FilterClickListener {
        fun onFilterClicked(filter: Filter)
    }
}
