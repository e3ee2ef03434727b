/*
 * Kinds of telemetry event; throttling keys its timestamps on these.
 */
package com.linkedin.audiencenetwork.core.telemetry

enum class TelemetryEventType {
    BIDDER_TOKEN_GENERATION_COMPLETE
}
