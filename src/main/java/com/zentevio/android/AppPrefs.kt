package com.zentevio.android

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * The app's shared preferences. They are opened on first read, so this may be built before its
 * context is attached.
 */
open class AppPrefs(private val c: Context) {

    val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(c) }

    fun setPrefs(edits: SharedPreferences.Editor.() -> Unit) {
        val editor = prefs.edit()
        editor.edits()
        editor.apply()
    }

    fun incPref(key: String) {
        setPrefs { putInt(key, prefs.getInt(key, 0) + 1) }
    }
}
