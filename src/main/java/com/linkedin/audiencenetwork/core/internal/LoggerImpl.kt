/*
 * Maps Logger onto android.util.Log: the module type is the Log tag and the caller's tag prefixes
 * the message, e.g. "FileStorage: Non-fatal error ...".
 */
package com.linkedin.audiencenetwork.core.internal

import android.util.Log
import com.linkedin.audiencenetwork.core.logging.Logger

/**
 * Writes to Android's log under the tag of the module, e.g. "CORE_MODULE".
 */
internal class LoggerImpl(private val moduleType: String) : Logger {
    /**
     * The message lambda is invoked on every call, whatever log level is enabled.
     */
    override fun debug(tag: String, message: () -> String) {
        Log.d(moduleType, "$tag: ${message()}")
    }

    override fun warn(tag: String, message: () -> String, throwable: Throwable?) {
        Log.w(moduleType, "$tag: ${message()}", throwable)
    }

    override fun error(tag: String, message: () -> String, throwable: Throwable?) {
        Log.e(moduleType, "$tag: ${message()}", throwable)
    }
}
