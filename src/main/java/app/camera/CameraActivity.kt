package app.camera

import android.graphics.Bitmap
import android.graphics.SurfaceTexture

/**
 * Receives what the renderer reports through [CameraHandler]: the camera's surface texture, a
 * captured frame and render events.
 */
interface CameraActivity {
    fun handleSetSurfaceTexture(surface: SurfaceTexture)
    fun onBitmapCaptured(bmp: Bitmap)
    fun onRenderEvent(value: Int)
}
