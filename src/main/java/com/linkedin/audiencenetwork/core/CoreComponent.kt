/*
 * Builds the core's objects by hand and keeps one of each for the component's lifetime. It creates
 * one application context, one logger tagged "CORE_MODULE", three dispatchers and the system
 * ConnectivityManager, then feeds them with a fresh Mutex and a CapabilitiesHelper into
 * CoreServiceImpl. TelemetryServiceImpl shares the same logger. Properties initialize in
 * declaration order, so everything coreService takes must be declared above it. The accessors hand
 * back the same instances on every call.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import android.net.ConnectivityManager
import com.linkedin.audiencenetwork.core.internal.CoreServiceImpl
import com.linkedin.audiencenetwork.core.internal.LoggerImpl
import com.linkedin.audiencenetwork.core.internal.TelemetryServiceImpl
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex

/**
 * Creates the core's objects once and hands them on.
 */
internal class CoreComponent(context: Context) {
    /**
     * The application context is kept, not the passed one, so a passed Activity is not held by the
     * core.
     */
    private val appContext: Context = context.applicationContext
    private val logger: Logger = LoggerImpl("CORE_MODULE")
    private val defaultCoroutineContext: CoroutineContext = Dispatchers.Default
    private val ioCoroutineContext: CoroutineContext = Dispatchers.IO
    private val mainCoroutineContext: CoroutineContext = Dispatchers.Main
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Each component passes its own new Mutex, so two components never share that lock.
     */
    private val coreService: CoreService = CoreServiceImpl(
        appContext,
        logger,
        defaultCoroutineContext,
        ioCoroutineContext,
        mainCoroutineContext,
        Mutex(),
        connectivityManager,
        CapabilitiesHelper(appContext)
    )
    private val telemetryService: TelemetryService = TelemetryServiceImpl(logger)

    fun coreService(): CoreService = coreService

    fun telemetryService(): TelemetryService = telemetryService
}
