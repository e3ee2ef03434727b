/*
 * Exercises CoreService through real CoreComponent instances under Robolectric. It covers one-time
 * setup through the provider, initialization and its effect on network callback registration, and
 * fan-out of network events. It also covers the UI-hidden callback, shutdown, the bidder token and
 * telemetry throttling. Most tests build their own component, so service state does not carry over
 * between them. Registrations with the system ConnectivityManager are observed through its shadow.
 */
package com.linkedin.audiencenetwork.core

import android.Manifest
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Base64
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CoreServiceTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, not a stored value: it reads the shadow's current registrations each time
     * it is used.
     */
    private val registeredCallbacks
        get() = shadowOf(application.getSystemService(ConnectivityManager::class.java)).networkCallbacks

    /**
     * Starts initialization and pumps the main looper until the completion has run, then returns
     * its result; it fails after 5 s.
     */
    private fun initialize(coreService: CoreService): Boolean {
        var result: Boolean? = null
        coreService.initialize {
            // The completion must run on the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            result = it
        }
        awaitOnMainLooper { result != null }
        return result!!
    }

    @Test
    fun startBuildsTheCoreOnceAndInitializesIt() {
        // The first call builds the component; the second must return that same instance, and the
        // provider's field must hold it.
        val component = CoreServiceProvider.initialize(application)
        assertSame(component, CoreServiceProvider.initialize(application))
        assertSame(component, CoreServiceProvider.component)

        assertTrue(initialize(component.coreService()))
        assertTrue(component.coreService().isInitialized())
    }

    @Test
    fun initializeRegistersTheNetworkCallbackOnceWhenPermitted() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val coreService = CoreComponent(application).coreService()

        // Two initializations plus one added callback still give exactly one system registration.
        assertTrue(initialize(coreService))
        assertTrue(initialize(coreService))
        coreService.addNetworkCallback(object : NetworkCallback() {})
        assertEquals(1, registeredCallbacks.size)
    }

    @Test
    fun initializeSkipsTheNetworkCallbackWhenDeniedOrForShutdown() {
        // Without ACCESS_NETWORK_STATE, initialization still succeeds but registers nothing.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertTrue(initialize(CoreComponent(application).coreService()))
        assertEquals(0, registeredCallbacks.size)

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // With the permission granted but the shutdown flag set, the service still reports
        // initialized and registers nothing. commit writes synchronously, so the new component
        // reads the flag.
        application.getSharedPreferences(ServiceUtils.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(ServiceUtils.KEY_INITIALIZED_FOR_SHUTDOWN, true).commit()
        val coreService = CoreComponent(application).coreService()
        assertTrue(initialize(coreService))
        assertTrue(coreService.isInitialized())
        assertEquals(0, registeredCallbacks.size)
    }

    @Test
    fun networkEventsReachEachAddedCallbackUntilTheLastIsRemoved() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val coreService = CoreComponent(application).coreService()
        // Each callback gets its own event list, so their received events can be compared
        // separately.
        val events = List(2) { mutableListOf<String>() }
        val callbacks = events.map { received ->
            object : NetworkCallback() {
                override fun onAvailable(network: Network) { received += "available" }
                override fun onLosing(network: Network, maxMsToLive: Int) { received += "losing" }
                override fun onLost(network: Network) { received += "lost" }
                override fun onUnavailable() { received += "unavailable" }
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    received += "capabilities"
                }
                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                    received += "link properties"
                }
                override fun onBlockedStatusChanged(network: Network, blocked: Boolean) { received += "blocked" }
            }
        }
        callbacks.forEach { coreService.addNetworkCallback(it) }
        // Both added callbacks share a single system registration; single() fails on zero or
        // several.
        val registered = registeredCallbacks.single()

        val network = ShadowNetwork.newInstance(1)
        // Events fire straight on the registered callback, which must forward each one, in order,
        // to every added callback.
        registered.onAvailable(network)
        registered.onLosing(network, 10)
        registered.onLost(network)
        registered.onUnavailable()
        registered.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance())
        registered.onLinkPropertiesChanged(network, LinkProperties())
        registered.onBlockedStatusChanged(network, true)
        val all = listOf("available", "losing", "lost", "unavailable", "capabilities", "link properties", "blocked")
        assertEquals(listOf(all, all), events)

        // Removing the first callback keeps the system registration; removing the last one
        // unregisters it.
        coreService.removeNetworkCallback(callbacks[0])
        assertEquals(1, registeredCallbacks.size)
        coreService.removeNetworkCallback(callbacks[1])
        assertEquals(0, registeredCallbacks.size)
    }

    @Test
    fun appComponentCallbackRunsWhenTheUiIsHidden() {
        val runs = AtomicInteger()
        CoreComponent(application).coreService().addAppComponentCallback { runs.incrementAndGet() }

        // BACKGROUND is a different level and must not trigger the callback; only UI_HIDDEN does.
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // The callback runs on the default dispatcher, so the test waits for it. It then sleeps
        // 100 ms so that a second run would show in the count.
        awaitOnMainLooper { runs.get() > 0 }
        Thread.sleep(100)
        assertEquals(1, runs.get())
    }

    @Test
    fun shutdownUninitializesAndUnregistersTheCallbacks() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val coreService = CoreComponent(application).coreService()
        initialize(coreService)
        coreService.addAppComponentCallback {}
        // Reads the application's private list of registered component callbacks through
        // reflection; it must hold just the one added above.
        val componentCallbacks: List<*> = ReflectionHelpers.getField(
            ReflectionHelpers.getField(application, "mCallbacksController"), "mComponentCallbacks"
        )
        assertEquals(1, componentCallbacks.size)

        coreService.shutdown()
        // Shutdown may finish later, so the test waits until the service is uninitialized and the
        // component callback is gone. The network registration must also be gone.
        awaitOnMainLooper { !coreService.isInitialized() && componentCallbacks.isEmpty() }
        assertEquals(0, registeredCallbacks.size)
    }

    @Test
    fun bidderTokenTellsTheAppAndIsReported() {
        val token = runBlocking { CoreServiceProvider.initialize(application).coreService().fetchBidderToken() }

        // Decodes with the same NO_WRAP flag used for encoding, then parses the JSON to check
        // single fields.
        val json = Json.parseToJsonElement(String(Base64.decode(token, Base64.NO_WRAP))).jsonObject
        assertEquals("com.caltetor.acftlite", json.getValue("appPackageName").jsonPrimitive.content)
        assertEquals("1.0.0", json.getValue("appVersionName").jsonPrimitive.content)
        assertEquals(android.os.Build.MODEL, json.getValue("deviceModel").jsonPrimitive.content)
        // Fetching the token must also report BIDDER_TOKEN_GENERATION_COMPLETE at INFO to the
        // CORE_MODULE log.
        assertTrue(ShadowLog.getLogsForTag("CORE_MODULE").any { "BIDDER_TOKEN_GENERATION_COMPLETE [INFO]" in it.msg })
    }

    @Test
    fun throttledEventsOfOneTypeAreWrittenOncePerInterval() {
        val telemetryService = CoreComponent(application).telemetryService()
        fun report(timestamp: Long, throttle: Boolean) = telemetryService.reportEvent(
            TelemetryEvent(TelemetryEventType.BIDDER_TOKEN_GENERATION_COMPLETE, TelemetryEventSeverity.INFO, timestamp, "m"),
            throttle
        )
        // Counts only written events: a throttled event logs a "Throttled" line without "[INFO]".
        fun written() = ShadowLog.getLogsForTag("CORE_MODULE").count { "[INFO]" in it.msg }

        // 1 000 is written. 2 000 is within 60 000 ms of it, so it is dropped: count 1. 61 000 is
        // exactly 60 000 later, not under it, so it is written: count 2. Unthrottled events are
        // always written, even at the same timestamp: count 4.
        report(1_000, throttle = true)
        report(2_000, throttle = true)
        assertEquals(1, written())
        report(61_000, throttle = true)
        assertEquals(2, written())
        report(61_000, throttle = false)
        report(61_000, throttle = false)
        assertEquals(4, written())
    }
}
