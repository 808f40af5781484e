package com.zentevio.awaysmarter

/**
 * Where the geofence says the user is.
 */
enum class HomeStatus {
    HOME, AWAY, UNKNOWN
}
