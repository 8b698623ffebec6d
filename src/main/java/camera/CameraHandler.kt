package camera

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Opens the back camera and streams its preview into a SurfaceTexture. Camera callbacks arrive on
 * the main looper. The chosen camera and preview size are kept until [reset].
 */
class CameraHandler(activity: Activity) {

    private val tag = CameraHandler::class.java.simpleName
    private val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val handler = Handler(Looper.getMainLooper())
    private var cameraId: String? = null
    private var previewSize: Size? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * The open request still wanted; a device that opens after [closeCamera] is closed at once.
     */
    private var pendingOpen: CameraDevice.StateCallback? = null

    fun getPreviewSize(): Size? = previewSize

    /**
     * The caller checks the camera permission first. Any camera already open is closed. The
     * callback gets the session's calls; onReady reaches it once per session, when the preview
     * request is running.
     */
    @SuppressLint("MissingPermission")
    fun openCamera(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int,
        callback: CameraCaptureSession.StateCallback
    ) {
        closeCamera()
        val id = cameraId ?: chooseCamera()
        if (id == null) {
            Log.w(tag, "No camera on this device")
            return
        }
        cameraId = id
        val size = previewSize ?: choosePreviewSize(id, width, height)
        previewSize = size
        surfaceTexture.setDefaultBufferSize(size.width, size.height)
        val request = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                if (pendingOpen !== this) {
                    camera.close()
                    return
                }
                pendingOpen = null
                cameraDevice = camera
                startPreview(camera, Surface(surfaceTexture), callback)
            }

            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
                if (cameraDevice == camera) cameraDevice = null
            }

            override fun onError(camera: CameraDevice, error: Int) {
                Log.e(tag, "Camera $id error $error")
                onDisconnected(camera)
            }
        }
        pendingOpen = request
        cameraManager.openCamera(id, request, handler)
    }

    fun closeCamera() {
        pendingOpen = null
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
    }

    /**
     * Closes the camera and forgets its id and preview size, so the next open chooses again.
     */
    fun reset() {
        closeCamera()
        cameraId = null
        previewSize = null
    }

    private fun startPreview(camera: CameraDevice, surface: Surface, callback: CameraCaptureSession.StateCallback) {
        camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
            private var ready = false

            override fun onConfigured(session: CameraCaptureSession) {
                // The camera was closed while the session was being configured.
                if (cameraDevice !== camera) return
                captureSession = session
                val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                request.addTarget(surface)
                session.setRepeatingRequest(request.build(), null, handler)
                callback.onConfigured(session)
                onReady(session)
            }

            override fun onReady(session: CameraCaptureSession) {
                if (!ready) {
                    ready = true
                    callback.onReady(session)
                }
            }

            override fun onActive(session: CameraCaptureSession) = callback.onActive(session)

            override fun onCaptureQueueEmpty(session: CameraCaptureSession) = callback.onCaptureQueueEmpty(session)

            override fun onSurfacePrepared(session: CameraCaptureSession, surface: Surface) =
                callback.onSurfacePrepared(session, surface)

            override fun onConfigureFailed(session: CameraCaptureSession) = callback.onConfigureFailed(session)

            override fun onClosed(session: CameraCaptureSession) {
                if (captureSession == session) captureSession = null
                callback.onClosed(session)
            }
        }, handler)
    }

    private fun chooseCamera(): String? {
        val ids = cameraManager.cameraIdList
        return ids.firstOrNull {
            cameraManager.getCameraCharacteristics(it)
                .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: ids.firstOrNull()
    }

    /**
     * The SurfaceTexture size nearest the requested one, long side to long side: a 960x960 request
     * picks 960x720 over 1280x960. Without a size list the requested size itself is used.
     */
    private fun choosePreviewSize(id: String, width: Int, height: Int): Size {
        val sizes = cameraManager.getCameraCharacteristics(id)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(SurfaceTexture::class.java)
        return sizes?.minByOrNull {
            abs(max(it.width, it.height) - max(width, height)) + abs(min(it.width, it.height) - min(width, height))
        } ?: Size(width, height)
    }
}
