/*
 * Gives the app one lazily built Analytics and a live network check that asks the
 * ConnectivityManager anew on each read.
 */
package com.zentevio.android

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager

import com.zentevio.analytics.Analytics

/**
 * Base application: holds the analytics and knows whether the network is up.
 */
open class ZentevioApplication(
    val trackerXml: Int, val splunkKey: String, val mixpanelKey: String, val pushKey: String
) : Application(), Logging {

    val analytics by lazy { Analytics() }

    val isInternetConnected: Boolean
        get() {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A null active network counts as not connected.
            return cm.activeNetworkInfo?.isConnected == true
        }
}
