/*
 * Previews a captured photo or recorded video and lets the user save it, share it or, for photos,
 * remove a watermark after watching an ad. onCreate reads the media Uri and flags from the
 * launching intent. It then takes either the ImageView path, which decodes the photo and
 * optionally watermarks it, or the TextureView path, which uses a fixed video file in cache, and
 * finally wires the buttons. When isWatermarked is set, save and share build a new watermarked
 * JPEG in cache from mediaUri rather than reusing the displayed bitmap. Playback runs through a
 * PlaybackController that reports back through onPlaybackStopped, which clears the controller so
 * play can start again.
 */
package com.evnetix.screenshotactivity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.lifecycleScope
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import camera.PlayerCallbacks
import app.camera.VideoPlayer
import app.camera.VideoPlayer.PlaybackController
import app.camera.VideoPlayer.PlaybackListener
import app.image.BitmapHelper
import databinding.ScreenshotBinding
import save.SaveImageTask
import save.SaveVideoTask
import ads.AdsConfig
import ads.AdGateCallback
import ads.AdGate

class ScreenshotActivity : AppCompatActivity(), TextureView.SurfaceTextureListener, PlaybackListener {
    private val permissionRequestCode = 665
    private var isPro = false
    private var mediaUri: Uri? = null
    private var jpegQuality:Int = 90
    private var adsConfig:AdsConfig = AdsConfig.getInstance()
    private val TAG = ScreenshotActivity::class.java.simpleName
    private var isVideo: Boolean = false
    /**
     * True only when the intent asked for a watermark and the user is not pro.
     * ImageRestoreCallback clears it after an ad, and from then on save and share use the original
     * Uri.
     */
    private var isWatermarked = false
    /**
     * Assigned only on the video branch of onCreate, so reading it for a photo throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var videoFile: File
    private var isSurfaceAvailable: Boolean = false

    private lateinit var binding: ScreenshotBinding
    /**
     * Non-null from the moment clickPlayStop starts a run until onPlaybackStopped. clickPlayStop
     * uses it as a guard against starting a second player.
     */
    private var playbackController: PlaybackController? = null
    private var isPlaying = false
    private var exitPending: Boolean = false
    private var adGate: AdGate =  AdGate.getInstance()
    private var watermarkText: String = "Snapwave camera"
    private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this)


    /**
     * Adjusts the TextureView's transform matrix so that the video isn't stretched.
     *
     *
     * By default, the matrix is set to identity, meaning the video is scaled to fill the
     * view.  We need to center it within the view.
     *
     *
     * Should be called on UI thread.
     */
    private fun applyAspectTransform(
        videoWidth: Int, videoHeight: Int
    ) {
        // configure TextureView
        val textureView = findViewById<TextureView>(R.id.screenshot_movie_view)

        val viewWidth: Int = textureView?.width ?: 0
        val viewHeight: Int = textureView?.height ?: 0

        // Example: a 1920x1080 video in a 1080x1920 view gives newHeight = 1080*(1080/1920) = 607,
        // which is below 1920, so the width stays 1080 with offsets 0 and (1920-607)/2 = 656.
        var newHeight = (viewWidth * (videoHeight.toDouble() / videoWidth)).toInt()
        var newWidth = viewWidth
        // Here the scaled height would reach the view height, so the fit is by height instead.
        // Example: a 1080x1920 video in a 1080x1200 view gives newWidth = 1200/(1920/1080) = 675
        // and xoff = 202.
        if (viewHeight <= newHeight) {
            // limited by short height; restrict width
            newWidth = (viewHeight / (videoHeight.toDouble() / videoWidth)).toInt()
            newHeight = viewHeight
        }

        val xoff = (viewWidth - newWidth) / 2
        val yoff = (viewHeight - newHeight) / 2
        Log.v(
            "play", "video=" + videoWidth + "x" + videoHeight +
                    " view=" + viewWidth + "x" + viewHeight +
                    " newView=" + newWidth + "x" + newHeight +
                    " off=" + xoff + "," + yoff
        )

        val txform = Matrix()
        textureView?.getTransform(txform)
        // setScale overwrites what getTransform loaded. The factors are fractions of the view size
        // because TextureView content fills the view before transforming, and the translate is
        // applied after the scale so the offsets stay in view pixels.
        txform.setScale(newWidth / viewWidth.toFloat(), newHeight / viewHeight.toFloat())

        txform.postTranslate(xoff.toFloat(), yoff.toFloat())
        textureView?.setTransform(txform)
    }

    /**
     * Returns true only if WRITE_EXTERNAL_STORAGE is already granted. Otherwise it prompts, unless
     * a rationale should be shown, and returns false; a later grant arrives in
     * onRequestPermissionsResult, which reruns the save.
     */
    private fun ensureStoragePermission():Boolean{
        if((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    permissionRequestCode
                )

            }
            return  false
        }else{
            Log.i(TAG,"Already Permissions granted")
            return  true
        }
    }
    /**
     * Passed to AdGate.show. restorePreview reloads the unmarked image from mediaUri into the
     * ImageView, clears isWatermarked so later saves and shares use the original, and hides the ad
     * button.
     */
    inner class ImageRestoreCallback(private val activity: ScreenshotActivity): AdGateCallback{

            override fun restorePreview() {
                val bitmap =  MediaStore.Images.Media.getBitmap(
                    activity.application.contentResolver,
                    activity.getImageUri()
                )
                activity.findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmap)
                activity.isWatermarked = false
                activity.findViewById<Button?>(R.id.watch_ad_button)?.visibility = View.GONE

            }
        }
    @Suppress("DEPRECATION")
    private fun decodeBitmap(uri: Uri): Bitmap {
        // Below API 28 it uses the deprecated MediaStore loader, and from 28 it uses ImageDecoder,
        // whose result is immutable by default.
        val bitmap = if (Build.VERSION.SDK_INT < 28) {
            MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
        } else {
            val source = ImageDecoder.createSource(this.contentResolver, uri)
            ImageDecoder.decodeBitmap(source)
        }
        return bitmap
    }

    fun getImageUri(): Uri? {
        return mediaUri
    }

    /**
     * Does nothing when mediaUri is null. When the image is watermarked, the original is decoded
     * from its stream and a marked JPEG is written to cache, and that cache Uri is what gets
     * saved.
     */
    private fun saveImage() {
        this.mediaUri?.let {
            var savingUri: Uri? =  it
            if (isWatermarked) {
                application.contentResolver.let { resolver ->
                    resolver.openInputStream(it).use {stream->
                        val markedBitmap = BitmapFactory.decodeStream(stream)
                        savingUri = writeWatermarkedImage(markedBitmap,application.packageName)

                    }
                }
            }
            val permitted = ensureStoragePermission()
            // From API 33 the save goes ahead whatever ensureStoragePermission returned. Below
            // that, a refusal only shows a toast, and the retry comes from
            // onRequestPermissionsResult.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU){
                SaveImageTask(watermarkText,savingUri!!,application).execute()
            }else{
                if(permitted) {
                    SaveImageTask(watermarkText, savingUri!!, application).execute()
                }else{
                   Toast.makeText(this,"Please allow storage permission",Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    /**
     * Stops playback.
     *
     *
     * Call from UI thread only.
     */
    private fun stopPlayback() {
        playbackController?.requestStop()
    }

    /**
     * Updates the on-screen "play" icon image.
     *
     *
     * Call from UI thread only.
     */
    private fun updatePlayIcon() {
        // While playing, the pause icon is set but the button is hidden. When stopped, the play
        // icon is shown again.
        if (isPlaying) {
            findViewById<ImageView>(R.id.play_stop_button)?.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_baseline_pause_24))
            findViewById<ImageView>(R.id.play_stop_button)?.visibility = View.INVISIBLE
        } else {
            findViewById<ImageView>(R.id.play_stop_button)?.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_baseline_play_arrow_24))
            findViewById<ImageView>(R.id.play_stop_button)?.visibility = View.VISIBLE

        }
    }
    /**
     * onClick handler for "play"/"stop" button.
     */
    fun clickPlayStop(v: View?) {
        // Stopping only sends a request here. isPlaying and the controller are reset later, in
        // onPlaybackStopped.
        if (isPlaying) {
            Log.d(TAG, "stopping movie")

            stopPlayback()
        } else {
            // A leftover controller means a stop was requested but not yet reported, so a new
            // player is not started.
            if (playbackController != null) {
                Log.w(TAG, "movie already playing")
                return
            }

            Log.d(TAG, "starting movie")
            val callbacks = PlayerCallbacks()
            val st = findViewById<TextureView>(R.id.screenshot_movie_view)?.surfaceTexture
            val surface = Surface(st)


            val player: VideoPlayer
            // Any exception from the constructor ends the attempt, and the Surface built just
            // above is released so it is not leaked.
            try {
                player = VideoPlayer(videoFile, surface, callbacks)
            } catch (ioe: Exception) {
                Toast.makeText(this, "Unable to play movie", Toast.LENGTH_SHORT).show()
                surface.release()
                return
            }
            // The aspect transform uses the video's own size and is applied before playback
            // starts.
            applyAspectTransform(
                player.getVideoWidth(),
                player.getVideoHeight()
            )

            // The controller and isPlaying are set before execute, so the state is already
            // consistent when the stop callback arrives.
            playbackController = PlaybackController(player,this)
            isPlaying = true
            updatePlayIcon()

            playbackController!!.execute()
        }
    }

    /**
     * Called through the listener passed to PlaybackController. Clearing the controller lets the
     * next click build a fresh player.
     */
    override fun onPlaybackStopped() {
        Log.d(TAG, "playback stopped")
        isPlaying = false
        playbackController = null
        updatePlayIcon()
    }

    override fun onBackPressed() {
        if (!exitPending) {
            exitPending = true
            // The coroutine on lifecycleScope clears the flag through setExitPending and calls
            // finish(). super.onBackPressed is not called, so this is the only exit path.
            lifecycleScope.launch {
                    Log.i(TAG,"this will be called after 3 seconds")
                    setExitPending(false)
                    finish()
            }
            exitPending = false

        }
    }

    fun setExitPending(pending: Boolean){
        this.exitPending = pending
    }


    /**
     * The keys are exposed so callers build the launching intent with the same extra names that
     * onCreate reads.
     */
    companion object {
        private const val URI_KEY = "URI"
        private const val IS_VIDEO_KEY = "isVideo"
        private const val WATERMARK_KEY = "watermark"
        private const val TEXT_WATERMARK_KEY = "text_watermark"
        private const val IS_PRO_KEY = "isPro"

        fun uriKey(): String {
            return URI_KEY
        }

        fun watermarkKey(): String {
            return WATERMARK_KEY
        }

        fun textWatermarkKey(): String {
            return TEXT_WATERMARK_KEY
        }

        fun isVideoKey(): String {
            return IS_VIDEO_KEY
        }

        fun isProKey(): String {
            return IS_PRO_KEY
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screenshot)
        // Views are looked up with findViewById on the activity_screenshot layout set just above,
        // not through this binding.
        binding = ScreenshotBinding.inflate(layoutInflater)
        // From API 33 the typed overload is used, and older versions fall back to the deprecated
        // untyped call.
        mediaUri =   if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(URI_KEY, Uri::class.java)
          }else{
              @Suppress("DEPRECATION")
              intent.getParcelableExtra(URI_KEY)
          }
        isVideo = intent.getBooleanExtra(IS_VIDEO_KEY,false)
        watermarkText = intent.getStringExtra(TEXT_WATERMARK_KEY)?:"Snapwave camera"
        isPro = intent.getBooleanExtra(IS_PRO_KEY,false)
        // Pro media is never marked, so save and share use the original as well.
        isWatermarked = intent.getBooleanExtra(WATERMARK_KEY,false) && !isPro
        if(!isVideo) {
            if (mediaUri == null) {
                // A null Uri on the photo path is reported to Crashlytics, and the views are left
                // as laid out.
                FirebaseCrashlytics.getInstance().recordException(Exception("URI is null! "))
            } else {
                // The copy gives a mutable ARGB_8888 bitmap that watermark drawing can use, since
                // an ImageDecoder result is immutable.
                val bitmap = decodeBitmap(mediaUri!!).copy(Bitmap.Config.ARGB_8888, true)
                if (isWatermarked && !isPro) {

                    val markedBitmap = BitmapHelper.addWatermark(this,bitmap,watermarkText,"andina.ttf",1.5f)
                    findViewById<ImageView>(R.id.imageView)!!.setImageBitmap(markedBitmap)
                    bitmap.recycle()

                    findViewById<ImageView>(R.id.imageView)?.visibility= View.VISIBLE
                    findViewById<TextureView>(R.id.screenshot_movie_view)?.visibility= View.GONE
                    findViewById<FrameLayout>(R.id.play_frame)?.visibility= View.GONE
                    // The ad button gives the user a way to restore the unmarked image through
                    // ImageRestoreCallback.
                    findViewById<Button?>(R.id.watch_ad_button)?.visibility = if (isPro) View.GONE else View.VISIBLE

                } else {
                    findViewById<ImageView>(R.id.imageView)!!.setImageBitmap(bitmap)
                    findViewById<ImageView>(R.id.imageView)?.visibility= View.VISIBLE
                    findViewById<TextureView>(R.id.screenshot_movie_view)?.visibility= View.GONE
                    findViewById<FrameLayout>(R.id.play_frame)?.visibility= View.GONE
                    findViewById<Button?>(R.id.watch_ad_button)?.visibility = View.GONE

                }
            }
        }else{
            // The video is expected at cache/images/video_splash_cam.mp4, the folder
            // writeWatermarkedImage also uses. The file is not checked here, and any failure to
            // open it is handled in clickPlayStop's catch.
            val imagesFolder = File(cacheDir, "images")
            videoFile = File(imagesFolder, "video_splash_cam.mp4")
            findViewById<TextureView>(R.id.screenshot_movie_view)?.visibility= View.VISIBLE
            findViewById<ImageView>(R.id.imageView)?.visibility= View.GONE
            findViewById<Button?>(R.id.watch_ad_button)?.visibility = View.GONE
           //Show video
        }

        // The close button goes through the same back handling as the system back action.
        findViewById<ImageButton>(R.id.close_screenshots_button).setOnClickListener {
            onBackPressed()
        }


        findViewById<ImageView>(R.id.play_stop_button)?.setOnClickListener { clickPlayStop(it) }
        findViewById<Button>(R.id.watch_ad_button)?.setOnClickListener {
            adGate.show(this,ImageRestoreCallback(this))

        }

        findViewById<ImageButton?>(R.id.share_screenshots_button)?.setOnClickListener {

            val bundle = Bundle()
            analytics.logEvent("share_image", bundle)
            // shareVideo also logs its own share_video event, so a video share records two events.
            if(isVideo){
                shareVideo()
            }else {
                shareImage()
            }

        }
        findViewById<ImageButton?>(R.id.save_screenshots_button)?.setOnClickListener {
            val bundle = Bundle()
            analytics.logEvent("save_image", bundle)
            if(isVideo){
                saveVideo()
            }else{
                saveImage()
            }
        }


    }

    /**
     * Logs a save_video event in addition to the save_image event from the button, then hands the
     * cached file to SaveVideoTask.
     */
    private fun saveVideo() {

        val bundle = Bundle()

        FirebaseAnalytics.getInstance(this).logEvent("save_video", bundle)


        SaveVideoTask(videoFile,application).execute()
    }


    override fun onPause() {
        super.onPause()
        // The stop is requested and then waited for via waitForStop before onPause returns, so
        // playback does not keep running past pause.
        if(playbackController!=null) {
            stopPlayback()
            playbackController!!.waitForStop()
        }

    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is read. A grant retries whichever save matches the media type,
        // and a denial does nothing.
        if(grantResults.isNotEmpty()){
           val permissionGranted = grantResults[0]
            if(permissionGranted == PackageManager.PERMISSION_GRANTED){
                Log.d(TAG,"Permission: "+permissions[0]+ "was "+permissionGranted)

                if(isVideo){
                    saveVideo()
                }else{
                    saveImage()
                }
            }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        isSurfaceAvailable = true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // ignore
    }

    /**
     * Returning true tells TextureView to release the SurfaceTexture itself once it is destroyed.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // ignore
    }

    /**
     * Always writes to the same cache file, overwriting the previous one. The watermark is added
     * here, and the marked result, not the input, is compressed at quality 100. It returns a
     * FileProvider content Uri for the given authority, or null if an IOException occurs.
     */
    private fun writeWatermarkedImage(bitmap: Bitmap, authority: String): Uri? {
        var markedUri: Uri? = null
        val imagesFolder = File(cacheDir, "images")
        try {
            imagesFolder.mkdirs()
            val file = File(imagesFolder, "shared_image_withmark.jpg")
            val stream = FileOutputStream(file)
            BitmapHelper.addWatermark(this,bitmap,watermarkText,"andina.ttf",1.5f)
                .compress(Bitmap.CompressFormat.JPEG,100, stream)
            stream.flush()
            stream.close()
            markedUri = FileProvider.getUriForFile(this, authority, file)
        } catch (e: IOException) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.localizedMessage)
        }
        return markedUri
    }

    /**
     * Shares a freshly watermarked cache copy when isWatermarked is set, and the original mediaUri
     * otherwise.
     */
    fun shareImage() {

        var savingUri =  mediaUri
        if (isWatermarked) {
        val bitmap =
                MediaStore.Images.Media.getBitmap(
                    application.contentResolver,
                    mediaUri
                )


                savingUri =
                    writeWatermarkedImage(bitmap, application.packageName)
        }



            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_STREAM, savingUri)
            shareIntent.type = "image/*"
            startActivity(Intent.createChooser(shareIntent, "Share $watermarkText Image"))



    }

    fun shareVideo() {
        FirebaseAnalytics.getInstance(this).logEvent("share_video", Bundle())

        val contentUri: Uri?  = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(applicationContext, applicationContext.packageName,videoFile)
        } else {
            Uri.fromFile(videoFile)
        }
        ShareCompat.IntentBuilder.from(this)
            .setStream(contentUri)
            .setType("video/*")
            .setChooserTitle("Share video...")
            .setText("Shared $watermarkText Camera by Snapwave")
            .startChooser()


    }
}
