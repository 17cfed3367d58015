/*
 * Reads and writes boolean flags in one private preferences file that every caller shares by key;
 * apply updates the in-memory value at once and saves it to disk in the background.
 */
package com.dorlerix.hiddeneye.utils

import android.content.Context

object SharedPrefs {
    const val UNINSTALL_PROTECTION = "UNINSTALL_PROTECTION"
    const val INTRO_COMPLETED = "INTRO_COMPLETED"

    private fun prefs(context: Context) = context.getSharedPreferences("hidden_eye_prefs", Context.MODE_PRIVATE)

    fun getBooleanPreference(context: Context, key: String, defaultValue: Boolean) =
        prefs(context).getBoolean(key, defaultValue)

    fun setBooleanPreference(context: Context, key: String, value: Boolean) =
        prefs(context).edit().putBoolean(key, value).apply()
}
