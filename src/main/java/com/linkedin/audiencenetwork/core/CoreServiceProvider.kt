package com.linkedin.audiencenetwork.core

import android.content.Context

/**
 * The start of the SDK's core: builds its [CoreComponent] once for the process.
 */
object CoreServiceProvider {
    @Volatile
    internal var component: CoreComponent? = null
        private set

    /**
     * Builds the core from [appContext] on the first call.
     */
    @Synchronized
    internal fun initialize(appContext: Context): CoreComponent =
        component ?: CoreComponent(appContext).also { component = it }
}
