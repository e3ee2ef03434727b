/*
 * Round-trips an EventHeader with defaults encoded. timestampInMillis serializes under the JSON
 * name "time", other fields keep their defaults in declared order, and decoding gives an equal
 * header.
 */
package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.core.tracking.EventHeader
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class EventHeaderTest {
    @Test
    fun writesTheTimestampAsTimeWithDefaultsAndReadsBack() {
        val json = Json { encodeDefaults = true }
        val header = EventHeader(timestampInMillis = 42L)

        val encoded = json.encodeToString(EventHeader.serializer(), header)
        assertEquals("""{"memberId":0,"service":"","guid":"","time":42,"server":""}""", encoded)
        assertEquals(header, json.decodeFromString(EventHeader.serializer(), encoded))
    }
}
