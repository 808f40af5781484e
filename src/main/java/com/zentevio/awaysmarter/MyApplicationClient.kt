/*
 * Lets any base-application client reach this app's application object through a cast.
 */
package com.zentevio.awaysmarter

import com.zentevio.android.ZentevioApplicationClient

interface MyApplicationClient : ZentevioApplicationClient {
    fun myApplication(): MyApplication = getApplication() as MyApplication
}
