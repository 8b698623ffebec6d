/*
 * Checks and requests the camera permission for an Activity, optionally together with permission
 * to write external storage. hasCameraPermission only queries the current state.
 * requestCameraPermission either shows a toast when the system says a rationale is due, or opens
 * the system request dialog. The answer to that dialog arrives in the activity's
 * onRequestPermissionsResult, tagged with REQUEST_CODE.
 */
package app.image

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object CameraPermission {

    /**
     * Callers compare against this code in onRequestPermissionsResult to recognise the answer to
     * this request.
     */
    const val REQUEST_CODE = 9222

    /**
     * Only the camera permission is checked here, never storage.
     */
    fun hasCameraPermission(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun requestCameraPermission(
        activity: Activity,
        withStorage: Boolean
    ) {
        // A rationale is due: tell the user instead of asking again
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.CAMERA
            ) || (withStorage && ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ))
        ) {
            Toast.makeText(
                activity,
                "Camera permission is needed to run this application", Toast.LENGTH_LONG
            )
                .show()
        } else {
            // With withStorage set, both permissions are asked for in one dialog. The call returns
            // before the user answers.
            ActivityCompat.requestPermissions(
                activity,
                if (withStorage) arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) else arrayOf(Manifest.permission.CAMERA), REQUEST_CODE
            )
        }
    }
}
