package com.linkedin.audiencenetwork.core.telemetry

/**
 * Reports the SDK's telemetry events.
 */
interface TelemetryService {
    /**
     * Reports [telemetryEvent]; with [throttle], an event of a type reported shortly before is dropped.
     */
    fun reportEvent(telemetryEvent: TelemetryEvent, throttle: Boolean)
}
