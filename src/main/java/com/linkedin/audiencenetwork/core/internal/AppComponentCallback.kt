/*
 * Adapts ComponentCallbacks2 to a plain callback. Of all trim-memory levels, only
 * TRIM_MEMORY_UI_HIDDEN triggers it; configuration changes and low-memory calls are ignored.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [callback] on the default coroutine context when the app's UI is hidden.
 */
internal class AppComponentCallback(
    private val callback: () -> Unit,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext
) : ComponentCallbacks2 {
    override fun onTrimMemory(level: Int) {
        // This is an exact match, so a call with, e.g., TRIM_MEMORY_BACKGROUND does nothing.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            logger.debug(TAG, { "App UI hidden" })
            // A new scope is made per event, so onTrimMemory returns at once and the callback runs
            // on the default context; the scope is not kept anywhere.
            CoroutineScope(defaultCoroutineContext).launch { callback() }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) = Unit

    @Deprecated("Deprecated in Android")
    override fun onLowMemory() = Unit

    private companion object {
        private const val TAG = "AppComponentCallback"
    }
}
