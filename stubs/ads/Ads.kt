// Stand-in for the app's ad layer (its ad network is not served by any registry here): no ad is
// ever shown; a rewarded ad counts as watched and the ad gate lets the user through at once.
package ads

import android.app.Activity
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/** An ad unit id; constructing one registers it with AdsConfig. */
@Suppress("LeakingThis")
open class AdUnit(val id: String) {
    init {
        AdsConfig.getInstance().register(this)
    }
}

/** An ad unit with the id to use while testing ads and the id to use otherwise. */
class AdUnitPair(testId: String, id: String) : AdUnit(id)

class AdsConfig private constructor() {
    private val units = CopyOnWriteArrayList<AdUnit>()

    /** Read back, for inspection and tests: the ad units constructed so far. */
    val adUnits: List<AdUnit>
        get() = units.toList()

    internal fun register(unit: AdUnit) {
        units += unit
    }

    companion object {
        private val instance = AdsConfig()

        @JvmStatic
        fun getInstance(): AdsConfig = instance
    }
}

interface RewardCallback {
    fun onRewarded()
}

class RewardManager private constructor() {
    /** There is no ad network to load from; the next showAd rewards without an ad. */
    fun loadAd(activity: Activity, testAds: Boolean) {
        Log.d(TAG, "no ad network: nothing to load for ${activity.localClassName}")
    }

    /** No ad is shown: the reward counts as watched. */
    fun showAd(activity: Activity, callback: RewardCallback, testAds: Boolean) {
        callback.onRewarded()
    }

    companion object {
        private const val TAG = "RewardManager"
        private val instance = RewardManager()

        @JvmStatic
        fun getInstance(): RewardManager = instance
    }
}

interface AdGateCallback {
    fun restorePreview()
}

class AdGate private constructor() {
    /** No ad stands in the way: the preview is restored at once. */
    fun show(activity: Activity, callback: AdGateCallback) {
        callback.restorePreview()
    }

    companion object {
        private val instance = AdGate()

        @JvmStatic
        fun getInstance(): AdGate = instance
    }
}
