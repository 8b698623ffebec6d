// Stand-in for Firebase Remote Config (not served by any registry here): there is no server, so
// a fetch brings nothing newer and the defaults from the app's XML resource are the active values.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = ConcurrentHashMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    /**
     * Reads `<defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>` from the
     * XML resource through the running application's resources.
     */
    fun setDefaultsAsync(xmlResId: Int): Task<Void?> = try {
        // Firebase reads the resource through its own app context. This stub takes the application
        // from ActivityThread instead, and gives a failed task when there is none.
        val context = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as Context
        val parsed = HashMap<String, String>()
        context.resources.getXml(xmlResId).use { parser ->
            var key: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "entry" -> key = null
                    "key" -> key = parser.nextText().trim()
                    "value" -> key?.let { parsed[it] = parser.nextText().trim() }
                }
            }
        }
        defaults.clear()
        defaults.putAll(parsed)
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** No server to ask: completes successfully without newer values. */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> = Tasks.forResult(null)

    /** Nothing was fetched, so the defaults stay the active values; the result tells nothing changed. */
    fun activate(): Task<Boolean> = Tasks.forResult(false)

    /** The active value as a number; 0 when the key is missing or not a number. */
    fun getLong(key: String): Long = defaults[key]?.toLongOrNull() ?: 0L

    /** The active value as a flag; false when the key is missing. */
    fun getBoolean(key: String): Boolean = defaults[key]?.lowercase()?.let { it in TRUE_VALUES } ?: false

    companion object {
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
