package com.linkedin.audiencenetwork.core.internal

import android.content.Context

/**
 * Reads the SDK's own state from its SharedPreferences.
 */
internal object ServiceUtils {
    internal const val PREFERENCES_NAME = "com.linkedin.audiencenetwork.core"
    /**
     * A missing key reads as false, so a first start initializes normally.
     */
    internal const val KEY_INITIALIZED_FOR_SHUTDOWN = "initialized_for_shutdown"

    /**
     * @return `true` if the SDK is initialized only to be shut down.
     */
    fun isInitializedForShutdown(appContext: Context): Boolean =
        appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_INITIALIZED_FOR_SHUTDOWN, false)
}
