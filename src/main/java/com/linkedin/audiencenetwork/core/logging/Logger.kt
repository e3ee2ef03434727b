package com.linkedin.audiencenetwork.core.logging

/**
 * Logs the SDK's messages; each message is built only when it is logged.
 */
interface Logger {
    fun debug(tag: String, message: () -> String)

    /**
     * Null when there is no exception to attach.
     */
    fun warn(tag: String, message: () -> String, throwable: Throwable?)

    fun error(tag: String, message: () -> String, throwable: Throwable?)
}
