/*
 * Application object that schedules and cancels a repeating half-hourly wakeup alarm, which starts
 * a background service to poll. It also holds process-wide flags and shared preference key names
 * used elsewhere. The alarm manager and pending intent are created lazily on first use, so
 * startBackgroundChecks and stopBackgroundChecks share the same PendingIntent instance.
 */
package com.zentevio.awaysmarter

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context

import com.zentevio.android.ZentevioApplication
import com.zentevio.android.Logging

class MyApplication : ZentevioApplication(R.xml.global_tracker, APIKeys.SPLUNK_KEY, APIKeys.MIXPANEL_KEY, APIKeys.PUSH_KEY) {

    public var wantNestUpdate = false

    /** Have we installed our geofence?
     */
    public var fenceInstalled = false

    /**
     * The alarm manager we use to remind us to check for changes
     */
    private val alarmManager: AlarmManager by lazy {
        getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    /**
     * Our intent to start the poll service
     */
    private val alarmPendingIntent: PendingIntent by lazy {
        val i = MyService.createIntent(this, MyService.ACTION_POLL_NEST)
        debug("Created $i")
        // This uses request code 2 and no flags; cancel can match the alarm set earlier because
        // both calls are given this one lazily built PendingIntent.
        PendingIntent.getService(this, 2, i, 0)
    }

    var gpsBasedStatus: HomeStatus = HomeStatus.UNKNOWN

    override fun onCreate() {
        super.onCreate()
        // Debug output is switched off after the base class has finished its setup.
        Logging.setShowDebug(false)
    }

    fun startBackgroundChecks() {
        val pollInterval = AlarmManager.INTERVAL_HALF_HOUR // Poll once per half hour

        debug("Starting background checks")
        // The trigger time is an absolute elapsed-realtime value, which is 30 minutes after boot.
        // Once the device has been up longer than that, the first poll is due at once, and later
        // polls come inexactly about every half hour.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, pollInterval, pollInterval, alarmPendingIntent)
    }

    fun stopBackgroundChecks() {
        debug("Stopping background checks")
        alarmManager.cancel(alarmPendingIntent)
    }

    companion object {
        val packageName = "com.zentevio.awaysmarter"

        /**
         * These keys carry the package name as a prefix; the two token keys below do not.
         */
        val HOME_LAT_PREF = packageName + ".home.lat"
        val HOME_LON_PREF = packageName + ".home.lon"
        val ENABLED_PREF = packageName + ".enabled"
        val NUM_SAVES_PREF = packageName + ".numSaves"
        val TOKEN_PREF = "token"
        val TOKEN_EXPIRE_PREF = "expiration"
    }
}
