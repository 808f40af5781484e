package com.zentevio.android

import android.util.Log

/**
 * Log helpers for any class: each line is tagged with the class's name. Debug lines are written
 * only after setShowDebug(true).
 */
interface Logging {
    fun debug(msg: String) {
        if (showDebug)
            Log.d(javaClass.simpleName, msg)
    }

    fun warn(msg: String) {
        Log.w(javaClass.simpleName, msg)
    }

    fun error(msg: String) {
        Log.e(javaClass.simpleName, msg)
    }

    companion object {
        private var showDebug = false

        fun setShowDebug(show: Boolean) {
            showDebug = show
        }
    }
}
