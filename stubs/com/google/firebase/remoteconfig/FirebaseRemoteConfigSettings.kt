// Stand-in for Firebase Remote Config settings (not served by any registry here). Without a server
// there is no fetch to pace, so the interval is checked and not kept.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        fun setMinimumFetchIntervalInSeconds(seconds: Long): Builder = apply {
            require(seconds >= 0) { "Minimum fetch interval must not be negative: $seconds" }
        }

        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings()
    }
}
