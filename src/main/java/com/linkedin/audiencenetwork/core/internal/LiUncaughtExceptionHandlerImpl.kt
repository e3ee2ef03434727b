/*
 * Logs each reported error at error level with its throwable, then rethrows it only when the app's
 * FLAG_DEBUGGABLE bit is set.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context
import android.content.pm.ApplicationInfo
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger

/**
 * Reports non-fatal errors to the SDK's log, and throws them when the app is debuggable.
 */
internal class LiUncaughtExceptionHandlerImpl(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger
) : LiUncaughtExceptionHandler {
    override fun reportNonFatalAndThrowInDebug(tag: String, throwable: Throwable) {
        logger.error(tag, { "Non-fatal error: $throwable" }, throwable)
        // The flags are read on every call, so setting the bit at runtime changes the behaviour
        // from then on.
        if (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            throw throwable
        }
    }
}
