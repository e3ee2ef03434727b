package com.linkedin.audiencenetwork.core

import android.net.ConnectivityManager.NetworkCallback

/**
 * The core service of the SDK: its initialization, shared network and app component callbacks,
 * the bidder token and the shutdown.
 */
interface CoreService {
    /**
     * Initializes the core service once; [complete] gets whether it is initialized, on the main thread.
     */
    fun initialize(complete: (Boolean) -> Unit)

    fun isInitialized(): Boolean

    /**
     * Runs [callback] when the app's UI is hidden.
     */
    fun addAppComponentCallback(callback: () -> Unit)

    /**
     * CoreServiceTest expects every added callback to share one registration with
     * ConnectivityManager.
     */
    fun addNetworkCallback(callback: NetworkCallback)

    fun removeNetworkCallback(callback: NetworkCallback)

    /**
     * @return String The Base64 encoded bidder token.
     */
    suspend fun fetchBidderToken(): String

    /**
     * CoreServiceTest expects this to uninitialize the service and unregister both kinds of
     * callback.
     */
    fun shutdown()
}
