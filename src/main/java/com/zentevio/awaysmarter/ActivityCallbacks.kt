package com.zentevio.awaysmarter

/**
 * What MainFragment asks of its host activity.
 */
interface ActivityCallbacks {
    fun obtainAccessToken()

    fun setHome()

    fun startLocationSettingsActivity()

    fun setEnabled(enabled: Boolean)

    /** true if location access is on, whether or not a fix has arrived */
    fun isLocationAccessible(): Boolean

    /** true once a location fix has arrived */
    fun hasLocation(): Boolean
}
