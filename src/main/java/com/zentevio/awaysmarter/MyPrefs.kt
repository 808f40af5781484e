/*
 * Gives typed access to the app's stored settings: a home location, an enabled flag, a save
 * counter and an access token with its expiry. All of these are read from and written to the
 * preferences held by the base class, under key names defined in the application's companion
 * object.
 */
package com.zentevio.awaysmarter

import android.content.Context

import com.zentevio.android.AppPrefs
import com.nestapi.lib.API.AccessToken

class MyPrefs(c: Context) : AppPrefs(c) {

    // our prefs
    val prefLatitude: Float
        get() = prefs.getFloat(MyApplication.HOME_LAT_PREF, Float.MIN_VALUE)

    val prefLongitude: Float
        get() = prefs.getFloat(MyApplication.HOME_LON_PREF, Float.MIN_VALUE)

    val prefEnabled: Boolean
        get() = prefs.getBoolean(MyApplication.ENABLED_PREF, false)

    val prefNumSaves: Int
        get() = prefs.getInt(MyApplication.NUM_SAVES_PREF, 0)

    fun incPrefNumSaves() {
        incPref(MyApplication.NUM_SAVES_PREF)
    }

    val isPrefLocationValid: Boolean
        get() {
            // Only longitude is checked. Float.MIN_VALUE is the default for a key that was never
            // stored, so any saved longitude, including 0, counts as valid.
            return prefs.getFloat(MyApplication.HOME_LON_PREF, Float.MIN_VALUE) != Float.MIN_VALUE
        }

    /**
     * loads/saves auth token info
     */
    fun saveAuthToken(tokenIn: AccessToken?) {
        // A null token is stored as placeholder text with an expiry of -1; loadAuthToken then
        // returns null because of its -1 check.
        val token = tokenIn ?: AccessToken("invalid", -1)

        setPrefs {
            putString(MyApplication.TOKEN_PREF, token.token)
            putLong(MyApplication.TOKEN_EXPIRE_PREF, token.expiresIn)
        }
    }

    fun loadAuthToken(): AccessToken? {
        val token = prefs.getString(MyApplication.TOKEN_PREF, null)

        val expirationDate = prefs.getLong(MyApplication.TOKEN_EXPIRE_PREF, -1)

        // A token is rebuilt only when both a token string and an expiry other than -1 are stored.
        return if (token != null && expirationDate != -1L)
            AccessToken.Builder().setToken(token).setExpiresIn(expirationDate).build()
        else
            null
    }
}
