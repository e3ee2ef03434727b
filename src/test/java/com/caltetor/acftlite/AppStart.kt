/*
 * Runs the app end to end under Robolectric and prints results instead of asserting. It launches
 * MainActivity and shows its theme and root view tag. It then presses back, and finally
 * initializes the process-wide core and prints the initialization result and a bidder token.
 */
package com.caltetor.acftlite

import android.view.ViewGroup
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.awaitOnMainLooper
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, as Android does, and prints what shows: `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Theme: ${activity.resources.getResourceEntryName(activity.themeResId)}")
        println("Component: ${activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag}")
        activity.onBackPressed()
        println("Back: task moved to back ${shadowOf(activity).isTaskMovedToBack}, finishing ${activity.isFinishing}")

        // Goes through the provider, so it gets the one shared component rather than a fresh one.
        val coreService = CoreServiceProvider.initialize(activity.application).coreService()
        var initialized: Boolean? = null
        coreService.initialize { initialized = it }
        // initialize reports on the main thread, which Robolectric runs only when its looper is
        // idled, so waiting on the flag alone would never end.
        awaitOnMainLooper { initialized != null }
        println("Core initialized: $initialized")
        println("Bidder token: ${runBlocking { coreService.fetchBidderToken() }}")
    }
}
