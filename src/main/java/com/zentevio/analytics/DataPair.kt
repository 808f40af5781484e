package com.zentevio.analytics

/**
 * One named value sent with an analytics event.
 */
data class DataPair(val key: String, val value: Any?)
