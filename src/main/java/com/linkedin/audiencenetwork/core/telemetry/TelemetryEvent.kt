package com.linkedin.audiencenetwork.core.telemetry

/**
 * An event reported by the SDK, e.g. the completion of a bidder token.
 */
data class TelemetryEvent(
    val eventName: TelemetryEventType,
    val severity: TelemetryEventSeverity,
    val timestamp: Long,
    val message: String
)
