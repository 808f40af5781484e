package com.zentevio.android

import android.app.Application

/**
 * Anything that can reach the running ZentevioApplication.
 */
interface ZentevioApplicationClient {
    fun getApplication(): Application

    val analytics
        get() = (getApplication() as ZentevioApplication).analytics
}
