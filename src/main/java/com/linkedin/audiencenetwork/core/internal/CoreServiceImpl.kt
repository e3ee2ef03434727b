/*
 * Runs the SDK's core service: one-time initialization, relaying platform network events to
 * registered listeners, app component callbacks, and bidder token fetching. Initialization and
 * shutdown run as coroutines on the default context and are serialized by the injected mutex, and
 * initialize reports its result on the main context. One platform NetworkCallback is created
 * lazily and forwards each event to every listener in a synchronized set. It is registered during
 * initialize or when the first listener is added, and unregistered when the last listener is
 * removed or on shutdown. Registration tries the default-network callback first and falls back to
 * a Wi-Fi-only request.
 */
package com.linkedin.audiencenetwork.core.internal

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.internal.data.BidderTokenProvider
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType

import java.util.Collections

import javax.inject.Inject

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * All collaborators, including the three coroutine contexts and the shared mutex, are injected, so
 * threading and locking are decided by the caller's graph rather than by this class.
 */
internal class CoreServiceImpl @Inject constructor(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    private val connectivityManager: ConnectivityManager,
    private val capabilitiesHelper: CapabilitiesHelper
) : CoreService {
    /**
     * Volatile so isInitialized, which reads without the mutex, sees writes made inside the locked
     * coroutines of initialize and shutdown.
     */
    @Volatile
    private var isCoreServiceInitialized: Boolean = false
    /**
     * Listeners are added and removed from callers' threads while events are dispatched on the
     * connectivity thread. A synchronized set guards single calls, and each dispatch loop also
     * locks the set because iteration is not covered by that wrapper.
     */
    private val networkCallbackUsers: MutableSet<NetworkCallback> =
        Collections.synchronizedSet(mutableSetOf())
    /**
     * Non-null once registerNetworkCallback has built the platform callback. Only
     * unregisterNetworkCallback sets it back to null, and registerNetworkCallback returns early
     * while it is non-null, so at most one instance exists.
     */
    private var networkCallback: NetworkCallback? = null
    /**
     * Holds only the most recent wrapper, and shutdown unregisters whatever this field references.
     */
    private var appComponentCallback: AppComponentCallback? = null

    /**
     * Returns at once. The completion lambda runs later on the main context and receives
     * isCoreServiceInitialized, which is true after either branch.
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        logger.debug(TAG, { "initialize called" })
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug(TAG, { "Initializing core service" })
            // Holding the lock means a concurrent initialize sees the flag already set, and a
            // shutdown cannot interleave with setup.
            mutex.withLock {
                if (isCoreServiceInitialized) {
                    logger.debug(TAG, { "Core service already initialized" })
                } else {
                    var subMessage = ""
                    // When the context is marked as initialized for shutdown, network registration
                    // is skipped, but the service is still flagged as initialized.
                    if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        subMessage = "for_shutdown"
                    } else {
                        registerNetworkCallback()
                    }
                    isCoreServiceInitialized = true
                    logger.debug(TAG, { "Core service initialized $subMessage: $isCoreServiceInitialized" })
                }
                // complete is invoked while the mutex is still held, so a pending shutdown waits
                // until the callback returns.
                withContext(mainCoroutineContext) {
                    complete.invoke(isCoreServiceInitialized)
                }
            }
        }
    }

    override fun isInitialized(): Boolean = isCoreServiceInitialized

    override fun addAppComponentCallback(callback: () -> Unit) {
        // Wraps the lambda with the logger and default context, then registers it on the
        // application context rather than the given context.
        appComponentCallback = AppComponentCallback(callback, logger, defaultCoroutineContext)
        appContext.applicationContext.registerComponentCallbacks(appComponentCallback)
    }

    override fun addNetworkCallback(callback: NetworkCallback) {
        logger.debug(TAG, { "Adding network callback: $callback" })
        networkCallbackUsers.add(callback)
        // A size of exactly one after the add means this is the first listener. For example,
        // adding A to an empty set gives size 1 and registers. Adding B gives size 2, which does
        // nothing, and adding A again leaves the size at 2.
        if (networkCallbackUsers.size == 1) {
            registerNetworkCallback()
        }
    }

    override fun removeNetworkCallback(callback: NetworkCallback) {
        logger.debug(TAG, { "Removing network callback: $callback" })
        networkCallbackUsers.remove(callback)
        // Removing the last listener unregisters the platform callback. Removing an unknown
        // callback from an empty set also reaches this branch, and unregisterNetworkCallback does
        // nothing when no callback is held.
        if (networkCallbackUsers.isEmpty()) {
            unregisterNetworkCallback()
        }
    }

    /**
     * Each call builds a new BidderTokenProvider on the IO context. Telemetry is reported through
     * CoreServiceProvider.component with throttling, and it is skipped when the component is null.
     */
    override suspend fun fetchBidderToken(): String {
        return withContext(ioCoroutineContext) {
            val bidderTokenProvider =
                BidderTokenProvider(logger, appContext, ioCoroutineContext)
            val encodedBidderToken = bidderTokenProvider.fetchBase64EncodedBidderToken()

            // Emit success telemetry
            CoreServiceProvider.component?.telemetryService()?.reportEvent(
                telemetryEvent = TelemetryEvent(
                    eventName = TelemetryEventType.BIDDER_TOKEN_GENERATION_COMPLETE,
                    severity = TelemetryEventSeverity.INFO,
                    timestamp = System.currentTimeMillis(),
                    message = "Successfully generated Base64 encoded bidder token: $encodedBidderToken"
                ),
                throttle = true
            )

            return@withContext encodedBidderToken
        }
    }

    private fun registerNetworkCallback() {
        // Makes repeated calls from initialize and addNetworkCallback idempotent.
        if (networkCallback != null) return
        logger.debug(TAG, { "Registering network callback" })
        val permissionGranted = capabilitiesHelper
            .isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE)
        // Comparing with != true treats a null result from the helper the same as a denied
        // permission.
        if (permissionGranted != true) {
            logger.debug(TAG, { "ACCESS_NETWORK_STATE permission not granted, skipping network callback registration" })
            return
        }
        // Each override calls super, logs, then relays the event unchanged to every current
        // listener.
        networkCallback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                logger.debug(TAG, { "Network available: $network" })
                synchronized(networkCallbackUsers) {
                    for (networkCallbackUser in networkCallbackUsers) {
                        networkCallbackUser.onAvailable(network)
                    }
                }
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)
                logger.debug(TAG, { "Losing network: $network, maxMsToLive: $maxMsToLive" })
                synchronized(networkCallbackUsers) {
                    for (networkCallbackUser in networkCallbackUsers) {
                        networkCallbackUser.onLosing(network, maxMsToLive)
                    }
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                logger.debug(TAG, { "Network lost: $network" })
                synchronized(networkCallbackUsers) {
                    for (networkCallbackUser in networkCallbackUsers) {
                        networkCallbackUser.onLost(network)
                    }
                }
            }

            override fun onUnavailable() {
                super.onUnavailable()
                logger.debug(TAG, { "Network unavailable" })
                // onUnavailable is relayed only on API 26 (O) and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    synchronized(networkCallbackUsers) {
                        for (networkCallbackUser in networkCallbackUsers) {
                            networkCallbackUser.onUnavailable()
                        }
                    }
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                logger.debug(TAG, { "Network capabilities changed: $network, $networkCapabilities" })
                synchronized(networkCallbackUsers) {
                    for (networkCallbackUser in networkCallbackUsers) {
                        networkCallbackUser.onCapabilitiesChanged(
                            network,
                            networkCapabilities
                        )
                    }
                }
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties)
                logger.debug(TAG, { "Network link properties changed: $network, $linkProperties" })
                synchronized(networkCallbackUsers) {
                    for (networkCallbackUser in networkCallbackUsers) {
                        networkCallbackUser.onLinkPropertiesChanged(
                            network,
                            linkProperties
                        )
                    }
                }
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                super.onBlockedStatusChanged(network, blocked)
                logger.debug(TAG, { "Network blocked status changed: $network, blocked: $blocked" })
                // The blocked-status event is relayed only on API 29 (Q) and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    synchronized(networkCallbackUsers) {
                        for (networkCallbackUser in networkCallbackUsers) {
                            networkCallbackUser.onBlockedStatusChanged(
                                network,
                                blocked
                            )
                        }
                    }
                }
            }
        }
        // Falls back to the Wi-Fi request only when default-network registration threw or no
        // callback was set.
        if (!registerNetworkCallbackForApi24Plus()) {
            registerNetworkCallbackForApi21Plus()
        }
    }

    /**
     * Returns true only if registerDefaultNetworkCallback completed without throwing. A
     * SecurityException is logged separately from other failures, and neither is rethrown.
     */
    private fun registerNetworkCallbackForApi24Plus(): Boolean {
        var registered = false
        try {
            networkCallback?.let {
                connectivityManager.registerDefaultNetworkCallback(it)
                registered = true
            }
        } catch (e: SecurityException) {
            logger.warn(TAG, { "Missing permission to register default network callback" }, e)
        } catch (e: Exception) {
            logger.warn(TAG, { "Failed to register default network callback" }, e)
        }

        return registered
    }

    private fun registerNetworkCallbackForApi21Plus() {
        try {
            networkCallback?.let {
                // The request is limited to the Wi-Fi transport, so on this path listeners hear
                // only about Wi-Fi networks.
                val networkRequest = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build()
                connectivityManager.registerNetworkCallback(networkRequest, it)
            }
        } catch (e: Exception) {
            logger.warn(TAG, { "Failed to register network callback" }, e)
        }
    }

    /**
     * Unregisters the network callback.
     */
    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                logger.warn(TAG, { "Failed to unregister network callback" }, e)
            }
            // The field is cleared even if unregistering threw, so the next registration builds a
            // fresh callback.
            networkCallback = null
        }
    }

    override fun shutdown() {
        // Runs asynchronously under the same mutex as initialize. Listeners are cleared before
        // unregistering, so no further events are relayed. The appComponentCallback field keeps
        // its reference after it is unregistered.
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug(TAG, { "Shutting down core service" })
            mutex.withLock {
                isCoreServiceInitialized = false
                networkCallbackUsers.clear()
                unregisterNetworkCallback()
                appComponentCallback?.let {
                    appContext.applicationContext.unregisterComponentCallbacks(it)
                }
            }
        }
    }

    private companion object {
        /**
         * Log tag shared by every message from this class.
         */
        private const val TAG = "CoreServiceImpl"
    }
}
