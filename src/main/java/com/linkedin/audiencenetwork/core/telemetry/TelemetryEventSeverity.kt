/*
 * Severity of a telemetry event; INFO is its only level.
 */
package com.linkedin.audiencenetwork.core.telemetry

enum class TelemetryEventSeverity {
    INFO
}
