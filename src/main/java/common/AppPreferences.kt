/*
 * Keeps two boolean flags in a private SharedPreferences file. Each flag reads false until it is
 * set, so a fresh install reports neither as shown.
 */
package common

import android.content.Context

/**
 * Flags the app remembers between launches, kept in the app's SharedPreferences.
 */
class AppPreferences(context: Context) {
    private val preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun isVideoTipShown(): Boolean = preferences.getBoolean(VIDEO_TIP_SHOWN, false)

    /**
     * apply() writes to disk in the background, but the new value is readable at once in this
     * process.
     */
    fun setVideoTipShown(shown: Boolean) = preferences.edit().putBoolean(VIDEO_TIP_SHOWN, shown).apply()

    fun isNewVersionShown(): Boolean = preferences.getBoolean(NEW_VERSION_SHOWN, false)

    fun setNewVersionShown(shown: Boolean) =
        preferences.edit().putBoolean(NEW_VERSION_SHOWN, shown).apply()

    private companion object {
        const val NAME = "app_preferences"
        const val VIDEO_TIP_SHOWN = "video_tip_shown"
        const val NEW_VERSION_SHOWN = "new_version_shown"
    }
}
