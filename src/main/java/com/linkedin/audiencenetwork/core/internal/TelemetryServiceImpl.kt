/*
 * Writes telemetry events at debug level. When asked to, it throttles them per event type by
 * remembering the timestamp of the last written event of each type. @Synchronized guards both the
 * map and the check against concurrent callers.
 */
package com.linkedin.audiencenetwork.core.internal

import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

/**
 * Writes telemetry events to the SDK's log.
 */
internal class TelemetryServiceImpl(
    @ModuleType("CORE_MODULE") private val logger: Logger
) : TelemetryService {
    private val lastReportedTimestamps: MutableMap<TelemetryEventType, Long> = mutableMapOf()

    @Synchronized
    override fun reportEvent(telemetryEvent: TelemetryEvent, throttle: Boolean) {
        val lastReportedTimestamp = lastReportedTimestamps[telemetryEvent.eventName]
        // An event is dropped only when throttling is on and the gap to the last written event of
        // its type is under 60 000 ms. E.g. last 1 000, new 2 000: a gap of 1 000, dropped. New 61
        // 000: exactly 60 000, written. Unthrottled events are always written and also reset the
        // stored time.
        if (throttle && lastReportedTimestamp != null &&
            telemetryEvent.timestamp - lastReportedTimestamp < THROTTLE_INTERVAL_MILLIS
        ) {
            logger.debug(TAG, { "Throttled ${telemetryEvent.eventName}" })
            return
        }
        lastReportedTimestamps[telemetryEvent.eventName] = telemetryEvent.timestamp
        with(telemetryEvent) {
            logger.debug(TAG, { "$eventName [$severity] at $timestamp: $message" })
        }
    }

    private companion object {
        private const val TAG = "TelemetryService"
        private const val THROTTLE_INTERVAL_MILLIS = 60_000L
    }
}
