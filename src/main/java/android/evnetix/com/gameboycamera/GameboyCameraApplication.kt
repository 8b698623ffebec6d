/*
 * Application class that publishes itself through a static companion field and, at startup, pulls
 * remote configuration to update the maximum video length. The companion field is set in the
 * instance initializer, which runs before onCreate, so other code can reach the application once
 * the process has created it. onCreate calls fetchRemoteConfig, which applies fetch settings and
 * in-app defaults, fetches, activates and only then reads the value. It also subscribes this
 * install to the messaging topic "news".
 */
package android.evnetix.com.gameboycamera

import ads.AdUnit
import ads.AdUnitPair
import android.app.Application
import com.bridetec.camboy.R
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class GameboyCameraApplication: Application() {

    companion object{
        /**
         * lateinit, so reading it before the initializer below has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var application: Application

        /**
         * Seconds; stays 5 until a fetch and activation both succeed, and only this class can
         * write it.
         */
        var maxVideoSeconds = 5L
            private set
    }

    init{
        application = this
        AdUnit("ca-app-pub-0000000000000000/0000000000")
        AdUnitPair("ca-app-pub-3940256099942544/5224354917", "ca-app-pub-0000000000000000/0000000000")
    }

    private fun fetchRemoteConfig(){
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600L)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)

        remoteConfig.setDefaultsAsync(R.xml.remote_config)
        // fetch(0) sets a minimum interval of zero for this call, so it does not wait for the
        // 3600-second interval configured above.
        remoteConfig.fetch(0).addOnCompleteListener {
            if(it.isSuccessful){
                // Only reached on success, so a failed fetch keeps the previous value. The value is
                // read once activating the fetched ones is done.
                remoteConfig.activate().addOnCompleteListener {
                    maxVideoSeconds = remoteConfig.getLong("max_time_video_seconds")
                }
            }

        }

        Firebase.messaging.subscribeToTopic("news").addOnCompleteListener {
        }

    }

    override fun onCreate() {
        super.onCreate()

        fetchRemoteConfig()

    }
}
