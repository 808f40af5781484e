package com.zentevio.analytics

import android.util.Log

/**
 * Analytics events. Its back-ends (the tracker that the app's tracker XML configures, Splunk,
 * Mixpanel, push) can't be reached here: each event is written to the log with its pairs, and
 * nothing is sent.
 */
class Analytics {
    fun track(event: String, vararg pairs: DataPair) {
        Log.i(TAG, "track: $event ${pairs.joinToString()}")
    }

    fun trackLowValue(event: String, vararg pairs: DataPair) {
        Log.i(TAG, "trackLowValue: $event ${pairs.joinToString()}")
    }

    fun setUserInfo(vararg pairs: DataPair) {
        Log.i(TAG, "setUserInfo: ${pairs.joinToString()}")
    }

    fun endSession() {
        Log.i(TAG, "endSession")
    }

    companion object {
        private const val TAG = "Analytics"
    }
}
