package com.zentevio.awaysmarter

/**
 * Do-nothing ActivityCallbacks, used until the real ones are available
 */
object PlaceholderCallbacks : ActivityCallbacks {
    override fun obtainAccessToken() {}

    override fun setHome() {}

    override fun startLocationSettingsActivity() {}

    override fun setEnabled(enabled: Boolean) {}

    /**
     * Returns false so callers treat location as unavailable until the real callbacks replace this
     * object.
     */
    override fun isLocationAccessible(): Boolean {
        return false;
    }

    override fun hasLocation(): Boolean {
        return false;
    }
}
