package com.linkedin.audiencenetwork.core.exceptionhandler

/**
 * Handles the SDK's errors.
 */
interface LiUncaughtExceptionHandler {
    /**
     * Reports [throwable] as non-fatal, and throws it in debug builds.
     */
    fun reportNonFatalAndThrowInDebug(tag: String, throwable: Throwable)
}
