/*
 * Serializable header for a tracking event, in which only the timestamp has no default value.
 */
package com.linkedin.audiencenetwork.core.tracking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The timestamp is read and written under the serial name "time", and missing fields fall back to
 * their defaults.
 */
@Serializable
internal data class EventHeader(
    val memberId: Int = 0,
    val service: String = "",
    val guid: String = "",
    @SerialName("time") val timestampInMillis: Long,
    val server: String = ""
)
