package com.zentevio.awaysmarter

/**
 * Keys of the analytics back-ends. The real keys are the maker's secret and are not in this
 * source; the back-ends are not reached without them.
 */
object APIKeys {
    const val SPLUNK_KEY = ""
    const val MIXPANEL_KEY = ""
    const val PUSH_KEY = ""
}
