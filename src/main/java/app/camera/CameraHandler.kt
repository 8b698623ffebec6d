/*
 * Delivers messages posted to this Handler to a CameraActivity on the thread whose looper the
 * handler was created with. It picks the activity callback from the message's what code and casts
 * obj to the type that callback takes. The activity is held only weakly, so once it has been
 * collected, incoming messages are logged and dropped.
 */
package app.camera

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Message
import android.util.Log
import java.lang.ref.WeakReference

/**
 * Forwards messages carrying a surface texture, a bitmap or an int to a weakly held [CameraActivity].
 */
class CameraHandler(activity: CameraActivity) : Handler() {

    private val tag = CameraHandler::class.java.canonicalName
    private val activityRef: WeakReference<CameraActivity> =
        WeakReference(activity)

    override fun handleMessage(inputMessage: Message) {
        val what: Int = inputMessage.what

        Log.d(tag, "CameraHandler [$this]: what=$what")
        val activity: CameraActivity? = activityRef.get()
        if (activity == null) {
            Log.w(tag, "CameraHandler.handleMessage: activity is null")
            return
        }

        // Codes 0, 1 and 2 select the three callbacks. Any other code, or an obj that does not
        // cast to the expected type, throws.
        when (what) {
            MSG_SURFACE_TEXTURE -> activity.handleSetSurfaceTexture(inputMessage.obj as SurfaceTexture)
            MSG_BITMAP -> activity.onBitmapCaptured(inputMessage.obj as Bitmap)
            MSG_INT -> activity.onRenderEvent(inputMessage.obj as Int)
            else -> throw RuntimeException("unknown msg $what")
        }
    }

    companion object {

        val MSG_SURFACE_TEXTURE = 0
        val MSG_BITMAP = 1
        val MSG_INT = 2
    }
}
