/*
 * Hosts MainFragment and carries out what it asks: GPS updates run only between onResume and
 * onPause, each fix is kept in memory and redraws the fragment, and sign-in, home and enable
 * choices go into prefs before the fragment updates its views.
 */
package com.zentevio.awaysmarter

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.FragmentActivity

import com.nestapi.lib.API.NestAPI

/**
 * The launcher activity: shows MainFragment and does what its buttons ask.
 */
class MainActivity : FragmentActivity(), ActivityCallbacks, LocationListener {

    val prefs by lazy { MyPrefs(this) }

    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    /** The last fix from the GPS provider, null until one arrives */
    private var location: Location? = null

    private val fragment
        get() = supportFragmentManager.findFragmentById(R.id.main_fragment) as MainFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    override fun onResume() {
        super.onResume()
        // Asks for GPS fixes at least 1000 ms apart with no minimum distance, so a fix can arrive
        // without the device moving.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
    }

    override fun onPause() {
        // Stops GPS updates so fixes are received only while the activity is in the foreground.
        locationManager.removeUpdates(this)
        super.onPause()
    }

    override fun onLocationChanged(l: Location) {
        location = l
        fragment.updateViews()
    }

    /** The Nest sign-in runs through the stand-in in stubs/ */
    override fun obtainAccessToken() {
        prefs.saveAuthToken(NestAPI.getInstance().signIn())
        fragment.updateViews()
    }

    override fun setHome() {
        // Without a fix nothing is stored and the views are left as they are.
        val l = location ?: return
        prefs.setPrefs {
            // Coordinates are narrowed to Float; 51.5 and -0.125 stay exact, but most values keep
            // only about seven significant digits.
            putFloat(MyApplication.HOME_LAT_PREF, l.latitude.toFloat())
            putFloat(MyApplication.HOME_LON_PREF, l.longitude.toFloat())
        }
        fragment.updateViews()
    }

    override fun startLocationSettingsActivity() {
        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    override fun setEnabled(enabled: Boolean) {
        prefs.setPrefs { putBoolean(MyApplication.ENABLED_PREF, enabled) }
        startService(MyService.createIntent(this, MyService.ACTION_ENABLE_CHANGED))
        fragment.updateViews()
    }

    override fun isLocationAccessible(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun hasLocation(): Boolean {
        return location != null
    }
}
