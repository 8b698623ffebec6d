package util

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.util.Size

object ScreenUtils {

    /**
     * Size in pixels of the display area the app can use.
     */
    fun getScreenSize(context: Context): Size {
        val metrics = context.resources.displayMetrics
        // Pixel counts from the resources' display metrics.
        return Size(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * Size of the navigation bar, per axis: the real screen size minus the size the app can use.
     * A bar at the bottom gives (0, height); no bar gives (0, 0).
     */
    @Suppress("DEPRECATION")
    fun getNavigationBarSize(activity: Activity): Point {
        val display = activity.windowManager.defaultDisplay
        val usable = Point().also { display.getSize(it) }
        val real = Point().also { display.getRealSize(it) }
        // Each axis is clamped at zero, so it never goes negative. For example, real 1080x2400 and
        // usable 1080x2274 give (0, 126).
        return Point(maxOf(real.x - usable.x, 0), maxOf(real.y - usable.y, 0))
    }
}
