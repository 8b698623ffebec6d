// Stand-in for Firebase Analytics (not served by any registry here): events are written to the
// device log (tag "FirebaseAnalytics") instead of being sent anywhere.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    @Suppress("DEPRECATION")
    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString { "$it=${params.get(it)}" } ?: ""
        Log.i(TAG, "event $name {$values}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        /** The context is not touched: callers may pass an activity that is still being built. */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
